package com.melsanor.vueaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DocID;
import com.melsanor.util.CSI_JNIWrapper;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.FileDialog;

/**
 * The action for popping up a file dialog and opening the selected
 * file through its UNC path.
 *
 */

public class VueActionFileOpenUNC extends VueActionMultiMenu
{
    /**
     * The file dialog to select the Unc filename.
     *
     */

    FileDialog fileDialog = null;
    
    private static final String [] MENU_NAMES  = { "FILE_OPEN_UNC" };
    private static final String [] MENU_LABELS = { "Open"          };

    /**
     * Creates a new VueActionFileOpenUNC instance based on the default resources.
     *
     */

    public VueActionFileOpenUNC ()
    {
        super (null, null, MENU_NAMES, MENU_LABELS);

        // Listen for Collaboration events.
        //
        setCollaborationEventListener (true);


        setItemView ((byte)0, 1);
        setCheckboxes (false);
        setExclusion (false);
    }

    public void addViewToContext(Object view, String viewContext) {
        super.addViewToContext(view, viewContext);

        // The action is only available on Windows.
        //
        if ( JavaVendor.isWindows() ){
            // On Windows a synchronize job is queued each time a view is added; elsewhere the
            // action stays disabled.
            getPerformer().getRootJobGroup().add(new t(this, "Synchronize Mobile Pack") );
        }
        else{
            setEnabled(false);
        }

    }


    public void removeViewFromContext(Object view) {
        super.removeViewFromContext(view);

        disposeFileDialog();
    }

    /**
     * Creates a file dialog using the text from "OPEN"
     * in the file "VueDialog". Only shown as a file
     * open dialog.
     *
     */

    private void createFileDialog()
    {
        // The dialog is created once and reused until removeViewFromContext disposes it.
        if (fileDialog != null)
            return;

        // The dialog title is taken from the "OPEN" entry of the "VueDialog" resources.
        String openMessage = Resources.nextPart(

            this.
            loadResourceStringBuffer (
                "OPEN",
                "VueDialog"));

        fileDialog =
            new FileDialog
                (
                    getFrame ().getTopLevelParentFrame (),
                    openMessage,
                    FileDialog.LOAD
                );

        // Modal, so show() blocks until the user closes the dialog and the choice can be read
        // right after.
        fileDialog.setModal (true);
    }

    /**
     * Disposes the current fileDialog if any. It checks
     * to see if the dialog is visble and if so it turns
     * it to false so that it will close.
     *
     */

    private void disposeFileDialog()
    {
        if (fileDialog != null)
        {
            // Hide before dispose so a visible dialog closes first.
            if (fileDialog.isVisible ())
                fileDialog.setVisible (false);

            fileDialog.dispose ();
            fileDialog = null;
        }
    }

    /**
     * Runs an open file dialog and carries out the file
     * action on the selected UNC path name.
     *
     */

    public void choiceAction (int which)
    {
        createFileDialog ();

        fileDialog.show();

        // A null file means the user cancelled.
        if (fileDialog.getFile () == null) return;

        Messages.debugMsg(100, "Selected file: "+fileDialog.getFile());
        Messages.debugMsg(100, "Directory: "+fileDialog.getDirectory());

        String path = CSI_JNIWrapper.UNC_conv(fileDialog.getDirectory()+fileDialog.getFile());
        // Lowercase the \\server\share part of a UNC path.
        if (path.startsWith("\\\\")) {
            String serverName = null;
            String shareName = null;
            // Find the slash ending the server name, then the one ending the share. For
            // "\\\\Srv\\Share\\a.txt" the second index is 11, giving "\\\\srv\\share" plus
            // "\\a.txt".
            int startIdx = path.indexOf("\\", 2);
            if (startIdx != -1)
                startIdx  = path.indexOf("\\", startIdx + 1);
            // A path with no slash after the share, such as "\\\\Srv\\Share", is left unchanged.
            if (startIdx != -1) {
                serverName = path.substring(0, startIdx);
                shareName = path.substring(startIdx);
                path = serverName.toLowerCase() + shareName;
            }
        }

        Messages.debugMsg(100, "UNC name: "+path);

        // Prepend the server protocol so that
        // this will be interpreted as a
        // server connection file.
        //
        path = "server://@0/" + path;

        getFrame().getVueController ().setFile (

            new DocID (path), true, false);
    }

    /**
     * Handles the file open event.
     *
     */

    public void onFileEvent (VueEvent event)
    {
        // File events can arrive with no performer attached; they are ignored then.
        if (getPerformer() == null) {
            Messages.debugMsg( 10, "Null performer on file event!!");
            return;
        }

        // Only event 18 with a nonzero file type changes the enabled state; other events leave it
        // as is.
        if (event.getEvent () == 18 &&
            getPerformer ().getFileType () != 0)
        {
            boolean enabled = true;

            if ( getPerformer().getCollaborationBean() != null &&
                 getPerformer().getCollaborationBean().isInSession() )
            {
                // In a session only the controller may open files.
                //
                enabled =
                     getPerformer ().
                     getCollaborationBean ().
                     isController ();
            }

            // Compare views never enable this action, whatever the session state.
            if (getPerformer () instanceof CompareVueBean)
                enabled = false;

            setEnabled (enabled);
        }
    }

    /**
     * On a collaboration user change, enables the action only
     * for the controller.
     *
     */

    public void onCollaborationEvent (CollaborationEvent event)
    {
        // This assumes a collaboration bean exists whenever event 11 arrives.
        if (event.getEvent() == CollaborationEvent.ONGRANTCONTROL)
                setEnabled(getPerformer().getCollaborationBean().isController());
    }
}
