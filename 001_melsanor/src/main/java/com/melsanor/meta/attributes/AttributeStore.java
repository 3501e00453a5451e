package com.melsanor.meta.attributes;

/**
 * Creates the graphics objects a metafile player stores in its object table.
 */
public class AttributeStore {
    /**
     * Every create call returns a new object, so table slots never share an instance.
     */
    public BrushAttribute createBrush() {
        return new BrushAttribute();
    }

    public PenAttribute createPen() {
        return new PenAttribute();
    }

    public FontAttribute createFont() {
        return new FontAttribute();
    }

    public PaletteAttribute createPalette() {
        return new PaletteAttribute();
    }

    /**
     * Called when an object is deleted from the object table; the objects hold no resources.
     */
    public void releaseAttribute(EmfAttribute attribute) {
    }
}
