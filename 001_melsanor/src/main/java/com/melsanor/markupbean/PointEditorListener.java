/*
 * Joins mouse, mouse-motion and key listening with activate/deactivate state and a get/set
 * PolylineEditor reference.
 */
package com.melsanor.markupbean;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public interface PointEditorListener extends MouseMotionListener,
                                             MouseListener,
                                             KeyListener {
    void activate();

    void setPointEditor(PolylineEditor pe);

    PolylineEditor getPointEditor();

    void deactivate();

    boolean isActive();
}
