package com.melsanor.ecadaction.dialogs;

/**
 * Starts the requested design rule check from the UI event queue, once per request.
 */
class RunDrcRunnable implements Runnable
{
   private final VerifyDesignDialog dialog;

   RunDrcRunnable(VerifyDesignDialog dialog)
   {
      this.dialog = dialog;
   }

   public void run()
   {
      if (VerifyDesignDialog.isSearchRequested(dialog)) {
         // The flag is cleared before the search runs, so further queued runs for the same request
         // do nothing.
         VerifyDesignDialog.setSearchRequested(dialog, false);
         VerifyDesignDialog.runSearch(dialog);
      }
   }
}
