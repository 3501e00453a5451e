/*
 * Task progress callback for resource lookups. Each update is reported as a FILEEVENT ONPROGRESS
 * event carrying a whole percentage, and every PAN_RESOURCEINFO among the results is passed
 * through controller.resolveResource with the stored resource name. The resolved entries are
 * returned as an array, or null when there are none.
 */
package com.melsanor.vuebean;

import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.TaskResults;
import com.melsanor.job.TaskProgressListener;
import com.melsanor.vuebean.event.VueEvent;

import java.util.Vector;

class ResourceResultsListener implements TaskProgressListener
{
   private final VueBeanController controller;
   private final String resourceName;

   ResourceResultsListener(VueBeanController controller, String resourceName)
   {
      this.controller = controller;
      this.resourceName = resourceName;
   }

   /** callback for task results
    * @param results TaskResults encapsulating task results
    * @return the resolved resources, or null if there are none
    */
   public Object onResultsUpdate(TaskResults results)
   {
      if(results == null)
      {
         return null;
      }

      // The fraction is scaled to a percentage and truncated, e.g. a progress of 0.456 gives 45.
      Integer progressValue = new Integer((int)(100.0*results.getProgress()));
      controller.sendVueEvent(VueEvent.FILEEVENT, VueEvent.ONPROGRESS, progressValue);

      PAN_RESOURCEINFO res_array[] = null;
      Object results_array[] = results.getResults();
      Vector linkVector = new Vector();

      // A null results array skips the loop, and entries of any other type are ignored.
      for(int index = 0; ((results_array != null) && (index < results_array.length)); index++)
      {
         Object obj = results_array[index];

         if(obj instanceof PAN_RESOURCEINFO)
         {
            linkVector.addElement(controller.resolveResource((PAN_RESOURCEINFO)obj, resourceName));
         }
      }

      // No resolved entries yields null rather than an empty array.
      if(linkVector.size() > 0)
      {
         res_array = new PAN_RESOURCEINFO[linkVector.size()];
         linkVector.copyInto(res_array);
      }

      return res_array;
   }
}

// end of file.
