package com.melsanor.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.util.Messages;
import com.melsanor.vueframe.VueFrame;

/**
 * Base of the document choosers: OK and Cancel, plus the DMS Browse and Search buttons. The
 * server's CSI_AllowBrowse / CSI_AllowSearch properties enable them; Browse lists the DMS through
 * the GUI/Browse display property, Search queries it through the GUI/Search form. A document
 * picked in the DMS is handed to addRecentDocument.
 */
public abstract class BaseDialog extends VueBasicDialog {

    /** OK, Cancel, DMS Browse, DMS Search. */
    public static final String[] DEFAULT_OPTIONS = {"OK", "CANCEL", "BROWSE", "SEARCH"};

    /**
     * Positions of BROWSE and SEARCH in DEFAULT_OPTIONS; dialogs given other options must keep
     * those buttons at 2 and 3.
     */
    private static final int BROWSE_INDEX = 2;
    private static final int SEARCH_INDEX = 3;

    private PropertyLoader loader;
    private Property displayProperty;
    private boolean browseAllowed;
    private boolean searchAllowed;

    static final long serialVersionUID = 1L;

    public BaseDialog(VueFrame owner, String titleID, String[] options, String[] secondary,
        boolean horiz, PropertyLoader loader) {

        super(owner, titleID, options, secondary, horiz);
        this.loader = loader;
    }

    /**
     * Reads the CSI_AllowBrowse and CSI_AllowSearch properties of the server; a missing one
     * leaves its button disabled.
     */
    public void setAccessProperties(Property[] props) {
        // Both stay false until this runs, so the buttons start disabled.
        browseAllowed = isTrue(props, "CSI_AllowBrowse");
        searchAllowed = isTrue(props, "CSI_AllowSearch");
    }

    private static boolean isTrue(Property[] props, String name) {
        for (int i = 0; props != null && i < props.length; i++) {
            // The first property with the name wins, and later duplicates are ignored.
            if (props[i] != null && name.equals(props[i].getName())) {
                // Boolean.valueOf is true only for "true", ignoring case; anything else, null
                // included, gives false.
                return Boolean.valueOf(props[i].getValue()).booleanValue();
            }
        }
        return false;
    }

    public boolean isBrowseAllowed() {
        return browseAllowed;
    }

    /** Sets the GUI/Browse property that lays out the DMS browse list. */
    public void setDisplayProperty(Property prop) {
        displayProperty = prop;
    }

    protected void buildDialog() {
        super.buildDialog();
        // setAccessProperties and setDisplayProperty must run before this; later calls do not
        // change the buttons. Browse also needs the display property, because browseDms lists
        // items through it.
        getButton(BROWSE_INDEX).setEnabled(browseAllowed && displayProperty != null);
        getButton(SEARCH_INDEX).setEnabled(searchAllowed);
    }

    protected void buttonAction(int index) {
        if (index == BROWSE_INDEX) {
            // A cancelled or failed pick gives null, and addDmsDocument then adds nothing.
            addDmsDocument(browseDms());
        } else if (index == SEARCH_INDEX) {
            addDmsDocument(searchDms());
        } else {
            super.buttonAction(index);
        }
    }

    /** Adds a document to the choices of the dialog and selects it. */
    public abstract void addRecentDocument(DocID docID);

    private Property[] browseDms() {
        FileBrowseDialog dlg = new FileBrowseDialog(getFrame().getOwnerFrame(), loader, null,
            "CSI_Document");
        dlg.setTitle(getString("DMS") + ": " + getString("BROWSE"));
        // If the items cannot be loaded, the dialog is never shown.
        if (!dlg.loadItems(displayProperty)) {
            return null;
        }
        dlg.pack();
        // Modal, so show returns only after the user closes it and the selection read below is
        // final.
        dlg.setModal(true);
        dlg.show();
        return dlg.isSelectionValid() ? dlg.getSelectedItems() : null;
    }

    private Property[] searchDms() {
        Property searchUI = null;
        try {
            searchUI = loader.loadProperty(new Property("GUI", "Search"));
        } catch (Exception e) {
            Messages.error("Error from the server while reading DMS search properties.", e);
        }
        if (searchUI == null) {
            return null;
        }
        SearchDialog dlg = new SearchDialog(getFrame(), loader, searchUI, null, "CSI_Document");
        dlg.loadEditElements(searchUI);
        dlg.show();
        return dlg.hasSelection() ? dlg.getSelectedProperties() : null;
    }

    /**
     * The first CSI_DocID of the picked items becomes a DocID of the current document's DMS,
     * named by its CSI_DocName.
     */
    private void addDmsDocument(Property[] picked) {
        for (int i = 0; picked != null && i < picked.length; i++) {
            // Items are checked in order, and only the first CSI_DocID is used.
            if ("CSI_DocID".equals(picked[i].getName())) {
                // The new ID takes the URL and DMS of the current document.
                DocID docId = new DocID(getBean().getDocID().getOriginalUrl(), getBean().getDMS(),
                    picked[i].getValue());
                String docName = picked[i].getSinglePropertyValue("CSI_DocName");
                // Without a CSI_DocName the document ID serves as the name.
                docId.setDocName(docName != null ? docName : picked[i].getValue());
                addRecentDocument(docId);
                return;
            }
        }
    }
}
