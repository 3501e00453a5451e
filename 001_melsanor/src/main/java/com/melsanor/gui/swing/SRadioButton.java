/*
 * Radio button that accepts borders and icons through CRadioButton and converts alignment
 * constants through SLabel before applying them.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.border.CBorder;

import javax.swing.Icon;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

class SRadioButton
    extends JRadioButton
    implements CRadioButton
{
    static final long serialVersionUID = -5466587443431879706L;

    public void setBorder(CBorder border)
    {
        super.setBorder((Border)border);
    }
    
    public void setIcon(CIcon icon)
    {
        // A CIcon that is already a Swing Icon is set as is; any other is wrapped in an
        // IconAdapter.
        if (icon instanceof Icon)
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
        
        if (icon == null)
        {
            return null;
        }
        
        // Returns null when no icon is set; a plain Swing Icon is wrapped anew on each call, so
        // the results are not the same object.
        if (icon instanceof CIcon)
        {
            return (CIcon)icon;
        }
        else
        {
            return new IconAdapter(icon);
        }
    }


    public void setCHorizontalAlignment(int alignment) 
    {
        super.setHorizontalAlignment(SLabel.toSwingHorizontalAlignment(alignment));
    }
}
