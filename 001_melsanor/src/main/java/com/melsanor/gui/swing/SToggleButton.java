/*
 * Swing toggle button behind CToggleButton; it turns C borders, icons and alignment codes into
 * Swing forms and turns Swing icons back into CIcon.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.CToggleButton;
import com.melsanor.gui.border.CBorder;

import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

/**
 * The Swing side of <code>CToggleButton</code>.
 */
class SToggleButton extends JToggleButton implements CToggleButton
{
    SToggleButton()
    {
        super();
    }

    SToggleButton(String text)
    {
        super(text);
    }

    public void setBorder(CBorder border)
    {
        super.setBorder((Border)border);
    }

    public void setIcon(CIcon icon)
    {
        // Null or Swing icons go straight to JToggleButton; any other CIcon gets an IconAdapter so
        // that Swing can paint it.
        if (icon == null || icon instanceof Icon)
        {
            super.setIcon((Icon)icon);
        }
        else
        {
            super.setIcon(new IconAdapter(icon));
        }
    }

    public CIcon getCIcon()
    {
        Icon icon = super.getIcon();
        if (icon == null || icon instanceof CIcon)
        {
            return (CIcon)icon;
        }
        return new IconAdapter(icon);
    }

    public void setCHorizontalAlignment(int alignment)
    {
        // Alignment codes go through the same mapping as SLabel, so an unknown code gives LEFT.
        super.setHorizontalAlignment(SLabel.toSwingHorizontalAlignment(alignment));
    }
}
