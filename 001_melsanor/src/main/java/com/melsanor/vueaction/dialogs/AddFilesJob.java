package com.melsanor.vueaction.dialogs;

import com.melsanor.job.Job;

import java.io.File;
import java.util.ArrayList;

/**
 * Class used to add the selected files as a background process.
 */
class AddFilesJob extends Job
{
   private final AddFilesDialog dialog;

   /**
    * Constructs a new AddFilesJob object using the passed in parameter.
    *
    * @param dialog owning AddFilesDialog
    * @param name job name
    */
    AddFilesJob(final AddFilesDialog dialog, String name)
    {
      super(name);
      this.dialog = dialog;
    }

   /**
    * Adds the selected files that exist and reports the missing ones.
    */
   public void doWork()
   {
      // The dialog stays disabled while the files are checked and added.
      dialog.setEnabled(false);
      File[] files = AddFilesDialog.getSelectedFiles(dialog);
      if (files != null)
      {
         ArrayList existingFiles = new ArrayList();
         for (int i=0; i<files.length; i++) {
            // Each missing file gets its own message and is dropped. The remaining files are still
            // added, even when that leaves an empty array.
            if (files[i].exists())             {
               existingFiles.add(files[i]);
            } else {
               dialog.showFormattedMessage("ERROR_FILENOTEXIST", new String[]{files[i].getAbsolutePath()});
            }
         }
         // Passing a typed array makes toArray return a File[], which the cast requires.
         files = (File[])existingFiles.toArray(new File[existingFiles.size()]);
         dialog.addFiles(AddFilesDialog.prepareFiles(dialog, files));
      }
      dialog.setEnabled(true);
   }
}
