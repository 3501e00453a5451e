package com.melsanor.view;

import com.melsanor.core.RenderOptions;
import com.melsanor.model.LoadContext;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Draws the model of one page (the view a LoadContext gives through getViewHost()).
 * The render methods return how much of the page was drawn.
 */
public interface RenderTarget {

    void invalidate();

    /**
     * Returns the status of the pass, where 3 means complete. BaseViewer stops drawing overlays on
     * a status of 0 or less.
     */
    int renderEntity(Graphics gc, RenderOptions ro, LoadContext context) throws InterruptedException;

    /**
     * Receives the status of the pass and returns the one to report.
     */
    int postRenderEntity(Graphics gc, RenderOptions ro, LoadContext context, int status) throws InterruptedException;

    void setBounds(Rectangle bounds);

    void setComponent(Component comp);

    boolean isRenderable();

    boolean isSupported();

    /**
     * When this returns false, BaseViewer drops the model event without a repaint.
     */
    boolean acceptsModelEvent(VueModelEvent e);
}
