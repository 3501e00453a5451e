/*
 * Paints a wrapped icon and, when the STriStateCheckBox it belongs to reports state 2, covers it
 * with a half-transparent light gray rectangle of the icon's own size. Width and height come
 * straight from the wrapped icon.
 */
package com.melsanor.gui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

class IndeterminateOverlayIcon implements Icon {

    private Icon icon;
    private final STriStateCheckBox box;

    public IndeterminateOverlayIcon(STriStateCheckBox triStateCheckBox, Icon aIcon) {
        box = triStateCheckBox;
        icon = aIcon;
    }

    public void paintIcon(Component component, Graphics g, int x, int y) {

        icon.paintIcon(component, g, x, y);

        if (box.getState() == 2) {

            Color c = Color.lightGray;
            // Alpha 128 out of 255 lets the icon underneath show through at about half strength.
            Color oc = new Color(c.getRed(), c.getGreen(), c.getBlue(), 128);
            g.setColor(oc);
            g.fillRect(x, y, icon.getIconWidth(), icon.getIconHeight());
        }
    }

    public int getIconWidth() {
        return icon.getIconWidth();
    }

    public int getIconHeight() {
        return icon.getIconHeight();
    }
}
