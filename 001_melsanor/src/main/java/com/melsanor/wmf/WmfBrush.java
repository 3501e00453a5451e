/*
 * Describes a brush by style, color and fill value. The constants name the style codes, and NULL
 * and HOLLOW share the value 1.
 */
package com.melsanor.wmf;

import java.awt.Color;

class WmfBrush extends ColoredObject {
    /**
     * Defaults to 0, the solid style, with the inherited black color.
     */
    protected int style = 0;
    protected int fill = 0;
    public static final int BRUSH_SOLID = 0;
    public static final int BRUSH_NULL = 1;
    public static final int BRUSH_HOLLOW = 1;
    public static final int BRUSH_HATCHED = 2;
    public static final int BRUSH_PATTERN = 3;
    public static final int BRUSH_DIB_PATTERN = 4;
    public static final int BRUSH_DIB_PATTERN_PT = 5;
    public static final int BRUSH_PATTERN_8X8 = 6;
    public static final int BRUSH_DIB_PATTERN_8X8 = 7;
    public static final int BRUSH_MONO_PATTERN = 8;

    public WmfBrush() {
    }

    public WmfBrush(Color color) {
        super(color);
    }

    public WmfBrush(int style, Color color, int fill) {
        super(color);
        this.style = style;
        this.fill = fill;
    }

    /**
     * Only style 1, the null or hollow brush, counts as unfilled.
     */
    public boolean isFilled() {
        return style != 1;
    }

    public int getStyle() {
        return style;
    }

    public int getFill() {
        return fill;
    }

    public String toString() {
        return "WMFBrush : " + super.toString() + ", style = " + style + ", fill = " + fill;
    }
}
