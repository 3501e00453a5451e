package com.melsanor.meta.attributes;

import com.melsanor.util.Util;

import java.awt.Color;

/**
 * A metafile colour: a COLORREF (0x00BBGGRR) and the mode of its high byte (0 an RGB value,
 * 1 a palette index in the low word, 2 an RGB value matched in the palette).
 */
public class BrushAttributes {
    private int color;
    private int mode;

    public void setColor(int colorRef) {
        this.color = colorRef;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * @return true if the colour is an index into the current palette
     */
    public boolean isPaletteIndex() {
        return mode == 1;
    }

    public int getPaletteIndex() {
        // Only the low word counts; for example 0x01000005 gives index 5.
        return color & 0xFFFF;
    }

    public Color getColor() {
        return Util.getRGBColor(color);
    }

    public void copyFrom(BrushAttributes other) {
        // Copies value and mode together so that a palette-index colour stays an index.
        this.color = other.color;
        this.mode = other.mode;
    }

    @Override
    public String toString() {
        return "color=0x" + Integer.toHexString(color) + " mode=" + mode;
    }
}
