/*
 * Downloads the library named by MailService.getRequiredLibrary() from the server through the
 * controller's session, with no extra options; on a remote failure it logs the error and returns
 * null.
 */
package com.melsanor.vuebean;

import com.melsanor.core.VueRemoteException;
import com.melsanor.util.DataLoader;
import com.melsanor.util.MailService;
import com.melsanor.util.Messages;

class LibraryLoader2 implements DataLoader
{
   private final VueBeanController controller;
   
   LibraryLoader2(VueBeanController controller)
   {
      this.controller = controller;
   }

   public byte[] load()
   {
      try
      {
         return controller.getServerControl().sessionDownloadServerFile(MailService.getRequiredLibrary(), null);
      }
      catch(VueRemoteException ex)
      {
         Messages.error("Failed to download " + MailService.getRequiredLibrary() + " library from server", ex);
         return null;
      }
   }
}

// end of file.
