package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.dialogs.FileBrowseDialog;
import com.melsanor.dialogs.PropertyLoader;

/**
 * Creates a dialog to browse the files in the VueFrame's context and opens the
 * selected document.
 */
public class VueActionFileBrowse extends VueActionMultiMenu implements PropertyLoader {
    /**
     * Create an array of keys into the locale specific resource bundle.
     */
    private static final String[] menuKeys = { "BROWSE" }; //$NON-NLS-1$
    /**
     * Create a new instance of this action
     */
    public VueActionFileBrowse() {
        super(null, null, menuKeys, null);
        // Called with the same arguments as in the other single-item actions.
        setItemView((byte) 0, 1);
        setCheckboxes(false);
        setExclusion(false);
    }

    public void choiceAction(int choiceNdx) {
            FileBrowseDialog fb = new FileBrowseDialog(getFrame(), this);
            Property prop = new Property("GUI", "Browse");// const //$NON-NLS-1$ //$NON-NLS-2$
            Property propLoaded = getPerformer().getController().getProperty(prop);
            // If the server returns no browse property, the dialog is never shown and nothing
            // happens.
            if (propLoaded != null) {
                fb.loadItems(propLoaded);
                fb.pack();
                fb.setModal(true);
                fb.show();
                if (fb.isSelectionValid()) {
                    Property[] selectedFiles = fb.getSelectedItems();
                    if (selectedFiles != null && selectedFiles.length > 0) {
                        // Only the first selected item is used, and only if it is a CSI_DocID.
                        if ("CSI_DocID".equals(selectedFiles[0].getName())) { //$NON-NLS-1$
                            String url = selectedFiles[0].getValue();// relative url
                            // resolve to the absolute path; a stand-alone start has no code base
                            // (no applet stub), and the server then resolves the relative url
                            try {
                                url = new StringBuffer().append(getFrame().getApplet().getCodeBase()).append(url).toString();
                            } catch (Exception e) {
                            }
                            DocID docId = new DocID(url);
                            getFrame().getController().openDocument(docId, true);
                        }
                    }
                }
            }
    }

    public Property loadProperty(Property prop) throws Exception {
        return getPerformer().getController().getProperty(prop);

    }
}
