package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.DRCRequest;
import com.melsanor.job.Job;

/**
 * Background job that runs the design rule check; the violations come back to the listener in
 * batches (onResultsUpdate), ending with null.
 */
class ViolationSearchJob extends Job
{
   private final VerifyDesignDialog dialog;
   private final DRCRequest request;
   private final VerifyDesignDialog listener;

   ViolationSearchJob(VerifyDesignDialog dialog, String name, DRCRequest request, VerifyDesignDialog listener)
   {
      super(name);
      this.dialog = dialog;
      this.request = request;
      this.listener = listener;
   }

   public void doWork()
   {
      // The listener gets the violations in batches, then a null batch once the check is over.
      VerifyDesignDialog.getController2DOf(dialog).getDesignRuleViolations(request, listener);
   }
}
