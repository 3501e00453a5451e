package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.job.Job;

/**
 * Class used to run the "Simplify Model" background process.
 */
class SimplifyModelTask extends Job
{
   private final MinDistancePanel dialog;

   /**
    * Constructs a new SimplifyModelTask using the passed in parameters.
    *
    * @param dialog owning MinDistancePanel
    * @param name job name
    */
   SimplifyModelTask(
          final MinDistancePanel dialog,
          final String name)
   {
      super(name);
        this.dialog = dialog;
   }

   /**
    * Simplify selected model.
    */
   public void doWork()
   {
      // Uses the same release data arguments as SimplifyModelJob, but through the dialog's
      // distance controller.
      PAN_CtlReleaseData releaseData = new PAN_CtlReleaseData(2, 2, null); 
      MinDistancePanel.getDistanceController(dialog).simplifyModel(releaseData); 
   }
}
