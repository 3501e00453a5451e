/*
 * Swing button group behind CButtonGroup; buttons arrive as CAbstractButton and are cast to Swing
 * AbstractButton, so each one must be a Swing button or the cast throws ClassCastException.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButtonGroup;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/**
 * The Swing side of <code>CButtonGroup</code>.
 */
class SButtonGroup extends ButtonGroup implements CButtonGroup
{
    public void add(CAbstractButton button)
    {
        super.add((AbstractButton)button);
    }

    public void remove(CAbstractButton button)
    {
        super.remove((AbstractButton)button);
    }
}
