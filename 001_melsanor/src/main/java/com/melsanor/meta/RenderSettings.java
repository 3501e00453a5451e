package com.melsanor.meta;

import java.awt.Color;

/**
 * Play options of a metafile embedded in a markup entity.
 */
public class RenderSettings extends PlayOptions {
    private boolean scaled;
    private boolean clipped;

    /**
     * Another name for setBackgroundColor; both write the same field.
     */
    public void setBackground(Color background) {
        setBackgroundColor(background);
    }

    public void setScaled(boolean scaled) {
        this.scaled = scaled;
    }

    public void setClipped(boolean clipped) {
        this.clipped = clipped;
    }
}
