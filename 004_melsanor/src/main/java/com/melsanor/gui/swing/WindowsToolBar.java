package com.melsanor.gui.swing;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.border.CBorder;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JToolBar;
import javax.swing.border.Border;

/**
 * Windows Tool bar implementation.
 * 
 */
class WindowsToolBar extends JToolBar implements CToolBar {
    
    /**
     * Starts as VERTICAL, while the JToolBar orientation itself is left unchanged until
     * setPermanentOrientation is called.
     */
    private int permanentOrientation = CToolBar.VERTICAL;
    private char preferredLocation;

    /**
     * WindowsToolBar constructor.
     * 
     * @param frame
     *            Frame
     */
    WindowsToolBar(Frame frame) {
    }

    /**
     * setBorder method sets the border for the given tool bar
     * 
     * @param  border
     *            The border
     */
    public void setBorder(CBorder border) {
        super.setBorder((Border) border);
    }

    /**
     * add method
     * 
     * @param component
     *            CComponent
     * @return Component
     */
    public Component add(CComponent component) {
        return super.add((Component) component);
    }

    /**
     * add method; the tool bar is shown or hidden as asked.
     * 
     * @param component
     *            CComponent
     * @param visible
     *            boolean
     * @return Component
     */
    public Component add(CComponent component, boolean visible) {
        Component added = add(component);
        setVisible(visible);
        return added;
    }

    /**
     * remove method
     * 
     * @param component
     *            the component in CComponent form
     */
    public void remove(CComponent component) {
        super.remove((Component) component);
    }

    /**
     * gets the orientation
     * 
     * @return int
     */
    public int getPermanentOrientation() {
        return permanentOrientation;
    }

    /**
     * sets the orientation
     * 
     * @param permanentOrientation
     */
    public void setPermanentOrientation(int permanentOrientation) {
        this.permanentOrientation = permanentOrientation;
        // The stored value and the actual orientation are changed together so that
        // getPermanentOrientation matches what is shown.
        setOrientation(permanentOrientation);
    }

    /**
     * setPreferredLocation method
     * 
     * @param location the preferred location
     */
    public void setPreferredLocation(char location) {
        preferredLocation = location;
    }

    /**
     * getPreferredLocation method
     * 
     * @return the preferred location
     */
    public char getPreferredLocation() {
        return preferredLocation;
    }

    /**
     * getToolbarComponentCount method
     * 
     * @return int
     */
    public int getToolbarComponentCount() {
        return getComponentCount();
    }

    /**
     * setFrame method
     * 
     * @param frame the frame to set
     */
    public void setFrame(Frame frame) {
        // Not implemented.
    }

    private static final String UI_CLASS_ID = "SWindowsToolBarUI";

    /**
     * getWindowsUiClassKey method
     * 
     * @return String
     */
    static String getWindowsUiClassKey() {
        return UI_CLASS_ID;
    }

    /**
     * getUIClassID method returns the UIClassID
     * 
     * @return String
     */
    public String getUIClassID() {
        Object scp = null;
        String idStr = null;
        // Under the Windows look and feel a custom UI key is used; otherwise the standard toolbar
        // key is used.
        if (SwingObjectCreator.isWindowsLookAndFeel()) {
            idStr = getWindowsUiClassKey();
        } else {
            idStr = super.getUIClassID();
        }
        return idStr;
    }
}
