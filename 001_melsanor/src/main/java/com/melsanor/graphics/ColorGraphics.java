package com.melsanor.graphics;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Graphics object with a color style.
 */
public class ColorGraphics extends StyledGraphics
{
    /** Drawing mode, true gives normal painting, false gives xor drawing. */
    private boolean paintMode = true;

    /** Default color for drawing. */
    private Color color = Color.black;

    /**
     * Copies the stored color and mode flag only; the underlying Graphics state is handled by the
     * superclass copy.
     */
    public ColorGraphics(ColorGraphics rhs)
    {
        super(rhs);

        // Transfer color and paint/xor mode.
        this.color = rhs.color;
        this.paintMode = rhs.paintMode;
    }

    public ColorGraphics(Graphics graphics)
    {
        super(graphics);
        // Only the flag is set; the Graphics mode itself is left as it was.
        paintMode = true;
    }

    /**
     * Set the default color used for drawing.
     * @param c new color for drawing.
     */
    public void setColor(Color c)
    {
        // Stores the default color only; the Graphics object's color is not changed.
        color = c;
    }

    /**
     * Retrieve the current default color.
     * @return current default color.
     */
    public Color getColor()
    {
        return(color);
    }

    /**
     * Both this and isXorEnabled read the same flag and always return the same value.
     */
    public boolean isXorMode()
    {
        return (!paintMode);
    }

    public boolean isXorEnabled()
    {
        return (!paintMode);
    }

    /**
     * Returns true if graphics object is drawing normally instead of XOR.
     * @return true if drawing normally, i.e. not in XOR mode.
     */
    public boolean isPaintMode()
    {
        return (paintMode);
    }

    /**
     * Swap the graphics drawing color with the specified one to be
     * used from now on.
     * @param c new drawing color.
     * @return previous drawing color.
     */
    public Color swapColor(Color c)
    {
        // Works on the Graphics color, not the stored default color returned by getColor.
        Color oldColor = getGraphicsColor();
        setGraphicsColor(c);
        return(oldColor);
    }

    /**
     * Set paint mode as opposed to XOR.
     * The current color is not changed.
     */
    public void setPaintMode()
    {
        // Set the paint mode flag to true.
        paintMode = true;

        // Set the graphics object to paint mode.
        graphics.setPaintMode();
    }

    /**
     * Set XOR mode with current drawing color.
     */
    public void applyXorMode()
    {
        // Uses the stored default color, which may differ from the Graphics color.
        setXorMode(getColor());
    }

    /**
     * Set XOR drawing mode with the specified color.
     * In XOR mode, graphics objects are drawn in a way that causes the color
     * of the drawn pixels to be derived from the drawn pixels and the
     * given color.
     */
    public void setXorMode(Color c)
    {
        // Set the paint mode flag to false because we are in XOR mode.
        paintMode = false;

        // Handle a null object.
        if (c == null)
        {
            // A null color is replaced with white, so XOR mode is always entered with a real
            // color.
            c = Color.white;
        }

        // Turn on XOR mode with the specified color.
        graphics.setXORMode(c);
    }

    /**
     * Used to set the paint color controlling the color used
     * for drawing in paintMode.
     */
    public void setPaintColor(Color c)
    {
        // We are in paint mode and want to select the paint color.
        graphics.setColor(c);

        // Set paint mode.
        setPaintMode();
    }

    /**
     * Set the color mode and drawing color.
     * This controls both the XOR/PAINT mode and the color used for drawing.
     */
    public void setColorMode(boolean xorMode, Color color)
    {
        // The Graphics color is set before the mode; applyXorMode then uses the stored default
        // color as the XOR color, not this one.
        setGraphicsColor(color);
        if (xorMode)
        {
            applyXorMode();
        }
        else
        {
            setPaintMode();
        }
    }

    public Color swapColorMode(boolean xorMode, Color color)
    {
        // The previous Graphics color is returned so the caller can restore it.
        Color oldColor = getGraphicsColor();
        setColorMode(xorMode, color);
        return(oldColor);
    }
}
