/*
 * Root pane implementing CRootPane that closes or inspects the popups SMenu records in
 * popupMenuStack, a static list shared by every root pane in the program. It acts as its own key
 * listener, passing key presses to its own key processing, and maps numeric decoration styles onto
 * Swing's.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CMenuBar;
import com.melsanor.gui.CRootPane;
import com.melsanor.gui.border.CBorder;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class SRootPane
    extends JRootPane
    implements CRootPane, KeyListener
{
    /**
     * This field is used to determine if any popup menus are currently visible
     */
    static Vector popupMenuStack = new Vector();
    
    static final long serialVersionUID = 1221041700114180626L;
    
    public void setBorder(CBorder border)
    {
        super.setBorder((Border)border);
    }
    
    public void setCMenuBar(CMenuBar menu)
    {
        super.setJMenuBar((JMenuBar)menu);
    }

    public CMenuBar getCMenuBar()
    {
        return (CMenuBar)super.getJMenuBar();
    }

    /**
     * This method is used to hide all currently open menu popups
     */
    public void hideMenus()
    {
        JPopupMenu menu=null;
        // Walks from the newest entry back so nested submenus close before their parents, and
        // deselects each invoking menu to clear its highlight.
        for (int i=popupMenuStack.size()-1; i >= 0; i--)
        {
            menu = (JPopupMenu)popupMenuStack.elementAt(i);
            menu.setVisible(false);
            if (menu.getInvoker() instanceof JMenu)
            {
                ((JMenu)menu.getInvoker()).setSelected(false);
            }
        }
        popupMenuStack.removeAllElements();
    }
   
    /**
     * True while an open menu popup is visible that does not hold the given component.
     */
    public boolean isPopupShowing(Component component)
    {
        for (int i = 0; i < popupMenuStack.size(); i++)
        {
            JPopupMenu menu = (JPopupMenu)popupMenuStack.elementAt(i);
            // With a null component any visible popup counts; otherwise a popup that contains the
            // component, such as a menu whose item is being clicked, is ignored.
            if (menu.isVisible() && (component == null || !SwingUtilities.isDescendingFrom(component, menu)))
            {
                return true;
            }
        }
        return false;
    }

    public void dispose()
    {
    }
    
    //////////////////////////////////////////////////
    // key listener
    //////////////////////////////////////////////////
    
    public void keyPressed(KeyEvent inEvent)
    {
        // Forwarding lets key presses on components that register this listener go through the
        // root pane's own key processing.
        processKeyEvent(inEvent);
    }

    public void keyReleased(KeyEvent inEvent)
    {
        // no-op
    }

    public void keyTyped(KeyEvent inEvent)
    {
        // no-op
    }

    //////////////////////////////////////////////////
    // implement CRootPane
    //////////////////////////////////////////////////

    public KeyListener getKeyListener()
    {
        return this;
    }
    
    public void setDefaultButton(CButton button)
    {
        // Casts, so the button must be a JButton.
        setDefaultButton((JButton)button);
    }
    
    public void setWindowDecorationStyle(int decorationStyle )
    {
        int style = JRootPane.NONE;
        // 0 maps to NONE and 1 to FRAME; any other value throws before the current style is
        // changed.
        switch(decorationStyle)
        {
            case 0:
            {
                style = JRootPane.NONE;
                break;
            }
            case 1:
            {
                style = JRootPane.FRAME;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid decoration style");
            }
        }
        super.setWindowDecorationStyle(style);
    }
}
