/*
 * Swing check box behind CCheckBox; it turns C borders, icons and alignment codes into Swing ones
 * and turns Swing icons back into CIcon.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.border.CBorder;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.border.Border;

/**
 * The Swing side of <code>CCheckBox</code>.
 */
class SCheckBox extends JCheckBox implements CCheckBox
{
    SCheckBox()
    {
        super();
    }

    public void setBorder(CBorder border)
    {
        super.setBorder((Border)border);
    }

    public void setIcon(CIcon icon)
    {
        // A null icon, or one that is already a Swing Icon, is set directly; any other CIcon is
        // wrapped in an IconAdapter.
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
        // Returns the icon itself when it is null or already a CIcon, otherwise a new adapter.
        if (icon == null || icon instanceof CIcon)
        {
            return (CIcon)icon;
        }
        return new IconAdapter(icon);
    }

    public void setCHorizontalAlignment(int alignment)
    {
        super.setHorizontalAlignment(SLabel.toSwingHorizontalAlignment(alignment));
    }
}
