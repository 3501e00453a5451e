package com.melsanor.gui;

import java.awt.Component;
import java.awt.Graphics;

/**
 * Interface which represents ImageIcon class in a toolkit independent way.
 */

public interface CIcon {

    /**
     * Implementations draw at the given x and y using the component for context, as Swing icons
     * do.
     */
    public void paintIcon(Component c, Graphics g, int x, int y);

    public int getIconWidth();

    public int getIconHeight();

    /**
     * The name identifies the icon; it has nothing to do with its image.
     */
    public void setName(String name);

    public String getName();

}
