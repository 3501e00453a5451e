/*
 * Offers a search form with a results tree below it. The Search button sends the form's properties
 * as a CSI_Search request to the PropertyLoader and shows the children of the reply, wrapped as
 * CSI_ListItems, in a PropertyTreePanel; the other button closes the dialog. The panel gets the
 * search property as its UI property, along with the type filter, allowed types, loader and
 * selection mode given to this dialog. The caller reads the selected properties from the panel
 * after the user confirms in it.
 */
package com.melsanor.dialogs;

import com.melsanor.core.GUIElement;
import com.melsanor.core.Property;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.VueFrame;

import java.awt.Container;

public class SearchDialog extends InformationDialog {

    /**
     * enabledButtons and fileLoadKeys set up the results panel's own buttons, while buttonLabels
     * are this dialog's buttons.
     */
    private final static boolean[] enabledButtons = {true, true};
    private final static String[] buttonLabels = {"DMS_SEARCH", "CLOSE"};
    private final static String[] fileLoadKeys = {"DMS_FILE_LOAD"};
    private PropertyTreePanel resultsTree = null;
    private PropertyLoader propertyLoader;
    private Property searchProperty = null;
    private String typeFilter = null;
    private String allowedTypes = null;
    /**
     * Kept here because the results panel exists only after buildDialog; setMultiSelect passes the
     * value on once it does.
     */
    private boolean multiSelect = false; //can be single or multiple

    public SearchDialog(VueFrame frame, PropertyLoader loader, Property sp,
            String filter, String allowedTypes) {

        super(frame, "DMS_SEARCH", null, buttonLabels, true);

        propertyLoader = loader;
        typeFilter = filter;
        this.allowedTypes = allowedTypes;

        searchProperty = sp;

        setResizable(true);
    }

    protected void buildDialog() {
        super.buildDialog();
        CPanel resultsPanel = GUIFactory.createPanel();
        addSouthComponent(resultsPanel);

        resultsTree = new PropertyTreePanel((Container) resultsPanel, this, enabledButtons,
                fileLoadKeys, "DMS_SEARCH_RESULTS");
        resultsTree.setUiProperty(searchProperty);
        resultsTree.setTypeFilter(typeFilter);
        resultsTree.setAllowedTypes(allowedTypes);
        resultsTree.setPropertyLoader(propertyLoader);
        resultsTree.setMultiSelect(isMultiSelect());

        // An empty CSI_Search property builds the tree with no rows before any search runs.
        populateTree((Property) null);
    }

    /**
     * Loads the edit elements from the "Edit" child of the UI property.
     */
    public boolean loadEditElements(Property uiProperty) {
        // Uses the first child named Edit. Each of its children must be a GUIElement, or the cast
        // throws. Returns false when there is no such child.
        if (uiProperty != null) {

            Property[] children = uiProperty.getChildren();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i].getName().equals("Edit")) {
                        Property[] editFields = children[i].getChildren();
                        GUIElement[] elements = new GUIElement[editFields.
                                length];
                        for (int j = 0; j < elements.length; j++) {
                            elements[j] = (GUIElement) editFields[j];
                        }
                        setGuiElements(elements);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void populateTree(Property results) {
        if (results == null) {
            results = new Property("CSI_Search");
        }
        // A failure in the reset or the refresh is only logged at debug level.
        try {
            super.resetDialog();
            resultsTree.refreshTree(results);
            resultsTree.refreshTable();
        } catch (Exception nex) {
            Messages.debugMsg("Could not set tree properties", nex);
        }

    }

    public final boolean hasSelection() {
        if (resultsTree == null) {
            return false;
        }
        // Reports whether the user confirmed in the results panel, not whether any rows are
        // selected; false before the dialog is built.
        return resultsTree.isConfirmed();
    }

    /**
     * Only valid after buildDialog has created the results panel.
     */
    public Property[] getSelectedProperties() {
        return resultsTree.getSelectedProperties();
    }

    protected final void buttonAction(int position) {
        /* Search executes the query and populates the results tree;
         * any other button closes the dialog.
         */
        switch (position) {
            case 0:
                executeSearch();
                break;
            default:
                // The result is set to false before the dialog closes.
                setResult(false);
                close();
                break;
        }
    }

    /* Executes the search based on properties in search form */
    private final void executeSearch() {
        try {
            Property[] properties = getProperties();
            // The form's properties become the children of the request.
            Property reqProp = new Property("CSI_Search", properties);
            Property results = propertyLoader.loadProperty(reqProp);

            Property listItems = null;
            // A null reply leaves the previous results in the tree. Only children named CSI_DocID
            // in the reply show up, because the panel fills its root from those.
            if (results != null) {
                Property[] companyDomainDocs = results.getChildren();
                listItems = new Property("CSI_ListItems", companyDomainDocs);
                populateTree(listItems);
            }
        } catch (Exception ex) {
            Messages.debugMsg("Could not Execute Search", ex);
        }
    }

    public Property[] getSearchProperties() {
        return getProperties();
    }

    /**
     * File events are ignored by this dialog.
     */
    public void onFileEvent(VueEvent ve) {
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        if (resultsTree != null) {
            resultsTree.setMultiSelect(multiSelect);
        }
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }
}
