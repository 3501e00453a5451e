package com.melsanor.mrkaction;

import java.awt.Color;

/**
 * A palette or array of colors, with a name for each color.
 */
public class MarkupColors {

    /**
     * The colors of the current palette.
     * @see #getColors()
     */
    protected static final Color[] colors = 
    {
        Color.black, 
        new Color(128, 0, 0), 
        Color.red, 
        new Color(0, 128, 128), 
        new Color(0, 128, 0), 
        Color.green, 
        new Color(128, 0, 128), 
        Color.cyan, 
        Color.blue, 
        new Color(0, 0, 128), 
        Color.magenta, 
        Color.yellow, 
        Color.white
    };

    /**
     * The names of the colors in the palette.
     * @see #getColorNames()
     */
    protected static final String[] colorNames = 
    {
        "BLACK", 
        "DARKRED", 
        "RED", 
        "DARKCYAN", 
        "DARKGREEN", 
        "GREEN", 
        "DARKMAGENTA", 
        "CYAN", 
        "BLUE", 
        "DARKBLUE", 
        "MAGENTA", 
        "YELLOW", 
        "WHITE"
    };
    
    /**
     * Gets the <code>MarkupColors</code>.
     * <br><br>
     * @return Current color palette.
     * @see Color
     */
    public static final Color[] getColors()
    {
        // colors[i] is named by colorNames[i]. Both hold 13 entries in the same order, e.g. index
        // 3 is (0, 128, 128), DARKCYAN, so keep them in step.
        return colors;
    }
    
    /**
     * Gets the names of the colors in <code>MarkupColors</code>.
     * <br><br>
     * @return String array of the current color names.
     */
    public static final String[] getColorNames()
    {
        return colorNames;
    }

    /**
     * Gets the names of the colors as resource keys (the names are the keys).
     */
    public static final String[] getColorNameKeys()
    {
        // This is the same array as getColorNames, so renaming a color also changes its resource
        // key.
        return colorNames;
    }

    /**
     * Gets the colors handed out by default, e.g. to collaboration users.
     */
    public static final Color[] getDefaultColors()
    {
        // The whole palette in palette order, starting with black.
        return colors;
    }
}
