package com.melsanor.vueaction.dialogs;

import com.melsanor.job.Job;

/**
 * Class used to run the "Initialize Markup" background process.
 */
class InitMarkupJob extends Job
{
   private final PackNGoSyncDialog dialog;

   /**
    * Constructs a new InitMarkupJob using the passed in parameters.
    *
    * @param dialog owning PackNGoSyncDialog
    * @param name job name
    */
   InitMarkupJob(
    PackNGoSyncDialog dialog,
           String name)
   {
      super(name);
      this.dialog = dialog;
   }

   /**
    * Prepare markup objects for displaying in dialog.
    */
   public void doWork()
   {
      // The markup table is initialised before the property rows are built.
      PackNGoSyncDialog.callInitMarkupTable(dialog);     
      SyncPropertyRow[] sRows = PackNGoSyncDialog.callBuildPropertyRows(dialog);

      // Null rows mean synchronisation is impossible. The dialog closes before any property table
      // is set up.
      if (sRows == null) {
    	  dialog.showMessage("ERROR_CANNOT_SYNCH");
    	  dialog.close();
    	  return;
      }
      
      PackNGoSyncDialog.callInitPropertyTable(dialog, sRows);
      
      // Nothing to commit when both tables are empty
      if(PackNGoSyncDialog.getMarkupModel(dialog).getRowCount()== 0 && PackNGoSyncDialog.getPropertyModel(dialog).getRowCount() == 0) {
          dialog.showMessage("ERROR_NO_MARKUP_ATTR_TOCOMMIT");       
	      dialog.close();
          return;
      }
      PackNGoSyncDialog.getMarkupTable(dialog).updateLayout();
      PackNGoSyncDialog.getPropertyTable(dialog).updateLayout();
               
      // Button 0 is enabled only after both tables hold something to commit. Every early return
      // leaves it as it was.
      PackNGoSyncDialog.getButtons(dialog)[0].setEnabled(true);
   }
}
