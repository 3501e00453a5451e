package com.melsanor.view;

import com.melsanor.core.RenderOptions;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.gl.SceneRenderer;
import com.melsanor.model.LoadContext;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Vector;

import javax.media.opengl.GLAutoDrawable;

/**
 * The view of a 3D page: the OpenGL scene renderer of the page's model on the 3D client area. The
 * drawable paints itself, so rendering through the viewer only asks it for a new frame; after each
 * frame the registered <code>ViewStateListener</code>s draw on top of it.
 */
public class TileListenerView extends SceneRenderer implements RenderTarget {
    private final Vector listeners = new Vector();
    private boolean useTriStrips = true;

    public TileListenerView(VueModel model, Component component) {
        super(model, component);
    }

    public void setUseTriStrips(boolean useTriStrips) {
        this.useTriStrips = useTriStrips;
    }

    public void addListener(ViewStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removeListener(ViewStateListener listener) {
        listeners.removeElement(listener);
    }

    /**
     * Asks the drawable for a new frame.
     */
    public void redraw() {
        requestRepaint();
    }

    /**
     * Listeners run after the scene is drawn and while this view's lock is held.
     */
    public synchronized void display(GLAutoDrawable drawable) {
        super.display(drawable);
        // The listeners are copied into an array, so a listener may add or remove listeners during
        // render.
        Object[] current = listeners.toArray();
        for (int i = 0; i < current.length; i++) {
            ((ViewStateListener) current[i]).render();
        }
    }

    public int renderEntity(Graphics gc, RenderOptions ro, LoadContext context) throws InterruptedException {
        // Only requests a frame, which the drawable paints later, and always reports 3. That way
        // overlays are drawn and tiles count as complete; gc is not used.
        requestRepaint();
        return 3;
    }

    public int postRenderEntity(Graphics gc, RenderOptions ro, LoadContext context, int status) throws InterruptedException {
        return status;
    }

    public boolean isRenderable() {
        return true;
    }

    public boolean isSupported() {
        return true;
    }
}
