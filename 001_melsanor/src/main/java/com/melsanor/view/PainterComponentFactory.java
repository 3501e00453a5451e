package com.melsanor.view;

import com.melsanor.jvue3d.gl.PaintableGLCanvas;
import com.melsanor.jvue3d.gl.PaintableGLPanel;
import com.melsanor.util.Painter;

import java.awt.Canvas;
import java.awt.Component;

/**
 * A factory class for painter component creation.
 */
public class PainterComponentFactory {
    
    /**
     * Create a painter component. A canvas is created only if useCanvas is set and
     * the parent is null or a Canvas instance; otherwise a panel is created.
     * @param parent a parent component to use (can be null)
     * @param painter a painter (can be null)
     * @param useCanvas use canvas (otherwise panel)
     * @return a new painter component
     */
    public static Component createPainterComponent(Component parent, Painter painter, boolean useCanvas) {
        // A null parent does not restrict the choice; a non-Canvas parent always gets a panel.
        if (parent != null) {
            useCanvas = useCanvas && parent instanceof Canvas;
        }
        if (useCanvas) {
            return new PaintableGLCanvas(parent, painter);
        } else {
            return new PaintableGLPanel(parent, painter);
        }
    }

}
