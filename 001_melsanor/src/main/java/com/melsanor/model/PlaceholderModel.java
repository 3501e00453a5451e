/*
 * Base load context that takes its page, loader and image loading from an ImageLoader. Its
 * lifecycle hooks do nothing, so subclasses override only the ones they need. notifyLoaded sends
 * an entity-changed event, with this model as its source, to the page.
 */
package com.melsanor.model;

import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.util.Interruptable;
import com.melsanor.view.ImageRenderer;
import com.melsanor.view.RenderTarget;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Image;

public class PlaceholderModel implements LoadContext {
    private ImageLoader owner;

    PlaceholderModel(Page page, ImageLoader loader) {
        this.owner = loader;
    }

    protected void notifyLoaded() {
        // The changed event tells the page that content has loaded.
        VueModelEvent event = new VueModelEvent(VueModelEvent.ONENTITYCHANGED, this, this, false);
        getPage().dispatchEvent(event);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void suspend() {
    }

    public void resume() {
    }

    @Override
    public void interrupt() {
    }

    @Override
    public RenderTarget getViewHost() {
        // Subclasses replace this default renderer with one that fits their content.
        return new ImageRenderer();
    }

    @Override
    public void start(Object data, Interruptable source, boolean first) {
    }

    @Override
    public Page getPage() {
        return this.owner.getPage();
    }

    @Override
    public Loader getLoader() {
        return this.owner;
    }

    /**
     * The loader does the work, so the call can block and can throw on interruption or a remote
     * failure.
     */
    public Image loadImage(RenderOptions options) throws InterruptedException, VueRemoteException {
        return this.owner.loadImage(options);
    }
}
