package com.melsanor.gui.swing;

import com.melsanor.gui.CTriStateCheckBox;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Check box with a third, indeterminate state: 0 is unchecked, 1 checked and 2 indeterminate,
 * which shows as checked with a grey overlay.
 */
class STriStateCheckBox extends SCheckBox implements CTriStateCheckBox
{
    private int state = 0;
    private boolean triStateEditMode = false;

    STriStateCheckBox()
    {
        super();
        Icon icon = UIManager.getIcon("CheckBox.icon");
        if (icon != null)
        {
            // The overlay wraps the look and feel's check icon; when there is none, the plain
            // check box icon stays.
            super.setIcon(new IndeterminateOverlayIcon(this, icon));
        }
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
        // The value is not checked against 0 to 2; any non-zero state selects the box.
        setSelected(state != 0);
        repaint();
    }

    public boolean isTriStateEditMode()
    {
        return triStateEditMode;
    }

    public void setTriStateEditMode(boolean triStateEditMode)
    {
        this.triStateEditMode = triStateEditMode;
    }
}
