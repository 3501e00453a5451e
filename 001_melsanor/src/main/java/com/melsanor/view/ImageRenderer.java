/*
 * Draws a page image loaded through a PlaceholderModel at the destination corner and serves as the
 * base RenderTarget, whose other methods are empty or give fixed answers. renderEntity holds the
 * renderer lock across loading and drawing. It loads the image through the current
 * SafelyStopableThread's uninterrupted task or directly, draws it under the options' image lock,
 * then flushes it and clears the shared field. It returns 3 after drawing or when no image was
 * produced, and 0 when drawImage returns false.
 */
package com.melsanor.view;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.job.SafelyStopableThread;
import com.melsanor.model.LoadContext;
import com.melsanor.model.PlaceholderModel;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Renders the image loaded through a placeholder model.
 */
public class ImageRenderer implements RenderTarget {

    private Object lock = new Object();
    /**
     * Package-visible so ImageLoadTask can hand back the loaded image; it holds a value only
     * between loading and drawing inside the lock.
     */
    Image image = null;

    public ImageRenderer() {
        super();
    }

    public void invalidate() {

    }

    protected Object getLock() {
        return lock;
    }

    public int renderEntity(Graphics gc, RenderOptions ro, LoadContext context) throws InterruptedException {
        try {
            // The lock serialises renders on this instance because the load task and the drawing
            // code share the image field.
            synchronized (getLock()) {
                PlaceholderModel model = (PlaceholderModel) context;
                final PAN_CtlRange dest = ro.getDestination();
                // Documents of type 2 need the destination points sorted
                if (model.getPage().getDocument().getDocumentInfo().getType() == 2) {
                    // For documents of type 2 the destination corners are sorted and the sorted
                    // range is written back before the model loads with these options.
                    dest.sortpoints();
                    ro.setDestination(dest);
                }
                Thread thread = Thread.currentThread();
                // On a SafelyStopableThread the load runs through doUninterruptedTask with an
                // ImageLoadTask, which fills the same image field that the direct call assigns.
                if (thread instanceof SafelyStopableThread){
                    ((SafelyStopableThread)thread).doUninterruptedTask(new ImageLoadTask(this, model, ro)); 
                } else {
                    image = model.loadImage(ro);
                }
                if (image != null) {
                    // The image is drawn unscaled at the rounded destination corner, e.g. min
                    // (10.6, 3.2) draws at (11, 3).
                    int x = (int) Math.rint(dest.min.x);
                    int y = (int) Math.rint(dest.min.y);
                    boolean success = false;

                    Color color = (ro.fillBackground()) ? ro.getBackgroundColor() : null;

                    synchronized (ro.getImageLock()) {
                        success = gc.drawImage(image, x, y, color, null);
                    }
                    image.flush();
                    // Clearing the field after flushing stops a later render from drawing this
                    // image again.
                    image = null;
                    if (!success) {
                        Messages.error("Failed to draw Image !");
                        return 0;
                    }
                }
            }
            return 3;
        } catch (VueRemoteException e) {
            Messages.debugMsg("Exception while loading image", e);
            throw new NullPointerException("Error loading image");
        }
    }

    /* (non-Javadoc)
     * @see com.melsanor.view.RenderTarget#postRenderEntity(java.awt.Graphics, com.melsanor.core.RenderOptions, com.melsanor.model.LoadContext, int)
     */
    public int postRenderEntity(Graphics gc, RenderOptions ro, LoadContext context, int status) throws InterruptedException {
        return status;
    }

    public void setBounds(Rectangle bounds) {
    }

    public void setComponent(Component comp) {
    }

    public boolean isRenderable() {
        return true;
    }

    public boolean isSupported() {
        return false;
    }

    public boolean acceptsModelEvent(VueModelEvent e) {
        return true;
    }
}
