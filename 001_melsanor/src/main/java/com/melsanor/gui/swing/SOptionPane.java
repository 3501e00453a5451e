package com.melsanor.gui.swing;

import com.melsanor.gui.COptionPane;

/**
 * The Swing side of <code>COptionPane</code>.
 */
class SOptionPane extends OptionPaneImpl implements COptionPane
{
    SOptionPane()
    {
        super(null, PLAIN_MESSAGE, DEFAULT_OPTION, null, null, null);
    }
}
