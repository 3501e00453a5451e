package com.melsanor.graphics2d;

/**
 * Line style used to draw shapes.
 */
public interface CStroke
{
    /**
     * True for strokes drawn by outlining the line (see CComplexStroke).
     */
    public boolean isComplex();

    /**
     * Line width with the scale or the line width factor applied.
     */
    public float getLineWidth();

    /**
     * Factor applied to widths and dash lengths of strokes whose width is not scaled.
     */
    public void setLineWidthFactor(double factor);

    /**
     * Whether dash patterns follow the drawing scale.
     */
    public void setScaledLineStyle(boolean scaledLineStyle);

    /**
     * Whether the line width follows the drawing scale or stays a fixed device width.
     */
    public void setScaledLineWidth(boolean scaledLineWidth);
}
