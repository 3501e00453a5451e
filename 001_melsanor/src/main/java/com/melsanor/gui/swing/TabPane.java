package com.melsanor.gui.swing;

/**
 * Tabbed pane of a tabbed tool bar.
 */
class TabPane extends SwingTabbedPane
{
}
