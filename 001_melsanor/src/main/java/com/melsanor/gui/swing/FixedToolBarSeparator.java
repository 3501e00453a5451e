/*
 * Swing tool bar separator of the default size that also accepts the toolkit-neutral CBorder
 * borders.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CToolBarSeparator;
import com.melsanor.gui.border.CBorder;

import javax.swing.JToolBar;
import javax.swing.border.Border;

/**
 * Tool bar separator of the default size.
 */
class FixedToolBarSeparator extends JToolBar.Separator implements CToolBarSeparator
{
    FixedToolBarSeparator()
    {
        super();
    }

    public void setBorder(CBorder border)
    {
        // The CBorder must also be a Swing Border, or this cast throws ClassCastException.
        super.setBorder((Border)border);
    }
}
