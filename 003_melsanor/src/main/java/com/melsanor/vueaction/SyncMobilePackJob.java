/*
 * Runs as a background job that synchronizes a mobile pack. It first saves any modified markups
 * when a markup bean exists, and stops if that save fails. It then shows the sync options dialog
 * and passes the chosen options to the controller's syncMobilePack. The success or failure message
 * is shown later through the GUI utilities' invokeLater.
 */
package com.melsanor.vueaction;

import com.melsanor.core.MobilePackSyncOptions;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.dialogs.MobilePackSyncDialog;

class SyncMobilePackJob extends Job
{
    final VueActionSyncMobilePack  pack;

    SyncMobilePackJob(VueActionSyncMobilePack pack, String s)
    {
        super(s);
        this.pack = pack;
    }

    @Override
    public void doWork()
    {
        // With no markup bean the save step is skipped; otherwise a false result from
        // saveModifiedMarkups ends the job before any dialog opens.
        if (pack.getPerformer().getMarkupBean() != null
                && !pack.getFrame().getVueController().saveModifiedMarkups())
            return;
        MobilePackSyncDialog dialog = new MobilePackSyncDialog(pack.getFrame());
        dialog.show();
        // Nothing is synced unless getResult is true, and a null options object also ends the job
        // without a message.
        if (dialog.getResult())
        {
            MobilePackSyncOptions opts = dialog.getSyncOptions();
            if (opts != null)
            {
                final boolean syncMobilePack = pack.getPerformer()
                        .getController().syncMobilePack(opts);
                GUIFactory.createUtilities().invokeLater(new Runnable()
                {
                    // The sync result and the enclosing job are copied into final fields by the
                    // instance initializer below, so run can read them when it executes later.
                    final boolean syncSucceeded;
                    final SyncMobilePackJob  outerPack; 
                    
                    
                    {
                        outerPack = SyncMobilePackJob.this;
                        syncSucceeded = syncMobilePack;
                    }

                    @Override
                    public void run()
                    {
                        String title = Resources.loadFrameString("JVUE_SHORTNAME"); //$NON-NLS-1$
                        // The success message is shown with 1 as the last showMessageDialog
                        // argument and the failure message with 0.
                        if (syncSucceeded)
                            outerPack.pack.showMessageDialog(
                                Resources.loadDialogString("MSG_SYNCH_SUCCEEDED"), title, 1); //$NON-NLS-1$
                        else
                            outerPack.pack.showMessageDialog(
                                Resources.loadDialogString("ERROR_SYNCH_FAILED"), title, 0); //$NON-NLS-1$
                    }
                });
            }
        }
    }
}
