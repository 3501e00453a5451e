package com.melsanor.markupbean.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.util.FileBrowser;

/**
 * The thread used to <code>Browse</code> to other documents.
 *
 */
class HyperlinkBrowseThread extends Thread {

    /**
     * The {@link HyperlinkEstablishDialog} that this thread is associated
     * with.
     */
    private final HyperlinkEstablishDialog	dialog;

    /**
     * Constructor.
     *
     * @param aLinkDialog The {@link HyperlinkEstablishDialog}.
     */
    HyperlinkBrowseThread(HyperlinkEstablishDialog aLinkDialog) {
        super();
        dialog = aLinkDialog;
    }

    /**
     * Run the thread.
     */
    public void run() {
        FileBrowser fileBrowser = dialog.getFileBrowser();
        if (fileBrowser != null) {
            DocID docID = fileBrowser.browse();

            // A null DocID means the browse was abandoned, so the previous selection is kept.
            if (docID != null) {
                dialog.setDocID(docID);
            }

        }
    }

}
