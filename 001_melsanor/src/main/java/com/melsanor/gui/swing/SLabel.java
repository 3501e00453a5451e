/*
 * Swing label behind CLabel; its toSwingHorizontalAlignment, which the button, check box and
 * toggle button classes also call, turns the toolkit's alignment codes into SwingConstants for
 * both constructors and setters.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CAbstractLabel;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.border.CBorder;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * The Swing side of <code>CLabel</code>.
 */
class SLabel extends JLabel implements CLabel
{
    SLabel()
    {
        super();
    }

    SLabel(String text)
    {
        super(text);
    }

    SLabel(String text, int alignment)
    {
        // The code is converted before it reaches JLabel, so CAbstractLabel.RIGHT becomes
        // SwingConstants.RIGHT.
        super(text, toSwingHorizontalAlignment(alignment));
    }

    /**
     * Maps the LEFT, CENTER and RIGHT codes of CAbstractLabel to the Swing constants; any other
     * value counts as LEFT.
     */
    static int toSwingHorizontalAlignment(int alignment)
    {
        switch (alignment)
        {
            case CAbstractLabel.CENTER:
                return SwingConstants.CENTER;
            case CAbstractLabel.RIGHT:
                return SwingConstants.RIGHT;
            default:
                // CAbstractLabel.LEFT has no case of its own and reaches LEFT through this
                // default.
                return SwingConstants.LEFT;
        }
    }

    public void setBorder(CBorder border)
    {
        super.setBorder((Border)border);
    }

    public void setCHorizontalAlignment(int alignment)
    {
        super.setHorizontalAlignment(toSwingHorizontalAlignment(alignment));
    }

    public void setIcon(CIcon icon)
    {
        // A CIcon that is not a Swing Icon is wrapped in an IconAdapter; null clears the icon.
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
        // Converting back: a Swing icon that is not a CIcon gets a new IconAdapter on each call.
        if (icon == null || icon instanceof CIcon)
        {
            return (CIcon)icon;
        }
        return new IconAdapter(icon);
    }
}
