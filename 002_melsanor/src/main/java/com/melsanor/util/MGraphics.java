package com.melsanor.util;

import com.melsanor.graphics.GraphicsWrapper;

import java.awt.Color;
import java.awt.Graphics;

public class MGraphics extends GraphicsWrapper {
    /**
     * Starts in paint mode; true means paint and false means XOR, the inverse of what getMode
     * returns.
     */
    private boolean paintMode = true;

    /**
     * Black is the default XOR partner when no background has been set.
     */
    private Color backgroundColor = Color.black;

    /**
     * Constructor with <tt>MGraphics</tt> argument.
     */
    public MGraphics(MGraphics g) {
        super(g);
        backgroundColor = g.backgroundColor;
        paintMode = g.paintMode;
    }

    /**
     * Constructor with <tt>Graphics</tt> argument.
     */
    public MGraphics(Graphics g) {
        super(g);
        // The background stays black here; only the copy constructor carries over another
        // context's background.
        paintMode = true;
    }

    /**
     * Set a new background color for the graphics context.
     */
    public void setBackground(Color color) {
        backgroundColor = color;
    }

    /**
     * Get the current background color for the graphics context.
     */
    public Color getBackground() {
        return backgroundColor;
    }

    /**
     * Returns the current mode. <tt>false</tt> indicates normal mode, <tt>true</tt>
     * indicates XOR mode.
     */
    public boolean getMode() {
        return !paintMode;
    }

    /**
     * Returns true if mode is XOR mode
     */
    public boolean isXORMode() {
        return !paintMode;
    }

    /**
     * Returns true if mode is paint mode
     */
    public boolean isPaintMode() {
        return paintMode;
    }

    /**
     * Replace the current paint color by <code>color</code> and return the old one.
     */
    public Color getAndSetColor(Color color) {
        Color result = getColor();
        setColor(color);
        return result;
    }

    /**
     * Sets the paint mode of the graphics context to overwrite the destination with this graphics
     * context's current color.
     */
    public void setPaintMode() {
        paintMode = true;

        delegate.setPaintMode();
    }

    /**
     * Sets the paint mode of this graphics context to XOR with the current background color. All
     * subsequent graphics operations are done in the current foreground color.
     */
    public void setXORMode() {
        setXORMode(getBackground());
    }

    /**
     * Sets the paint mode of the graphics context to XOR with color <code>color</code>, or white
     * if it is null.
     */
    public void setXORMode(Color color) {
        paintMode = false;
        // The mode flag is cleared before the null check, so a null color still leaves the context
        // in XOR mode with white.
        if (color == null) {
            color = Color.white;
		}

        delegate.setXORMode(color);
    }

    /**
     * Sets the color of this graphics context and switches it to paint mode.
     */
    public void setPaintMode(Color color) {
        delegate.setColor(color);
        setPaintMode();
    }

    /**
     * Sets the color of the graphics context according to the mode as in XOR.
     * 
     * @param xor <code>true</code> means the graphics context will be in xor mode.
     */
    public void setModeColor(boolean xor, Color color) {
        // The color is set before the mode, so the XOR or paint switch applies to the new color.
        setColor(color);
        if (xor) {
            setXORMode();
        } else {
            setPaintMode();
        }
    }

    /**
     * Sets the color of the graphics context according to the mode as in XOR, and returns the
     * current color of the context.
     * 
     * @param xor <code>true</code> means the graphics context will be in xor mode.
     */
    public Color getColorAndSetModeColor(boolean xor, Color color) {
        Color result = getColor();
        setModeColor(xor, color);
        return result;
    }
}
