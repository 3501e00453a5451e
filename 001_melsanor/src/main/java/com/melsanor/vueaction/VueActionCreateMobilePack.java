package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.core.MobilePackOptions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.util.Product;
import com.melsanor.util.UrlParsing;
import com.melsanor.vueaction.dialogs.MobilePackDialog;
import com.melsanor.vuebean.event.VueEvent;

/**
 * This action lets the user set options for a package file and then create a
 * package file with these settings.
 */
public class VueActionCreateMobilePack extends VueActionMultiMenu {
    /**
     * One menu key, so choiceAction is always called with the only index.
     */
    private static final String[] menuKeys = { "CREATE_PACKAGEFILE_" }; //$NON-NLS-1$

    /**
     * Constructor
     */
    public VueActionCreateMobilePack() {
        super(null, null, menuKeys, null);
        setCollaborationEventListener(true);
    }

    /**
     * Implements the VueActionMultiMenu abstract method. First it displays the
     * options dialog, then creates the package file with selected options.
     * 
     * @param ndx
     *            (not used)
     */
    @Override
    public void choiceAction(int ndx) {
        // Closing any open markup needs the user's confirmation first; if they decline, the pack
        // dialog is never shown.
        if (getPerformer().getMarkupBean() != null && !getFrame().getController().hasUnsavedMarkups()) {
            return;
        }

        MobilePackDialog dialog = new MobilePackDialog(getFrame());
        dialog.setProperty(getPerformer().getMarkupProperty(true));
        PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
        // Resource infos are passed to the dialog only for file types 2, 4 and 5; for any other
        // type the dialog gets none.
        if (fileInfo.getType() == 2 || fileInfo.getType() == 5 || fileInfo.getType() == 4) {
            dialog.setResourceInfos(getPerformer().getResourceInfoState());
        }
        dialog.show();
        boolean response = dialog.getResult();

        if (response) {
            MobilePackOptions options = dialog.buildMobilePackOptions();

            // A null options object means nothing is queued, even though the dialog was confirmed.
            if (options != null) {
                // Creation runs as a job on the root job group, not on the calling thread.
                getPerformer().getRootJobGroup().add(new CreateMobilePackJob(this, "Create Mobile Pack", options)); //$NON-NLS-1$
            }
        }
    }

    /**
     * Function to see if getEnabled must be updated after File menu operation.
     * If a resource is closed or another opened, status must be checked.
     * 
     * @param event
     *            The event that triggered this method
     */
    public void onFileEvent(VueEvent event) {
        switch (event.getEvent()) {
            case VueEvent.ONACTIVEVIEW:
            case VueEvent.ONSETFILE:
                setEnabledByCurrentState();
                break;
            case VueEvent.ONSETTINGFILE:
            case VueEvent.ONCLOSEFILE:
                setEnabled(false);
                break;
        }
    }

    protected void setEnabledByCurrentState() {
        if (isInClbModeAndViewLocked()) {
            setEnabled(false);
        } else {
            boolean supported = Product.getProduct().isPackageFileCreationSupported();
            if (supported) {
                DocID docID = getPerformer().getDocID();
                // The action is off when there is no document, or when the document is itself a
                // package file.
                supported = (docID != null) && (!docID.isPackageFile());
                if (supported && docID.getParent() != null) {
                    // A child of a package file is still allowed unless its original URL is a
                    // package rendition; it is disabled only when both hold.
                    supported = ((!docID.getParent().isPackageFile()) || (!UrlParsing.isPackageFileRendition(docID.getOriginalUrl())));
                }
            }
            setEnabled(supported);
        }
    }
}
