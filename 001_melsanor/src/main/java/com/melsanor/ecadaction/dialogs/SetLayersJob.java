package com.melsanor.ecadaction.dialogs;

import com.melsanor.job.Job;

/**
 * Background job that brings the bean's layer states in line with the layers dialog after Apply.
 */
class SetLayersJob extends Job
{
   private final EcadLayersDialog dialog;

   SetLayersJob(EcadLayersDialog dialog, String name)
   {
      super(name);
      this.dialog = dialog;
   }

   public void doWork()
   {
      // The layer states are read from the dialog when the job runs, not when it is created.
      EcadLayersDialog.syncLayers(dialog);
   }
}
