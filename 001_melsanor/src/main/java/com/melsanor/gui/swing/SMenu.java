/*
 * Swing menu that meets the CMenu contract by casting or wrapping its arguments, and records each
 * opened or closed popup in SRootPane.popupMenuStack so that SRootPane can later close them all.
 * Under the Windows look and feel it reports its own UI class ID and pads its popup with a
 * one-pixel top and bottom border, which is set once in the constructor. Its preferred height is
 * fixed at 26 pixels.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.CKeyStroke;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.border.CBorder;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

public class SMenu
    extends JMenu
    implements CMenu
{
    static final long serialVersionUID = 1659521342223118177L;
    
    /**
     * Key the UIManager uses to find this menu's UI delegate while the Windows look and feel is
     * active; see getUIClassID.
     */
    private static final String windowsMenuUiClassId = "SWindowsMenuUI";
    
    public SMenu()
    {
        super();
        
        applyPopupBorder();
    }
    
    public void setBorder(CBorder border)
    {
        super.setBorder((Border)border);
    }
    
    public void setIcon( CIcon icon )
    {
        // A CIcon that is already a Swing Icon is set directly; any other is wrapped in an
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
        
        // A plain Swing Icon gets a new IconAdapter on each call, so two calls return different
        // objects for the same icon.
        if (icon instanceof CIcon)
        {
            return (CIcon)icon;
        }
        else
        {
            return new IconAdapter(icon);
        }
    }
    
    public void setAccelerator( CKeyStroke accelerator )
    {
        // A JMenu has no accelerator (JMenu.setAccelerator throws an Error), so the key stroke is
        // ignored.
    }
    
    public CMenuItem add(CMenuItem mi)
    {
        // The item must be a JMenuItem subclass, otherwise the cast throws ClassCastException.
        return (CMenuItem)super.add((JMenuItem)mi);
    }
    
    public CMenuItem insert(CMenuItem mi, int index)
    {
        return (CMenuItem)super.insert((JMenuItem)mi, index);
    }
    
    public void remove(CMenuItem mi)
    {
        super.remove((JMenuItem)mi);
    }
    
    public CPopupMenu getCPopupMenu()
    {
        // A new wrapper is made on every call, each around the same Swing popup.
        return new WrappingPopupMenu(super.getPopupMenu());
    }

    
    public void setPopupMenuVisible( boolean visible )
    {
        // The stack changes only for an enabled menu whose popup really switches state, so
        // repeated show calls add no duplicates; the Swing call below runs in every case.
        if (isEnabled() && visible != isPopupMenuVisible())
        {
            if (visible)
            {
                //
                // Add the popup to the stack
                //
                SRootPane.popupMenuStack.addElement( this.getPopupMenu() );
            }
            else
            {
                //
                // Remove the popup from the stack
                //
                SRootPane.popupMenuStack.removeElement( this.getPopupMenu() );
            }
        }
        super.setPopupMenuVisible(visible);
    }

    
    public void setCHorizontalAlignment( int alignment )
    {
        super.setHorizontalAlignment(SLabel.toSwingHorizontalAlignment(alignment));
    }
    
    public Dimension getPreferredSize()
    {
        Dimension dim = super.getPreferredSize();
        // The width stays as the UI computed it and only the height is forced, so a preferred size
        // of 80x19 becomes 80x26.
        dim.setSize(dim.width, 26);
        
        return dim;
    }
    
    static String getWindowsMenuUIClassName()
    {
        return windowsMenuUiClassId;
    }
    
    public String getUIClassID()
    {
        String classId = null;
        
        if (SwingObjectCreator.isWindowsLookAndFeel())
        {
            classId = getWindowsMenuUIClassName();
        }
        else
        {
            classId = super.getUIClassID();
        }
        
        return classId;
    }
    
    private void applyPopupBorder()
    {
        if (!SwingObjectCreator.isWindowsLookAndFeel())
        {
            return;
        }
        
        JPopupMenu popupMenu = getPopupMenu();
        
        if (popupMenu != null)
        {
            Border existingBorder = popupMenu.getBorder();
            // The existing border stays outermost and the empty one sits inside it, adding one
            // pixel above and below the items.
            Border taskBorder = BorderFactory.createEmptyBorder(1, 0, 1, 0);
            
            if (existingBorder != null)
            {
                popupMenu.setBorder(BorderFactory.createCompoundBorder(existingBorder, taskBorder));
            }
            else
            {
                popupMenu.setBorder(taskBorder);
            }
        }
    }
}
