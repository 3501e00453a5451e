package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.vuebean.event.VueEvent;

public class VueActionSyncMobilePack extends VueActionMultiMenu {

    /* Menu key passed to the super constructor. */
    private static final String syncMenuKeys[] = {"SYNC_PACKAGEFILE_"};

    //////////////////////////////////////////
    // c o n s t r u c t o r                 //
    //////////////////////////////////////////
       /* constructor calls superclass constructor with necessary parameters */
    public VueActionSyncMobilePack() {
        super(null, null, syncMenuKeys, null);
       this.setItemView((byte)0,1);
       this.setCollaborationEventListener(true);
    }

    //////////////////////////////////////////////////
    //    V u e A c t i o n      O v e r r i d e   //
    //////////////////////////////////////////////////

    /* Respond to a user selection (only one menu item) by queuing
       the job that synchronizes the mobile pack. */
    public void choiceAction(int choice) {
        getPerformer().getRootJobGroup().add(new
                                             SyncMobilePackJob(this,"Synchronize Mobile Pack"));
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
            boolean enabled = false;
     
            DocID docID = getPerformer().getDocID();
            if (docID != null && docID.isPackageFile()) {   
                // A package file alone is not enough; the product must also support package file
                // creation.
                enabled = getProduct().isPackageFileCreationSupported();
            }
        
            setEnabled(enabled);
        }
    }
}
