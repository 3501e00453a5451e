package com.melsanor.mrkaction;

import java.awt.Color;

/**
 * A color with a name. When no name is given, the name is built
 * from the red, green and blue components of the color.
 */
public class ColorIcon extends ColorSwatchIcon {

    private String name = null;

    /**
     * Constructor.
     * <br><br>
     * @param defColor Default color.
     * @param size The width and height of the icon in pixels.
     */
    public ColorIcon(Color defColor, int size) {
        this(defColor, size, null);
    }

    /**
     * Constructor.
     * <br><br>
     * @param defColor Default color.
     * @param size The width and height of the icon in pixels.
     * @param nm Name of the ColorIcon.
     * @see Color
     */
    public ColorIcon(Color defColor, int size, String nm) {
        super(defColor, size);
        setName(nm);
    }

    /**
     * Sets the <code>String</code> name.
     * <br><br>
     * @param nm The <code>String</code> name.
     */
    public void setName(String nm) {
        if (nm == null) {
            Color color = getColor();
            name = "[ "+ color.getRed() + ", " + color.getGreen() + ", " +color.getBlue() + "]";
        }
        else {
            name = nm;
        }
    }
    /**
     * Sets the <code>Color</code> of the <code>ColorIcon</code>.
     * <br><br>
     * @param color The specified <code>Color</code> for the <code>ColorIcon</code>.
     * @see ColorIcon
     */
    @Override
    public void setColor(Color color) {
        setColorAndName(color, null);
    }

    /**
     * Sets the <code>Color</code> and name of the <code>ColorIcon</code>.
     * <br><br>
     * @param color The specified <code>Color</code> for the <code>ColorIcon</code>.
     * @param nm The <code>String</code> name for <code>ColorIcon</code>.
     * @see ColorIcon
     */
    public void setColorAndName(Color color, String nm) {
        super.setColor(color);
        setName(nm);
    }

    /**
     * Gets the name of the <code>ColorIcon</code>.
     * <br><br>
     * @return The name <code>String</code>.
     */
    public String getName() {
        return name;
    }
}
