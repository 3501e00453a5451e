package com.melsanor.vuebean;

import com.melsanor.core.Cancelable;
import com.melsanor.core.TaskResults;
import com.melsanor.job.TaskProgressListener;

/**
 * Cancels the controller's current task on any results update once the Cancelable reports
 * canceled; a null Cancelable never cancels.
 */
class CancelTaskListener implements TaskProgressListener
{
   private final VueBeanController controller;
   private final Cancelable cancelable;

   CancelTaskListener(VueBeanController controller, Cancelable cancelable)
   {
      this.controller = controller;
      this.cancelable = cancelable;
   }

   /** callback for task results; cancels the current task once canceled
    * @param results TaskResults encapsulating task results
    * @return always null
    */
   public Object onResultsUpdate(TaskResults results)
   {
      if((cancelable != null) && cancelable.isCanceled())
      {
         controller.cancelCurrentTask();
      }

      return null;
   }
}
