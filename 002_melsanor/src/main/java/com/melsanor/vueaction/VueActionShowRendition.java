/*
 * Opens the rendition of the current package document as a child document, in a job queued on the
 * performer. choiceAction ignores non-package or offline documents. It then builds the rendition
 * DocID from the original URL via d.d, sets that ID's parent to the current document, switches the
 * performer to the opening state, and queues the job with the frame, the ID and the performer. The
 * entry is enabled only when file info reports a rendition and the document is not offline.
 */
package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.VueFrame;

/**
 * This action opens the rendition file of the current package file.
 *
 */

public class VueActionShowRendition extends VueActionMultiMenu
{
    private final static String [] MENU_NAMES =
        { "VIEW_RENDITION" };
    
    public VueActionShowRendition ()
    {
        super (null, null, MENU_NAMES, null);

        setCollaborationEventListener (true);
        setMarkupListener             (true);
    }

    public void choiceAction (int which)
    {
        Messages.debugMsg("Open package file's rendition");
        
        VueFrame frame = getFrame ();
        VueBean performer = getPerformer ();
        
        DocID currentDocID = performer.getDocID ();
        // Non-package or offline documents return here without changing state or queuing work.
        if (!currentDocID.isPackageFile () || currentDocID.isOfflineFile ()) return;
        
        String renditionPath = com.melsanor.util.d.d (
                currentDocID.getOriginalUrl ());
        
        DocID renditionID = new DocID (renditionPath);
        // Linking the parent ties the rendition back to the package it came from.
        renditionID.setParent (currentDocID);
        
        // The state is set before the job is queued, so the performer already reads as opening
        // when the job starts.
        performer.setState (
                "STATE_OPENING", "CLIENT_IDLE");
        performer.getRootJobGroup ().add (
            new j (this, "Open rendition file", frame, renditionID, performer));
    }

    public void onMarkupEvent (VueEvent event)
    {
        switch (event.getEvent ())
        {
            case VueEvent.ONENTERMARKUPMODE :
            case VueEvent.ONEXITMARKUPMODE :
                setEnabledByCurrentState ();
                break;

            default : break;
        }
    }

    protected void setEnabledByCurrentState ()
    {
        if (isInClbModeAndViewLocked ())
            setEnabled (false);

        else
        {
            PAN_CtlFileInfo fileInfo = getPerformer ().getFileInfo ();
            // A null fileInfo, or one without a rendition, disables the entry.
            if (fileInfo != null && fileInfo.containsRendition () &&
                    !getPerformer ().getDocID ().isOfflineFile ())
                setEnabled (true);
            else
                setEnabled (false);
        }
    }
}
