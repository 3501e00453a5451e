/*
 * Swing panel that accepts borders through the CPanel interface and skips repainting while it has
 * no area.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CPanel;
import com.melsanor.gui.border.CBorder;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.border.Border;

class SPanel
    extends JPanel
    implements CPanel
{
    static final long serialVersionUID = 1353484745676489128L;

    SPanel()
    {
        super();
    }

    SPanel(LayoutManager layout)
    {
        super(layout);
    }

    public void setBorder(CBorder border)
    {
        super.setBorder((Border)border);
    }

    public void repaint()
    {
        repaint(0);
    }

    public void repaint(long tm)
    {
        Dimension dimension = getSize();
        // A panel with zero width or height, such as one not yet laid out, queues no repaint;
        // otherwise its whole area is repainted within tm milliseconds.
        if (dimension.width > 0 && dimension.height > 0)
        {
            repaint(tm, 0, 0, dimension.width, dimension.height);
        }
    }
}
