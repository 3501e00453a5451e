package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.GUIFactory;

import java.util.Map;
import java.util.TreeSet;

/**
 * One tab page of a tabbed property dialog (ConfigDialog, PrintDialog, FilterEntitiesDialog):
 * the page lays out its controls on getPanel(); the dialog passes the properties in with
 * setProperties, checks the current page with validateProperties and writes every page back with
 * updateProperties when the user confirms.
 */
public abstract class PropertyPage
{
    /** The dialog that shows this page. */
    private final VueBasicDialog dialog;

    /** The panel the page lays out its controls on; the dialog adds it as a tab. */
    private final CPanel panel;

    public PropertyPage(VueBasicDialog dialog)
    {
        this.dialog = dialog;
        this.panel = GUIFactory.createPanel();
    }

    /** @return the dialog that shows this page */
    public VueBasicDialog getDialog()
    {
        return dialog;
    }

    /** @return the panel of this page, added to the dialog as a tab */
    public CPanel getPanel()
    {
        return panel;
    }

    /** @return the title of the tab */
    public abstract String getTitle();

    /** Passes the properties the page shows and edits. */
    public abstract void setProperties(Object properties);

    /** @return true if the values entered on the page are valid */
    public abstract boolean validateProperties();

    /** Writes the values of the page back into its properties. */
    public abstract void updateProperties();

    /** Called when the page becomes the selected tab. */
    public abstract void selectNotify();

    /** @return the text of the key in the dialog's resource bundle */
    public String getString(String key)
    {
        return dialog.getBundleString(key);
    }

    /** @return the texts of the keys in the dialog's resource bundle */
    public String[] getStrings(String[] keys)
    {
        return dialog.getBundleStrings(keys);
    }

    /**
     * Shows an error message and puts the focus on the field holding the wrong value.
     * @param message the message to show
     * @param field the field to select, or null
     */
    public void showError(String message, CTextComponent field)
    {
        dialog.showMessage(message);
        if (field != null)
        {
            field.selectAll();
            field.requestFocus();
        }
    }

    /** Enables or disables a control of the page. */
    public void setControlEnabled(CComponent control, boolean enabled)
    {
        control.setEnabled(enabled);
    }

    /** @return the names of the environment variables, sorted, after an empty first entry */
    public String[] getEnvironmentVariables()
    {
        Map env = System.getenv();
        TreeSet names = new TreeSet(env.keySet());
        String[] result = new String[names.size() + 1];
        result[0] = "";
        System.arraycopy(names.toArray(new String[names.size()]), 0, result, 1, names.size());
        return result;
    }
}
