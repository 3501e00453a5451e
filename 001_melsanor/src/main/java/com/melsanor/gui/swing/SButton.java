/*
 * Swing button behind the toolkit-neutral CButton: borders, icons and alignment codes that arrive
 * as C types are turned into their Swing forms before they reach JButton, and icons read back are
 * turned the other way.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.border.CBorder;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.Border;

/**
 * The Swing side of <code>CButton</code>.
 */
class SButton extends JButton implements CButton
{
    SButton()
    {
        super();
    }

    SButton(String text)
    {
        super(text);
    }

    public void setBorder(CBorder border)
    {
        // The CBorder must also be a Swing Border, or this cast throws ClassCastException.
        super.setBorder((Border)border);
    }

    public void setIcon(CIcon icon)
    {
        // A CIcon that is not a Swing Icon is wrapped so Swing can paint it.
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
        // A plain Swing icon is wrapped anew on each call, so two calls return two different
        // adapter objects.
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
