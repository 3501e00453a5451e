package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.util.Messages;
import com.melsanor.util.UrlParsing;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.VueFrame;

public class VueActionShowRendition extends VueActionMultiMenu {

    /* Menu key passed to the super constructor. */
    private static final String viewMenuKeys[] = {"VIEW_RENDITION"};

    //////////////////////////////////////////
    // c o n s t r u c t o r                 //
    //////////////////////////////////////////
       /* constructor calls superclass constructor with necessary parameters */
    public VueActionShowRendition() {
        super(null, null, viewMenuKeys, null);
        // Registered as a collaboration event listener, so that collaboration-mode changes re-run
        // setEnabledByCurrentState.
        this.setCollaborationEventListener(true);
    }

    //////////////////////////////////////////////////
    //    V u e A c t i o n      O v e r r i d e   //
    //////////////////////////////////////////////////

    /* Respond to a user selection (only one menu item) by opening
       the rendition of the current package file. */
    public void choiceAction(int choice) {
        Messages.debugMsg("Open package file's rendition");       
        VueFrame frame = getFrame();
        VueBean bean = getPerformer();
        DocID docID = bean.getDocID();
        // Only a package file has a rendition to open; for anything else the choice is a no-op.
        if (!docID.isPackageFile()) return;
        
        /* Get rendition file docID */
        String renditionUrl = UrlParsing.getRenditionFile(docID.getOriginalUrl());
        DocID renditionDocID = new DocID(renditionUrl);
        // The rendition keeps its package file as parent, which VueActionReplyMobilePack uses to
        // disable itself on a rendition.
        renditionDocID.setParent(docID);
        // The bean is put into the opening state before the job is queued, so it is not seen as
        // idle while the rendition loads.
        bean.setState("STATE_OPENING", "CLIENT_IDLE");
        ShowRenditionJob job = new
        ShowRenditionJob(this,"Open rendition file", frame,renditionDocID,bean);
        bean.getRootJobGroup().add(job);
    }

    public void onFileEvent(com.melsanor.vuebean.event.VueEvent evt) {
         switch (evt.getEvent()) {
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
    
    /** CLB Mode Change: only enable if the user is not locked out of this function */
    protected void setEnabledByCurrentState() {
        if (isInClbModeAndViewLocked()) {
             setEnabled(false);
         } else {
             PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
             // Enabled only when the open file reports a rendition. Missing file info disables the
             // action.
             if (fileInfo != null && fileInfo.containsRendition()) {
                setEnabled(true);
             } else {
                setEnabled(false);
             }
        }
   } 
}
