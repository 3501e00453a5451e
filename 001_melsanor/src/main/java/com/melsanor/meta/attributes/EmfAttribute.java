package com.melsanor.meta.attributes;

/**
 * A graphics object of a metafile object table (brush, font, palette, pen or region).
 */
public interface EmfAttribute {
    /**
     * Implementers return one of these fixed kinds; there is no kind 1.
     */
    int BRUSH = 0;
    int FONT = 2;
    int PALETTE = 3;
    int PEN = 4;
    int REGION = 5;

    /**
     * @return the object kind: 0 brush, 2 font, 3 palette, 4 pen, 5 region
     */
    int getAttributeType();
}
