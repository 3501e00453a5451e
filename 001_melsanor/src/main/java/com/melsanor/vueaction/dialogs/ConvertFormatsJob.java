/*
 * Scans the active bean's convert formats and stores a raster format and a vector format on the
 * owning dialog. It then disables each rendition radio button whose format was not found. If that
 * button was selected, the selection first moves to the no-rendition button. Last, it locks the
 * include choice to native when the file did not come from a metafile and the controller cannot
 * create one.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_Format;
import com.melsanor.job.Job;

/**
 * Class used to run the "Convert Formats" background process.
 */
class ConvertFormatsJob extends Job
{
   private final MobilePackDialog dialog;

   /**
    * Constructs a new ConvertFormatsJob object using the passed in parameter.
    *
    * @param dialog owning MobilePackDialog
    * @param name job name
    */
    ConvertFormatsJob(final MobilePackDialog dialog, String name)
    {
      super(name);
      this.dialog = dialog;
    }

   /**
    * Get the export formats that are available.
    */
   public void doWork()
   {
      PAN_Format formats[] = dialog.getFrame().getActiveBean().getConvertFormats();
    
      // There is no break, so when several formats match, the last match in the array wins for
      // each field, and one format can fill both fields.
      for (int i = 0; i < formats.length; i++)
      {
         if (formats[i].getName().equalsIgnoreCase("Tiff"))
         {
            dialog.rasterFormat = formats[i];
         }
         if (formats[i].getType() == 4)
         {
            dialog.vectorFormat = formats[i];
         }
      }

      // A selected PDF radio is moved to no rendition before being disabled, so the selection
      // never rests on a button the user can't use.
      if (dialog.vectorFormat == null)
      {
         if (dialog.pdfRadio.isSelected())
         {
            dialog.noRenditionRadio.setSelected(true);
         }
         dialog.pdfRadio.setEnabled(false);
      }
      
      if (dialog.rasterFormat == null)
      {
         if (dialog.tiffRadio.isSelected())
         {
            dialog.noRenditionRadio.setSelected(true);
         }
         dialog.tiffRadio.setEnabled(false);
      }
      
      boolean canMobile;
    
      // Mobile output is possible if either test holds: the file already comes from a metafile, or
      // the controller can make one.
      canMobile = dialog.getFrame().getActiveBean().getFileInfo().isFromMetafile()
         || dialog.getFrame().getActiveBean().getController().canCreateMetafile();

      if (!canMobile)
      {
         // Native is selected before both include radios are disabled, so the locked choice is the
         // one that works without a metafile.
         dialog.includeNativeRadio.setSelected(true);
         dialog.includeMetafileRadio.setEnabled(false);
         dialog.includeNativeRadio.setEnabled(false);
      }
   }
}
