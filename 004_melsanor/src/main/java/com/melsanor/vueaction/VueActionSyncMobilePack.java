/*
 * Synchronizes the open package file. Choosing it queues a job that saves modified markups when a
 * markup bean exists and stops if that save returns false. It then shows MobilePackSyncDialog, and
 * only if the dialog is confirmed and returns non-null options does it call the controller's
 * syncMobilePack inside the job. The boolean result is handed to GUIFactory's utilities through
 * invokeLater, and a success or error message is shown from there. The action is enabled only for
 * a non-offline package file when the collaboration view is not locked and the product allows
 * mobile pack sync.
 */
package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.core.MobilePackSyncOptions;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.dialogs.MobilePackSyncDialog;
import com.melsanor.vuebean.event.VueEvent;

import javax.swing.JOptionPane;

public class VueActionSyncMobilePack extends VueActionMultiMenu {

    private static final String[] syncKeys = { "SYNC_PACKAGEFILE_" };

    public VueActionSyncMobilePack() {
        super(null, null, syncKeys, null);
        setItemView((byte) 0, 1);
        setCollaborationEventListener(true);
        setMarkupListener(true);
    }

    @Override
    public void choiceAction(int choice) {
        getPerformer().getRootJobGroup().add(
                 new Job("Synchronize Mobile Pack") {
                     @Override
                     public void doWork() {
                         if ((VueActionSyncMobilePack.this.getPerformer().getMarkupBean() != null)
                             && !VueActionSyncMobilePack.this.getFrame().getVueController().saveModifiedMarkups())
                             return; // cancel action if user cancels save
                         MobilePackSyncDialog dialog = new MobilePackSyncDialog(VueActionSyncMobilePack.this.getFrame());
                         dialog.show();
                         // A cancelled dialog or null options ends the job without syncing or
                         // showing a message.
                         if (dialog.getResult()) {
                             MobilePackSyncOptions options = dialog.getSyncOptions();
                             if (options != null) {
                                 // The sync runs inside the job, and its result is kept in a final
                                 // local so the Runnable below can read it.
                                 final boolean syncMobilePack = VueActionSyncMobilePack.this.getPerformer().getController().syncMobilePack(options);
                                 
                                 // The message dialog is posted through invokeLater instead of
                                 // being shown directly from the job's doWork.
                                 GUIFactory.createUtilities().invokeLater(new Runnable() {
                                	 
                                     public void run() {
                                    	 final boolean success = syncMobilePack;
                                    	 String title = Resources.loadFrameString("JVUE_SHORTNAME");

                                         if(success) {
                                        	 VueActionSyncMobilePack.this.showMessageDialog(Resources.loadDialogString("MSG_SYNCH_SUCCEEDED"),
                                        			                 title, JOptionPane.INFORMATION_MESSAGE);
                                         }
                                         else {
                                        	 VueActionSyncMobilePack.this.showMessageDialog(Resources.loadDialogString("ERROR_SYNCH_FAILED"),
                                        			                 title, JOptionPane.ERROR_MESSAGE);
                                         }
                                     }
                                 });

                             }
                         }
                     }
                 });
    }

    @Override
    public void onMarkupEvent(VueEvent evt) {
        // Events 12000 and 12001 trigger a recheck of the enabled state; all other events are
        // ignored.
        switch (evt.getEvent()) {
            case 12000:
            case 12001:
                setEnabledByCurrentState();
                break;
        }
    }

    @Override
    protected void setEnabledByCurrentState() {
        if (isInClbModeAndViewLocked())
            setEnabled(false);
        else {
            DocID docID = getPerformer().getDocID();
            // A null DocID, a non-package file or an offline file disables the action before the
            // product setting is consulted.
            if (docID == null || !docID.isPackageFile() || docID.isOfflineFile())
                setEnabled(false);
            else
                setEnabled(getProduct().isMobilePackSyncAllowed());
        }
    }
}
