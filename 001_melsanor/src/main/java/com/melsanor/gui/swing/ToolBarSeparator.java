package com.melsanor.gui.swing;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JSeparator;

/**
 * Separator line between a tabbed tool bar and the area next to it: a dark line in the
 * foreground colour and a light one in the background colour, the light one first when flipped.
 */
class ToolBarSeparator extends JSeparator
{
    private boolean flipped = false;

    ToolBarSeparator()
    {
        super();
    }

    void setFlipped(boolean flipped)
    {
        this.flipped = flipped;
        repaint();
    }

    public Dimension getPreferredSize()
    {
        // Two pixels thick, one per line; the length comes from the layout.
        return getOrientation() == VERTICAL ? new Dimension(2, 0) : new Dimension(0, 2);
    }

    public void paint(Graphics g)
    {
        Dimension s = getSize();
        // The first line is always at offset 0 and the second at offset 1; flipping swaps only the
        // colours, not the positions.
        g.setColor(flipped ? getBackground() : getForeground());
        if (getOrientation() == VERTICAL)
        {
            g.drawLine(0, 0, 0, s.height);
        }
        else
        {
            g.drawLine(0, 0, s.width, 0);
        }
        g.setColor(flipped ? getForeground() : getBackground());
        if (getOrientation() == VERTICAL)
        {
            g.drawLine(1, 0, 1, s.height);
        }
        else
        {
            g.drawLine(0, 1, s.width, 1);
        }
    }
}
