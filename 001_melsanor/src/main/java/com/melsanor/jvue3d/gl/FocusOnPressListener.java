package com.melsanor.jvue3d.gl;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A utility class to forward focus when mouse is clicked.
 * This feature is useful for keyboard support in application
 * windows, since even when the window is in focus, the canvas
 * will not receive keyboard events without explicitly requesting
 * focus.
 */
class FocusOnPressListener extends MouseAdapter {
    private final PaintableGLPanel canvas;

    FocusOnPressListener(PaintableGLPanel canvas) {
	this.canvas = canvas;
    }

    /** Ensures the JPanel is given focus after a mouse press */
    public void mousePressed(MouseEvent e) {
	// The panel does not take keyboard focus on its own even when its window is active, so it asks
	// for focus on every press.
	canvas.requestFocus();
    }
}
