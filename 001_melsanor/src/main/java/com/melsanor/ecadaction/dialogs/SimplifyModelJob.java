package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.job.Job;

/**
 * Background job that simplifies the 2D model once the verify design dialog closes.
 */
class SimplifyModelJob extends Job
{
   private final VerifyDesignDialog dialog;

   SimplifyModelJob(VerifyDesignDialog dialog, String name)
   {
      super(name);
      this.dialog = dialog;
   }

   public void doWork()
   {
      // Same release data as the other simplify model jobs.
      PAN_CtlReleaseData releaseData = new PAN_CtlReleaseData(2, 2, null);
      // The 2D controller is taken from the dialog when the job runs, after the dialog has closed.
      VerifyDesignDialog.getController2DOf(dialog).simplifyModel(releaseData);
   }
}
