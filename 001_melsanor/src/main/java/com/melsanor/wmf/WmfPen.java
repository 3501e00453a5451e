/*
 * Describes a pen by color, style, width and height. The constants name the style codes, and the
 * fields are package-visible, defaulting to a solid pen of width and height 0.
 */
package com.melsanor.wmf;

import java.awt.Color;

class WmfPen extends ColoredObject {
    static final int PEN_SOLID = 0;
    static final int PEN_DASH = 1;
    static final int PEN_DOT = 2;
    static final int PEN_DASH_DOT = 3;
    static final int PEN_DASH_DOT_DOT = 4;
    static final int PEN_NULL = 5;
    static final int PEN_INSIDE_FRAME = 6;
    static final int PEN_USER_STYLE = 7;
    static final int PEN_ALTERNATE = 8;
    /**
     * Mask value 15 covers the style codes 0 to 8.
     */
    static final int PEN_STYLE_MASK = 15;
    int style = 0;
    int width = 0;
    int height = 0;

    public WmfPen() {
    }

    public WmfPen(Color color) {
        super(color);
    }

    public WmfPen(Color color, int style, int width, int height) {
        super(color);
        this.style = style;
        this.width = width;
        this.height = height;
    }

    /**
     * Compares the whole style value with 5 (PEN_NULL), so every other value counts as visible.
     */
    public boolean isVisible() {
        return style != 5;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getStyle() {
        return style;
    }

    public String toString() {
        return "WMFPen   : " + super.toString() + " style = " + style + ", width = " + width + ", height = " + height;
    }
}
