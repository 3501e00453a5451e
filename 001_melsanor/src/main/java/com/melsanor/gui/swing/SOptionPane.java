/*
 * Shows the toolkit's modal dialogs: each kind builds an OptionPaneImpl and runs it through show,
 * which returns once the dialog has closed and been disposed; the pane's value is then turned into
 * an int code or a string.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.COptionPane;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * The Swing side of <code>COptionPane</code>: each dialog is an OptionPaneImpl, which pads
 * short button texts.
 */
class SOptionPane implements COptionPane
{
    SOptionPane()
    {
    }

    public void showMessageDialog(Component parent, Object message, String title, int messageType)
    {
        showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION, messageType, null, null,
                null);
    }

    public int showConfirmDialog(Component parent, Object message, String title, int optionType)
    {
        return showOptionDialog(parent, message, title, optionType, JOptionPane.QUESTION_MESSAGE,
                null, null, null);
    }

    public String showInputDialog(Component parent, Object message, String title, int messageType)
    {
        OptionPaneImpl pane = new OptionPaneImpl(message, messageType,
                JOptionPane.OK_CANCEL_OPTION, null, null, null);
        pane.setWantsInput(true);
        show(pane, parent, title);
        Object value = pane.getInputValue();
        // UNINITIALIZED_VALUE means nothing was entered and committed, and it is reported as null.
        if (value == JOptionPane.UNINITIALIZED_VALUE)
        {
            return null;
        }
        return (String) value;
    }

    public int showOptionDialog(Component parent, Object message, String title, int optionType,
            int messageType, CIcon icon, Object[] options, Object initialValue)
    {
        Icon swingIcon = null;
        // Swing icons are used as they are; any other CIcon gets an IconAdapter.
        if (icon instanceof Icon)
        {
            swingIcon = (Icon) icon;
        }
        else if (icon != null)
        {
            swingIcon = new IconAdapter(icon);
        }
        OptionPaneImpl pane = new OptionPaneImpl(message, messageType, optionType, swingIcon,
                options, initialValue);
        show(pane, parent, title);

        Object selected = pane.getValue();
        // A null value means the dialog was closed without a button being chosen.
        if (selected == null)
        {
            return JOptionPane.CLOSED_OPTION;
        }
        if (options == null)
        {
            // Without custom options, the value is the Integer of the standard button that was
            // pressed, such as YES_OPTION, and it is returned as is.
            return selected instanceof Integer ? ((Integer) selected).intValue()
                    : JOptionPane.CLOSED_OPTION;
        }
        // Custom options are matched by equals, so with options {"Save", "Discard"} choosing
        // Discard returns 1.
        for (int i = 0; i < options.length; i++)
        {
            if (options[i].equals(selected))
            {
                return i;
            }
        }
        return JOptionPane.CLOSED_OPTION;
    }

    private static void show(OptionPaneImpl pane, Component parent, String title)
    {
        // The orientation follows the parent, or the shared root frame when there is no parent.
        pane.setComponentOrientation((parent == null ? JOptionPane.getRootFrame() : parent)
                .getComponentOrientation());
        JDialog dialog = pane.createDialog(parent, title);
        pane.selectInitialValue();
        // The dialog from createDialog is modal, so setVisible blocks until it closes and the
        // value is ready; dispose then frees the window.
        dialog.setVisible(true);
        dialog.dispose();
    }
}
