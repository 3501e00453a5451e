/*
 * Draws an ImageModel's image through the viewport transform after adjusting that transform by a
 * factor based on how far the page size falls below 650 by 440. It also acts as its own
 * ImageObserver, forwarding loading updates to the options' component while the last draw has not
 * completed. The renderer lock covers the whole render because the observer and drawn flag are
 * instance fields.
 */
package com.melsanor.view;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.RenderOptions;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.graphics.ViewportTransform;
import com.melsanor.model.ImageModel;
import com.melsanor.model.LoadContext;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * Scales images up to 650 * 440, if smaller.
 */
public class ScaledImageRenderer extends ImageRenderer implements ImageObserver {

    protected static final Dimension DEFAULT_SIZE = new Dimension(650, 440);
    private boolean imageDrawn;
    private ImageObserver observer = null;

    public ScaledImageRenderer() {
        super();
    }

    public int renderEntity(Graphics gc, RenderOptions ro, LoadContext context) throws InterruptedException {
        synchronized (getLock()) {
            ImageModel model = (ImageModel) context;
            Image image = model.getImage();
            if (image == null) {
                return 0;
            }
			final PAN_CtlRange dest = ro.getPageSize();
            final Transform2D xform = ViewportTransform.computeTransform(ro);
            final double refhei = dest.height();
            final double refwid = dest.width();
            // Example: a 325 by 220 page gives factors 2 and 2, so scale 2; a 500 by 200 page
            // gives 1.3 and 2.2, so scale 1.3; a page at or above either limit keeps scale 1.
            double scale = 1;
            // no way in scaling down here:
            if (refwid < DEFAULT_SIZE.width && refhei < DEFAULT_SIZE.height) {
                final double scaleX = DEFAULT_SIZE.width / refwid;
                final double scaleY = DEFAULT_SIZE.height / refhei;
                scale = Math.min(scaleX, scaleY);
            }
            final PAN_Rectangle frame = new PAN_Rectangle(0, 0, refwid * scale, refhei * scale);
            // The offset is multiplied by the factor while the transform's scale is divided by it;
            // with scale 1 the transform is unchanged.
            final PAN_CtlPoint offset = xform.getOffset();
            offset.scale(scale);
            xform.setOffset(offset.x, offset.y);
            /* Apply the same scale back, but reversed: */
            xform.scale(1/scale);
            
            Color color = null;
            // With mode flag 1048576 enabled no background color is set, even when fillBackground
            // is true.
            final boolean nobg = ro.isModeEnabled(1048576);
            if (! nobg && ro.fillBackground()) {
                color = ro.getBackgroundColor();
            }
            CGraphics2D g = Graphics2DFactory.createGraphics2D(gc);
            g.setTransform(xform);
            g.setBackground(color);
            // The component is remembered so imageUpdate has somewhere to forward updates for an
            // image that was not fully drawn.
            observer = ro.getComponent();
            synchronized (ro.getImageLock()) {
                imageDrawn = g.drawImage(image, 0, 0, this);
            }
            
            // drawImage returns false while the image is still incomplete; this gives status 0,
            // and later loading updates reach the component through imageUpdate.
            if (!imageDrawn) {
                Messages.debugMsg(10, "failed to draw image");
                return 0;
            }
            return 3;
        }
    }

    public boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height) {
        if (!imageDrawn && observer != null) {
            observer.imageUpdate(image, infoflags, x, y, width, height);
        }
        // Returning true keeps this observer receiving further updates, whatever imageDrawn is.
        return true;
    }
}
