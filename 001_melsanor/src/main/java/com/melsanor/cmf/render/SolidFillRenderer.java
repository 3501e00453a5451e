package com.melsanor.cmf.render;

import com.melsanor.cmf.model.FillSetting;
import com.melsanor.cmf.model.SolidFill;
import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;

import java.awt.Color;

/**
 * Uses a solid color to fill rectangles and elipses. Subclass of FillRenderer.
 */
class SolidFillRenderer extends FillRenderer {
    /**
     * the local color based on the fill
     */
    private Color solidColor;

    private final FillRenderManager owner;
    /** Default constructor */
    private SolidFillRenderer(FillRenderManager owner) {
        super(owner);
        this.owner = owner;
        // The renderer starts with a fully transparent color, so isTransparent() is true until
        // setSolidFill is called.
        solidColor = new Color(0, true);
    }

    /****************************************
     * Sets the fill settings.
     * 
     * @param fillSetting
     *            The fill settings.
     * @param color
     *            The fill color.
     */
    public void setSolidFill(FillSetting fillSetting,
            Color color) {
        super.setFill(fillSetting);
        // locate the data
        solidColor = color;
        if (FillRenderManager.isDebugEnabled()) {
            System.out
                    .println("FillRenderManager.SolidFillRenderer.setFillSetting: solid clr="
                            + solidColor + " A=" + solidColor.getAlpha());
        }
    }

    /**
     * Returns the fill data.
     * 
     * @return the fill data.
     */
    public SolidFill getSolidData() {
        return super.getFill().getSolidFill();
    }

    /**
     * Returns the transparency state.
     * 
     * @return True if transparent.
     */
    public boolean isTransparent() {
        return solidColor.getAlpha() == 0;
    }

    /**
     * Begins filling by setting current color.
     * 
     * @param graphics
     *            The current rendering device.
     */
    public void applyPaint(CGraphics2D graphics) {
        graphics.setColor(solidColor);
    }

    /**
     * Fills the given rectangle using this paint.
     * 
     * @param graphics
     *            The current graphics environment.
     * @param rect
     *            The rectangle to fill.
     */
    public void renderRect(CGraphics2D graphics, PAN_Rectangle rect,
            Color pen) {
        // draw using current color and pen width
        if (FillRenderManager.isDebugEnabled()) {
            System.out
                    .println("FillRenderManager.SolidFillRenderer.render(CGraphics2D, PAN_Rectangle,Color): rect ="
                            + rect);
        }
        Color outlineColor = pen;
        Color fillColor = solidColor;
        // A transparent fill still draws the outline when a pen color is given.
        if (isTransparent()) {
            if (outlineColor != null) {
                graphics.setColor(outlineColor);
                graphics.draw(rect);
            }
        }
        else if (!fillColor.equals(outlineColor)) {
            // if the line and fill colors differ, fill first
            graphics.setColor(fillColor);
            graphics.fill(rect);
            if (outlineColor != null) {
                graphics.setColor(outlineColor);
                graphics.draw(rect);
            }
        } else {
            // draw the fill, and the border
            graphics.setColor(fillColor);
            // This fills and draws the border in a single call on CGraphics2D.
            graphics.fill(rect, true);
        }
    }

    /**
     * Fills the given arc using this paint.
     * 
     * @param graphics
     *            The current graphics environment.
     * @param arc
     *            The arc to fill.
     */
    public void renderArc(CGraphics2D graphics, PAN_Arc arc, Color pen, boolean doGefillElipse) {
        // draw using current color and pen width
        Color outlineColor = pen;
        Color fillColor = solidColor;
        if (isTransparent()) {
            if (outlineColor != null) {
                graphics.setColor(outlineColor);
                graphics.draw(arc);
            }
        } else if (!fillColor.equals(outlineColor)) {
            // if the line and fill colors differ, fill first
            graphics.setColor(fillColor);
            graphics.fill(arc);
            if (outlineColor != null) {
                graphics.setColor(outlineColor);
                graphics.draw(arc);
            }
        } else {
            // draw the fill, and the border
            graphics.setColor(fillColor);
            // Here the caller's flag is passed through, whereas renderRect always passes true.
            graphics.fill(arc, doGefillElipse);
        }
    }

    SolidFillRenderer(FillRenderManager owner, ConstructorMarker marker) {
        this(owner);
    }
}
