package com.melsanor.meta.attributes;

import java.awt.Color;

/**
 * A logical palette: the colours that palette-index colours refer to.
 */
public class PaletteAttribute implements EmfAttribute {
    private Color[] colors;

    public PaletteAttribute() {
        // Starts with no entries, so getColor throws for any index.
        this(0);
    }

    public PaletteAttribute(int count) {
        this.colors = new Color[count];
    }

    public int getAttributeType() {
        return PALETTE;
    }

    /**
     * @return the palette entries, filled by the reader
     */
    public Color[] getColors() {
        // This is the live array, so the reader fills it in place; entries stay null until then.
        return colors;
    }

    public int getColorCount() {
        return colors.length;
    }

    public Color getColor(int index) {
        return colors[index];
    }

    /**
     * Copies another palette into this one.
     */
    public void set(PaletteAttribute other) {
        // The array is copied, so later writes to either palette leave the other alone.
        this.colors = other.colors.clone();
    }

    @Override
    public String toString() {
        return "Palette " + colors.length + " colors";
    }
}
