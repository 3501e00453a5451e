/*
 * Plays an enhanced CMF page's display list into a 2D graphics wrapper, and falls back to the
 * inherited image renderer when there is no display list or isCmfLoaded reports true. renderEntity
 * plays the whole list under the viewport transform. renderEntities plays it again with a set of
 * show entities attached to the render state, optionally dimming the already drawn page first
 * through fillBackgroundWithAlpha. Both save the graphics transform before changing it and restore
 * it in a finally block. Both also fold any positive draw result into status 3, with 0 used for
 * failure.
 */
package com.melsanor.view;

import com.melsanor.common.EcadConfiguration;
import com.melsanor.cmf.DisplayList;
import com.melsanor.cmf.RenderState;
import com.melsanor.core.PAN_Shape;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.graphics.ViewportTransform;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.model.CachingModel;
import com.melsanor.model.EnhancedCmfPage;
import com.melsanor.model.LoadContext;
import com.melsanor.util.Messages;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.IOException;

public class DisplayListRenderer extends ImageRenderer {

    /**
     * Renderer for enhanced CMF display lists.
     */
    public int renderEntity(Graphics gc, RenderOptions ro, LoadContext context) throws InterruptedException {
        // A positive draw result becomes 3 and an IOException becomes 0, while a zero or negative
        // result from draw is returned unchanged.
        int status = 3;

        final EnhancedCmfPage model = (EnhancedCmfPage) context;
        final DisplayList displayList = model.getEnhancedCmf();
        // Without a display list, or once isCmfLoaded is true, drawing goes to ImageRenderer,
        // which loads and blits an image instead.
        if (displayList == null || model.isCmfLoaded()) {
            return super.renderEntity(gc, ro, context);
        }        
        CGraphics2D g2d = Graphics2DFactory.createGraphics2D(gc);
        Transform2D xform = ViewportTransform.computeTransform(ro);
        // The transform and clip are captured before the viewport transform is concatenated, so
        // the finally block can hand the graphics back exactly as it came in.
        Transform2D origTransform = g2d.getTransform();
        PAN_Shape origClip = g2d.getClip();
        g2d.transform(xform);
        RenderState rc = model.createRenderContext(ro);
        try {
            long time = System.currentTimeMillis();
            status = displayList.draw(g2d, rc);
            Messages.debugMsg("Play display list: " + status + ", time: " + (System.currentTimeMillis() - time));
            // Example: draw returning 1 or 7 is reported as 3.
            if (status > 0) {
                status = 3;
            }
        } catch (IOException e) {
            // A read failure while playing the list is logged and turned into status 0 instead of
            // being propagated.
            Messages.error("Failed to play display list", e);
            status = 0;
        } finally {
            g2d.setTransform(origTransform);
            g2d.setClip(origClip);
        }
        
        return status;
    }

    /**
     * Plays the display list again for the given show entities, dimming the
     * background first when the selection highlight type asks for it.
     */
    protected int renderEntities(Graphics gc, RenderOptions ro, LoadContext context, Vec2DShowEntity[] entities, int status) throws InterruptedException {
        // A null or empty entity array skips all work and returns the incoming status unchanged.
        if (entities != null && entities.length != 0) {
            final EnhancedCmfPage model = (EnhancedCmfPage) context;
            final DisplayList displayList = model.getEnhancedCmf();
            // Unlike renderEntity there is no image fallback here, so a page without a display
            // list cannot show highlights.
            if (displayList == null) {
                throw new IllegalStateException("No enhanced CMF support");
            }
            CGraphics2D g2d = Graphics2DFactory.createGraphics2D(gc);
            RenderState rc = model.createRenderContext(ro);
            rc.setShowEntities(entities);
            Transform2D origTransform = g2d.getTransform();
            
            // The configuration is built from the viewer profile on each call; a selection
            // highlight type of 1 dims the rest of the page before the entities are drawn over it.
            EcadConfiguration ecadConfig = new EcadConfiguration();
            ecadConfig.setProfile(context.getPage().getDocument().getVueBean().getProfile());
            int selRenderType = ecadConfig.getSelectionHighlight();
            
            try {
                // dim the whole background:
                if (selRenderType == 1) {
                   final CachingModel cmodel = (CachingModel) context;
                   fillBackgroundWithAlpha(g2d, ro, ecadConfig.getUnselectedDimlevel());
                }
                
                // The highlight pass runs only when the earlier render ended with 3, but the
                // dimming above has already been applied either way.
                if (status == 3) {
                    // The viewport transform is applied only after dimming, so the fill works in
                    // untransformed pixels.
                    g2d.transform(ViewportTransform.computeTransform(ro));
                    long time = System.currentTimeMillis();
                    status = displayList.draw(g2d, rc);
                    Messages.debugMsg("Play highlight: " + status + ", time: " + (System.currentTimeMillis() - time));
                    if (status > 0) {
                        status = 3;
                    }
                }
            } catch (IOException e) {
                Messages.error("Failed to play display list", e);
                status = 0;
            } finally {
                g2d.setTransform(origTransform);
            }
        }
        return status;
    }

    /**
     * Simple method for filling the background with an alpha (0.0-1.0) value
     * @param g2d
     *            Graphics2D
     * @param ro
     *            render options
     * @param alpha
     *            alpha value
     */
    protected final void fillBackgroundWithAlpha(CGraphics2D g2d, RenderOptions ro, double alpha) {
        // Without composite support the fill is skipped, so no opaque background is painted over
        // the page.
        if (!Graphics2DFactory.isCompositeSupported()) {
            return;
        }
        synchronized (ro.getImageLock()) {
            // Example: alpha 0.6 paints the background color at 60% opacity over the existing
            // pixels, so the page shows through at 40%.
            g2d.setComposite(Graphics2DFactory.createAlphaComposite(AlphaComposite.SRC_OVER, (float) alpha));
            // The fill spans the destination's width and height starting at 0,0, not at the
            // destination's own corner.
            Rectangle rect = ro.getDestination().toRectangle();
            g2d.setColor(ro.getBackgroundColor());
            g2d.fillRect(0, 0, rect.width, rect.height);
            // Now back to normal
            g2d.setComposite(Graphics2DFactory.createAlphaComposite(AlphaComposite.SRC_OVER, (float) 1));
        }
    }   
}
