/*
 * Holds one AWT image that the loader delivers to start, and then tells the page that content is
 * loaded. Every read and write of the image goes through one private lock. Resume and interrupt
 * flush the image and drop it. Suspend also resets the loader's loaded state and the page's
 * loading state, so that a later load can deliver a new image.
 */
package com.melsanor.model;

import com.melsanor.util.Interruptable;
import com.melsanor.view.RenderTarget;
import com.melsanor.view.ScaledImageRenderer;

import java.awt.Image;

public class ImageModel extends PlaceholderModel {
    private Image image;
    private final Object lock = new Object();

    ImageModel(Page page, ImageLoader loader) {
        super(page, loader);
    }

    private final Object getLock() {
        return this.lock;
    }

    @Override
    public void resume() {
        // Flushing releases the image's resources before the reference is cleared. Later calls to
        // getImage return null until start runs again.
        synchronized (getLock()) {
            if (this.image != null) {
                this.image.flush();
            }
            this.image = null;
        }
    }

    @Override
    public void interrupt() {
        resume();
        super.interrupt();
    }

    private void setImage(Image i) {
        synchronized (getLock()) {
            this.image = i;
        }
    }

    public Image getImage() {
        Image image;
        synchronized (getLock()) {
            image = this.image;
        }
        return image;
    }

    @Override
    public void start(Object data, Interruptable source, boolean first) {
        setImage((Image) data);
        notifyLoaded();
    }

    @Override
    public RenderTarget getViewHost() {
        // Each call builds a new renderer; no view host is kept here.
        return new ScaledImageRenderer();
    }

    @Override
    public void suspend() {
        synchronized (getLock()) {
            if (this.image != null) {
                this.image.flush();
            }
            // The loader and the page are reset while the lock is still held, so a reader cannot
            // see the cleared image with the old loaded state.
            this.image = null;
            ((ImageLoader) getLoader()).resetLoaded();
            getPage().resetLoading();
        }
    }
}
