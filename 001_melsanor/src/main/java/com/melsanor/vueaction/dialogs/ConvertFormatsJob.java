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
      // The format array must not be null.
      PAN_Format formats[] = MobilePackDialog.getVueBean(dialog).getConvertFormats();
    
      for (int i = 0; i < formats.length; i++)
      {
         // Names match ignoring case. Later matches overwrite earlier ones, for both the raster
         // and the vector format.
         if (formats[i].getName().equalsIgnoreCase("Tiff"))
         {
            MobilePackDialog.setRasterFormat(dialog, formats[i]);
         }
         if (formats[i].getType() == 4)
         {
            MobilePackDialog.setVectorFormat(dialog, formats[i]);
         }
      }

      // A selected option is moved to no rendition before it is disabled, so a disabled choice is
      // never left selected.
      if (MobilePackDialog.getVectorFormat(dialog) == null)
      {
         if (MobilePackDialog.getPdfRadio(dialog).isSelected())
         {
            MobilePackDialog.getNoRenditionRadio(dialog).setSelected(true);
         }
         MobilePackDialog.getPdfRadio(dialog).setEnabled(false);
      }
      
      // A selected option is moved to no rendition before it is disabled, so a disabled choice is
      // never left selected.
      if (MobilePackDialog.getRasterFormat(dialog) == null)
      {
         if (MobilePackDialog.getTiffRadio(dialog).isSelected())
         {
            MobilePackDialog.getNoRenditionRadio(dialog).setSelected(true);
         }
         MobilePackDialog.getTiffRadio(dialog).setEnabled(false);
      }
      
      boolean canMobile;
    
      // Mobile output needs a file that already comes from a metafile, or a controller that can
      // create one. Otherwise native is forced and both choices are disabled.
      canMobile = MobilePackDialog.getDialogBean(dialog).getFileInfo().isFromMetafile()
         || MobilePackDialog.getFrameBean(dialog).getController().canCreateMetafile();

      if (!canMobile)
      {
         MobilePackDialog.getNativeRadio(dialog).setSelected(true);
         MobilePackDialog.getMetafileRadio(dialog).setEnabled(false);
         MobilePackDialog.getNativeRadio(dialog).setEnabled(false);
      }
   }
}
