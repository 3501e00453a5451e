package com.melsanor.gui.swing;

/**
 * Tabbed pane of a tabbed tool bar, drawn without a border of its own.
 */
class PlainTabPane extends SwingTabbedPane
{
    PlainTabPane()
    {
        super();
        // Removes the border; the cast selects the Swing Border form of setBorder.
        setBorder((javax.swing.border.Border)null);
    }
}
