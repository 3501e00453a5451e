package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.util.UrlParsing;
import com.melsanor.vuebean.event.VueEvent;

public class VueActionReplyMobilePack extends VueActionMultiMenu {

    /* Menu key passed to the super constructor. */
    private static final String sendMenuKeys[] = {"SEND_PACKNGO_BYMAIL"};

    //////////////////////////////////////////
    // c o n s t r u c t o r                 //
    //////////////////////////////////////////
       /* constructor calls superclass constructor with necessary parameters */
    public VueActionReplyMobilePack() {
        super(null, null, sendMenuKeys, null);
    }

    //////////////////////////////////////////////////
    //    V u e A c t i o n      O v e r r i d e   //
    //////////////////////////////////////////////////

    /* Respond to a user selection (only one menu item) by queuing
       the job that sends the mobile pack. */
    public void choiceAction(int choice) {
        getPerformer().getRootJobGroup().add(new
                                             SendMailJob(this,"Send Mobile Pack"));
    }

    /**
     * Event codes 1 and 4 re-evaluate the enabled state; codes 6 and 16 disable the action.
     */
    public void onFileEvent(VueEvent evt) {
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
        // Enabled only for a package file that is not itself the rendition of a package file.
        if (isInClbModeAndViewLocked()) {
             setEnabled(false);
         } else {
            boolean enabled = true;
            if (enabled)  {
               // docID is dereferenced without a null check, unlike in VueActionSyncMobilePack.
               DocID docID = getPerformer().getDocID();
                // Only turn on if it is a package file
                enabled = docID.isPackageFile();
                // If it is a rendition of a package file, disable
                if (enabled && docID.getParent() != null) {
                    enabled = !(docID.getParent().isPackageFile() 
                                && UrlParsing.isPackageFileRendition(docID.getOriginalUrl()));
                } 
            }
            setEnabled(enabled);
        }
    }
    
   }
