package com.melsanor.dialogs;

import com.melsanor.core.Property;
import com.melsanor.gui.SDialog;
import com.melsanor.util.Messages;

import java.awt.Frame;

/**
 * Displays a dialog with the File Browse table.
 */
public class FileBrowseDialog extends SDialog {

    private static final boolean[] ENABLED_FLAGS = {true, true};
    private static final String LIST_ITEMS_NAME = "CSI_ListItems";
    
    private PropertyTreePanel m_table = null;
    private PropertyLoader m_propertyloader;
    private String m_filter = null;
    private String m_resultFilter = null;
    private boolean m_multiSelectionEnabled = false;

    static final long serialVersionUID = -8149125256410447461L;

    /**
     * Default constructor.
     * @param parent Dialog parent.
     * @param loader Property loader.
     */
    public FileBrowseDialog(Frame parent, PropertyLoader loader) {
        this(parent, loader, null, null);
    }

    /**
     * Constructor specifying filter.
     * @param parent Dialog parent.
     * @param loader Property loader.
     * @param filter Filter.
     */
    public FileBrowseDialog(Frame parent, PropertyLoader loader, String filter) {
        this(parent, loader, filter, null);
    }

    /**
     * Full constructor.
     * @param parent Dialog parent.
     * @param loader Property loader.
     * @param filter Filter on the type of property to show.
     * @param resultFilter Filter of the results to show.
     */
    public FileBrowseDialog(Frame parent, PropertyLoader loader, String filter, String resultFilter) {
        super(parent);

        m_propertyloader = loader;
        m_filter = filter;
        m_resultFilter = resultFilter;
    }

    /** Loads the items. Returns false if the list items could not be loaded. */
    public boolean loadItems(Property parent) {

        // The table is built once, on the first load; later calls only refresh it, so the loader
        // and filters passed to the constructor stay in effect for the dialog's lifetime.
        if (m_table == null) {
            // construct the table widget               
            m_table =
                new PropertyTreePanel(getContentPane(), this, ENABLED_FLAGS);

            m_table.setPropertyLoader(m_propertyloader);

            m_table.setTypeFilter(m_filter);
            m_table.setAllowedTypes(m_resultFilter);
            // Taken from the stored flag so a multiselection state set before the first load still
            // reaches the table.
            m_table.setMultiSelect(isMultiSelectionEnabled());
        }        

        try {
            m_table.setUiProperty(parent);

            // request the list items through a placeholder property
            Property prop = new Property(LIST_ITEMS_NAME, (String) null, null);
            // The loader may return null, which is reported and makes the method return false; a
            // non-null result without children leaves the tree unchanged and still returns true.
            prop = m_propertyloader.loadProperty(prop);
            if (prop != null) {
                Property[] children = prop.getChildren();
                if (children != null) {
                    m_table.refreshTree(
                        new Property(LIST_ITEMS_NAME, children));
                }
            }
            else {
                Messages.error("Load property return NULL for ListItems values!");
                return false;
            }

            // Exceptions thrown while loading are swallowed, so the method also returns true when
            // loading failed that way.
            return true;
        }
        catch (Exception ex) {

        }
        return true;
    }

    /**
     * Requires loadItems to have been called first; before that the table is null.
     */
    public boolean isSelectionValid() {
        return m_table.isConfirmed();
    }

    public Property[] getSelectedItems() {
        return m_table.getSelectedProperties();
    }

    /**
     * Sets the multiselection state of the dialog.
     * @param enable True if enabled.
     */
    public void setMultiSelectionEnabled(boolean enable) {
        // The flag is kept so a table created later picks it up; an existing table is updated at
        // once.
        m_multiSelectionEnabled = enable;
        if (m_table != null) {
            m_table.setMultiSelect(enable);
        }
    }

    /**
     * Returns the current state of the multiselection dialog.
     * @return True if enabled.
     */
    public boolean isMultiSelectionEnabled() {
        return m_multiSelectionEnabled;
    }
}
