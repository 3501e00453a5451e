package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintProperties;
import com.melsanor.job.Job;

/**
 * Class used to run the "Show Print Dialog" function as a background process.
 */
class ShowPrintDialogJob extends Job
{
   private final PrintDialog dialog;

   /**
    * Constructs a new job to display the print dialog.
    *
    * @param dialog owning PrintDialog
    * @param name job name
    */
   ShowPrintDialogJob(
      PrintDialog dialog,
      String name)
   {
      super(name);
      this.dialog = dialog;
   }

   /**
    * Creates the print renderer, which displays the print dialog, and if
    * print properties are returned, passes them to the dialog.
    */
   public void doWork()
   {
      // Printing is begun before the renderer is created.
      dialog.applyPageUpdates();

      PrintProperties retProperties = null;
      try
      {
         retProperties = dialog.createPageView(dialog.printProperties)
            .printWithDialog(dialog.printProperties);
         // When no properties come back, the dialog keeps the properties it already had.
         if (retProperties != null)
         {
            dialog.setPrintProperties(retProperties);
         }
      }
      catch (InstantiationException ie)
      {
         // If the printer cannot be instantiated the job ends quietly. The finally block still
         // runs.
         return;
      }
      finally
      {
         // Runs on every path, so the dialog is re-enabled and brought to the front even after a
         // failure.
         dialog.setEnabled(true);
         dialog.toFront();
      }
   }
}
