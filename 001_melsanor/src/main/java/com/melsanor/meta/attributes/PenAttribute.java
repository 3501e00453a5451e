package com.melsanor.meta.attributes;

import java.util.Arrays;

/**
 * A pen (LOGPEN / EXTLOGPEN): style (low nibble 0 solid .. 4 dash-dot-dot, 5 null, 6 inside
 * frame, 7 user style), width, colour, brush style, hatch and user style entries.
 */
public class PenAttribute extends BrushAttributes implements EmfAttribute {
    /**
     * Styles are compared on style & 0xF, so 0x10005 is also the null pen.
     */
    private static final int PS_NULL = 5;
    private static final int PS_INSIDEFRAME = 6;

    private int style;
    private int width;
    private int brushStyle;
    private int hatch;
    private float[] styleEntries;
    private int styleEntryCount;

    public int getAttributeType() {
        return PEN;
    }

    public void set(int style, int width) {
        this.style = style;
        this.width = width;
    }

    /**
     * Copies another pen into this one.
     */
    public void set(PenAttribute other) {
        copyFrom(other);
        this.style = other.style;
        this.width = other.width;
        this.brushStyle = other.brushStyle;
        this.hatch = other.hatch;
        // The style entry array is shared with the other pen, not copied.
        this.styleEntries = other.styleEntries;
        this.styleEntryCount = other.styleEntryCount;
    }

    public int getStyle() {
        return style;
    }

    public int getWidth() {
        return width;
    }

    public void setBrushStyle(int brushStyle) {
        this.brushStyle = brushStyle;
    }

    public void setHatch(int hatch) {
        this.hatch = hatch;
    }

    public void setStyleEntries(float[] entries, int count) {
        // Keeps exactly count entries: a longer array is cut, a shorter one padded with zeros, and
        // a negative count gives none.
        this.styleEntries = entries == null ? null : Arrays.copyOf(entries, Math.max(count, 0));
        this.styleEntryCount = Math.max(count, 0);
    }

    public float[] getStyleEntries() {
        return styleEntries;
    }

    /**
     * @return false for the null pen (and the null brush of an extended pen)
     */
    public boolean isVisible() {
        // Brush style 1 is the null brush of an extended pen.
        return (style & 0xF) != PS_NULL && brushStyle != 1;
    }

    public boolean isInsideFrame() {
        return (style & 0xF) == PS_INSIDEFRAME;
    }

    /**
     * @return true if both pens give the same stroke (style and width)
     */
    public boolean hasSameStroke(PenAttribute other) {
        // Colour is not compared, only what shapes the line; Arrays.equals treats two null entry
        // arrays as equal.
        return other != null && style == other.style && width == other.width
            && styleEntryCount == other.styleEntryCount
            && Arrays.equals(styleEntries, other.styleEntries);
    }

    @Override
    public String toString() {
        return "Pen style=0x" + Integer.toHexString(style) + " width=" + width + " " + super.toString();
    }
}
