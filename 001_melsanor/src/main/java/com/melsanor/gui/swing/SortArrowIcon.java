/*
 * Draws a square sort arrow of the given size in shades of the host component's background, or of
 * gray when no component is given. The style chooses how far the base color is brightened, and the
 * direction chooses both which way the triangle points and which of its edges are drawn light or
 * dark.
 */
package com.melsanor.gui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/* Sort indicator icon */
class SortArrowIcon implements Icon {

    private boolean ascending;
    private int size;
    private int style;

    public SortArrowIcon(boolean ascending, int size, int style) {
        this.ascending = ascending;
        this.size = size;
        this.style = style;
    }

    public void paintIcon(Component aComponent, Graphics g, int aX, int aY) {
        Color color = Color.GRAY;
        if (aComponent != null) {
            color = aComponent.getBackground();
        }

        switch (style) {
        case 0:
            break;
        case 1:
            color = color.brighter();
            break;
        default:
            color = color.brighter().brighter();
        }

        // Worked example with size 12: dx is 6, dy is 6 ascending or -6 descending, and y1 is aY +
        // 10 - 6 = aY + 4 ascending or aY + 10 descending.
        int dx = size / 2;
        int dy = ascending ? dx : -dx;
        // Align icon (roughly) with font baseline.
        int y1 = aY + (5 * size / 6) + (ascending ? -dy : 0);
        int dy2 = ascending ? 1 : -1;

        // All lines below are drawn relative to (aX, y1); the opposite translate at the end
        // restores the Graphics origin for whoever paints next.
        g.translate(aX, y1);

        // Draw the arrow
        if (ascending) {
            g.setColor(color.darker());
        } else {
            g.setColor(color.darker().darker());
        }

        // Each slanted edge is drawn twice, one pixel apart in the direction of dy2, giving a
        // two-pixel stroke.
        g.drawLine(dx / 2, dy, 0, 0);
        g.drawLine(dx / 2, dy + dy2, 0, dy2);

        if (ascending) {
            g.setColor(color.brighter());
        } else {
            g.setColor(color.darker());
        }

        g.drawLine(dx / 2, dy, dx, 0);
        g.drawLine(dx / 2, dy + dy2, dx, dy2);

        if (ascending) {
            g.setColor(color.darker().darker());
        } else {
            g.setColor(color.brighter().brighter());
        }
        g.drawLine(dx, 0, 0, 0);
        g.translate(-aX, -y1);
    }

    public int getIconWidth() {
        return size;
    }

    public int getIconHeight() {
        return size;
    }
}
