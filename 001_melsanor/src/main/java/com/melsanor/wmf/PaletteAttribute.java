package com.melsanor.wmf;

import java.awt.Color;

/**
 * A WMF palette object. This holdes a color map.
 */
class PaletteAttribute extends WmfBase {

    /**
     * Entries stay null until setColor fills them, so getColor can return null for an index that
     * was never set.
     */
    Color colors[] = null;

    /**
     * Create  the palette
     *
     * @param size  number of colors in the map
     */
    public PaletteAttribute(int size) {
        colors = new Color[size];
    }

    /**
     * Set the color of an entry in the map
     *
     * @param index index in the map
     * @param color color at the index
     */
    public void setColor(int index, Color color) {
        // The index is not range checked; an index outside 0 to size-1 throws
        // ArrayIndexOutOfBoundsException.
        colors[index] = color;
    }

    /**
     * Get the color at an entry in the map
     *
     * @param index index in the map
     * @return color color at the index
     */
    public Color getColor(int index) {
        return colors[index];
    }

    /**
     * Get the colors
     *
     * @return colors
     */
    Color[]getColors() {
        // Returns the backing array itself, so changes made by the caller change the palette.
        return colors;
    }

    /**
     * Nice string respresentation
     *
     * @return nice string represenation
     */
    public String toString() {
        if(colors!=null) return "WMFPalette : " + colors.length+" entries";
        else return "WMFPalette : empty";
    }

}
