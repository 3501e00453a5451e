package com.melsanor.vueaction.dialogs;

import com.melsanor.core.Property;
import com.melsanor.dialogs.PropertyLoader;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CList;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * A CompareDialog is a dialog window containing a set of file selections and a
 * browse button. This dialog can be used for comparing a set of files.
 */

public class CompareDialog extends VueBasicDialog implements ActionListener {
    private static final String[] buttonNames = {
            "OK", "CANCEL", "BROWSE"
    };
    private CList itemList = GUIFactory.createList();
    private CScrollPane listScroll = GUIFactory.createScrollPane();

    /**
     * items shown in the list
     */
    protected Vector items = null;
    private Property property = null;
    private PropertyLoader parentDialog = null;

    /**
     * creates the dialog
     * 
     * @param v
     *            reference to vue frame
     */
    public CompareDialog(VueFrame v) {
        // Without a loader the browse dialog is created with a null parent.
        this(v, (PropertyLoader)null);
    }

    /**
     * creates the dialog
     * 
     * @param v
     *            reference to vue frame
     */
    public CompareDialog(VueFrame v, PropertyLoader pl) {
        super(v, "COMPARE", buttonNames, null, true);
        parentDialog = pl;
    }

    /**
     * builds the UI dialog
     * 
     */
    public void buildDialog() {
        // add the scroll properties
        addCenterComponent(listScroll);
        listScroll.setBounds(12, 24, 240, 120);

        listScroll.setViewportView((Component)itemList);

    }

    /**
     * method to set the items in the list
     * 
     * @param itemNames
     *            items to be added in the list
     */
    public void setItems(String[] itemNames) {
        // Replaces any earlier items; the array and its length must not be null.
        items = new Vector(itemNames.length);
         // add the items to vector
        for (int i = 0; i < itemNames.length; i++) {
            items.addElement(itemNames[i]);
        }

        // set the items in the list
        itemList.setListData(items);

    }

    /**
     * return the selected item
     */
    public String getSelectedItem() {
        return (String)itemList.getSelectedValue();
    }

    /**
     * called when a button is pressed in the dialog
     * 
     * @param buttonNumber
     *            the button number pressed
     */
    public void buttonAction(int buttonNumber) {

        switch (buttonNumber) {
            case 0: 
                setResult(true);
                break;
            case 1: // cancel.
                setResult(false);
                break;
            case 2: // browse.
                // browseForItem returns null when browsing is cancelled; nothing is then
                // added and the result is not confirmed.
                String file = browseForItem();
                if (file != null) {
                    items.addElement(file);
                    itemList.setListData(items);
                    itemList.setSelectedValue(file, true);
                }
                setResult(file != null);
                break;
            default:
                break;

        }
        
        // Every button, browse included, closes the dialog after setting the result.
        close();
    }

    /**
     * opens up a browse dialog to get the file name
     * 
     * @return the selected name, or null if the browse dialog was not confirmed
     */
    String browseForItem() {

        BrowseDialog openDlg = new BrowseDialog(m_frame, parentDialog);

        // get property from server
        try {
            String names[] = {
                    "CSI_AllowBrowse", "CSI_AllowSearch"
            };
            // A failed property read is only reported; the browse dialog still opens without those
            // properties.
            openDlg.setAccessProperties(getBean().getController().getProperties(
                    names));
        } catch (Exception e) {
            Messages.error("Unexpected error while reading property from "
                    + "the server.", e);
        }

        // The property is passed as last set by setProperty, and may be null.
        openDlg.setDisplayProperty(property);
        openDlg.show();
        if (openDlg.isConfirmed()) {
            return openDlg.getSelectedDocName();
        }
        return null;
    }

    /**
     * set the property passed to the browse dialog.
     * 
     * @param prop
     *            property given to the browse dialog
     */
    public void setProperty(Property prop) {
        property = prop;
    }
}
