package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintProperties;
import com.melsanor.core.DocID;
import com.melsanor.job.Job;

/**
 * Class used to run the print job as a background process.
 */
class FilePrintJob extends Job
{
   private final PrintDialog dialog;

   private final PrintProperties printProperties;

   private final DocID[] docIds;

   /**
    * Objects necessary for performing the print job.
    *
    * @param dialog owning PrintDialog
    * @param name job name
    * @param docIds documents to print in batch mode
    * @param printProperties print properties that control the printer output
    */
   FilePrintJob(
      final PrintDialog dialog,
      final String name,
      final DocID[] docIds,
      final PrintProperties printProperties)
   {
      super(name);
      this.dialog = dialog;
      this.docIds = docIds;
      this.printProperties = printProperties;
   }

   /**
    * Does the actual printing of the drawing.
    */
   public void doWork()
   {
      // Checking if batch print mode setting is on
      if ( dialog.isBatchMode() )
      {
         // Batch mode prints the given docIds, queued mode (print preview) opens the preview, and
         // otherwise the current document is printed.
         dialog.getFrame().getController().batchPrint(docIds, printProperties);
      }
      // Checking if queue print mode setting is on: VueActionFilePrint queues a print preview
      else if ( dialog.isQueued() )
      {
         dialog.getFrame().getController().printPreview(printProperties);
         // The queued path returns early, so only the other two paths disable the dialog and its
         // children afterwards.
         return;
      }
      else
      {
         dialog.getFrame().getController().printDocument(printProperties);
      }
      dialog.setEnabledRecursive(dialog, false);
   }
}
