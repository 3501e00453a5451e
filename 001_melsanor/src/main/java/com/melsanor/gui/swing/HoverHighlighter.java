package com.melsanor.gui.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Highlights the default divider border of a split pane while the mouse is over the divider.
 */
class HoverHighlighter extends MouseAdapter
{
    private final SwingSplitPane pane;

    HoverHighlighter(SwingSplitPane pane)
    {
        this.pane = pane;
    }

    public void mouseEntered(MouseEvent e)
    {
        setHighlighted(e, true);
    }

    public void mouseExited(MouseEvent e)
    {
        setHighlighted(e, false);
    }

    private void setHighlighted(MouseEvent e, boolean highlighted)
    {
        // The divider border is shared by the pane, so the component under the mouse is repainted
        // to show the change at once.
        SwingSplitPane.getDividerBorder(pane).enabled = highlighted;
        e.getComponent().repaint();
    }
}
