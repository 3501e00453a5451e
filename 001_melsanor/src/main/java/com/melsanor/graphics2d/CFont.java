package com.melsanor.graphics2d;

import com.melsanor.core.PAN_CtlDimensions;

import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;

/**
 * A font whose size is kept in logical units. The extended style holds Font.BOLD, Font.ITALIC
 * and bit 4 for underline.
 */
public interface CFont
{
    public String getName();

    public int getSize();

    public int getStyle();

    public boolean isBold();

    public boolean isItalic();

    public int getExtendedStyle();

    /**
     * The font size without rounding.
     */
    public double getDoubleFontSize();

    public double getHeightToWidthRatio();

    public boolean isUnderline();

    /**
     * Average character width in logical units.
     */
    public double getWidth();

    /**
     * Line height in logical units.
     */
    public double getHeight();

    public double getAvgCharWidth();

    public CTextMetrics getTextMetrics(String text);

    /**
     * Metrics of the string "X".
     */
    public CTextMetrics getTextMetrics();

    public GlyphVector createGlyphVector(FontRenderContext frc, char[] chars);

    public default CTextMetrics getTextMetrics(char[] chars, int offset, int length) {
        // Measures length characters from offset; the range must lie within chars.
        return getTextMetrics(new String(chars, offset, length));
    }

    /**
     * Metrics of text drawn with explicit character advances: the width is the sum of the first
     * length values of dx (the plain metrics when dx is null).
     */
    public default CTextMetrics getTextMetrics(char[] chars, int offset, int length, int[] dx) {
        final CTextMetrics metrics = getTextMetrics(chars, offset, length);
        if (dx == null) {
            return metrics;
        }
        double sum = 0.0;
        // A dx shorter than length adds only the values it has. For example, length 3 with dx {5,
        // 6, 7, 8} gives a width of 18.
        for (int i = 0; i < length && i < dx.length; i++) {
            sum += dx[i];
        }
        // sum is reassigned in the loop, so a final copy is needed for the inner class.
        final double width = sum;
        return new CTextMetrics() {
            public double getHeight() { return metrics.getHeight(); }
            public double getWidth() { return width; }
            public double getAscent() { return metrics.getAscent(); }
            public double getDescent() { return metrics.getDescent(); }
            public double getLeading() { return metrics.getLeading(); }
            // Passing null lets the plain metrics create the dimensions object.
            public PAN_CtlDimensions getTextDimensions() { return getTextDimensions(null); }
            public PAN_CtlDimensions getTextDimensions(PAN_CtlDimensions dims) {
                dims = metrics.getTextDimensions(dims);
                // Only the width is replaced; height, ascent, descent and leading stay those of
                // the plain metrics.
                dims.setWidth(width);
                return dims;
            }
        };
    }
}
