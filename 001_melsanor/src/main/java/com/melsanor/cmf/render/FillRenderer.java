package com.melsanor.cmf.render;

import com.melsanor.cmf.model.FillSetting;
import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;

import java.awt.Color;

/**
 * Base class for all specific type of fill. Subclass implementations must
 * minimally support a paint operator. Implementations for filled rectangles and
 * ellipses may be provided if the fill can be apply in one pass (e.g. a solid
 * fill renderer).
 */
public abstract class FillRenderer {
    /***************************************
     * The fill settings.
     */
    private FillSetting fill;
    
    /**
     * The manager that owns this renderer; it is fixed at construction.
     */
    private final FillRenderManager owner;

    public FillRenderer(FillRenderManager owner) {
        super();
        this.owner  = owner;
        fill = null;
    }

    /**********************************************
     * call only from within updateXXXFill in FillRenderManager.
     * 
     * @param fill
     */
    protected void setFill(FillSetting fill) {
        // This only replaces the reference to the fill setting; subclasses set up their paint
        // separately.
        this.fill = fill;
    }

    /**
     * @return The fill settings.
     */
    protected FillSetting getFill() {
        return fill;
    }
    
    /**
     * @return True if the fill is transparent
     */
    public abstract boolean isTransparent();
    
    /**
     * Applies this fill's paint to the graphics.
     * 
     * @param g2d
     */
    public abstract void applyPaint(CGraphics2D g2d);
    

    /**
     * Render this renderer on a Graphics2D surface.
     * 
     * @param g2d Graphics2D
     */
    public abstract void renderRect(CGraphics2D g2d, PAN_Rectangle rect, Color color);
    
    /**
     * The boolean is passed through by implementations that use it; the texture and hatch
     * renderers ignore it.
     */
    public abstract void renderArc(CGraphics2D g2d, PAN_Arc arc, Color color, boolean doGefillEllipse);
}
