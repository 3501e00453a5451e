package com.melsanor.vueaction.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.dialogs.DocumentOpener;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.vueframe.VueFrame;

/**
 * Opening documents from the server's file system: whether the profile allows it and the choice
 * of the documents, through the frame's DocumentOpener (cached as "UniversalFileChooser").
 */
public class ServerFileSelection {

    /**
     * True when Options/SERVERBROWSEENABLE is set and the runtime reports at least version "15".
     */
    public static boolean isOpenAllowed(VueFrame frame) {
        boolean serverBrowseEnabled = frame.getProfile().getBoolean("OPTIONS",
                "SERVERBROWSEENABLE", false);
        if (serverBrowseEnabled) {
            // Plain String comparison, not numeric. Any version string that sorts before "15"
            // turns browsing off and logs a hint.
            if (JavaVendor.getVersion().compareTo("15") < 0) {
                Messages.debugMsg("For browsing server files please upgrate to Java 1.5 or later.");
                serverBrowseEnabled = false;
            }
        }
        return serverBrowseEnabled;
    }

    /**
     * Returns the chosen document (the opener picks one at a time), or null when the user cancels.
     */
    public static DocID[] getSelectedDocIDs(VueFrame frame, boolean multiSelect) {
        // One opener per frame, kept in the frame property so later calls reuse it.
        DocumentOpener opener = (DocumentOpener) frame.getProperty("UniversalFileChooser");
        if (opener == null) {
            opener = new DocumentOpener(frame);
            frame.putProperty("UniversalFileChooser", opener);
        }
        DocID docID = opener.chooseDocument();
        // Cancel gives null rather than an empty array; otherwise the array has exactly one
        // element.
        return (docID == null) ? null : new DocID[] {docID};
    }
}
