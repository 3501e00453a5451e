package com.melsanor.vuebean;

import com.melsanor.core.DocID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.util.FileLoader;
import com.melsanor.util.Messages;
import com.melsanor.vueconnection.RemoteInputStream;
import com.melsanor.vueconnection.ServerInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.zip.GZIPInputStream;

class FileStreamLoader implements FileLoader
{
   private final VueBeanController controller;

   FileStreamLoader(VueBeanController controller)
   {
      this.controller = controller;
   }

/** open the file locally if it exists, otherwise download it from the server
  * @param id DocID of requested file
  * @return InputStream that contains file's bytes, or null
  */
   public InputStream getInputStream(DocID id)
   {
      InputStream file = null;
      String fileName = id.getRemoteName();
      boolean localFileFound = false;

      try
      {
         if(fileName.toLowerCase().startsWith("upload://"))
         {
            String myipaddress;

            try
            {
               myipaddress = InetAddress.getLocalHost().getHostAddress() + "/";
            }
            catch(Exception e)
            {
               // If the local address can't be read, the second test matches exactly when the
               // first did, so only the prefix is removed.
               myipaddress = "";
            }

            if(fileName.toLowerCase().startsWith(("upload://" + myipaddress.toLowerCase())))
            {
               fileName = fileName.substring(("upload://".length() + myipaddress.length()));
            }
            else
            {
               fileName = fileName.substring("upload://".length());
            }

            // This changes the caller's DocID, so later users of the id see the stripped path.
            id.setOriginalUrl(fileName);
         }

         File actualFile = new File(fileName);

         // A path that doesn't exist locally falls through to the server download below.
         if(actualFile.exists())
         {
            localFileFound = true;
            file = new java.io.BufferedInputStream(new FileInputStream(actualFile));
         }
      }
      catch(IOException e1)
      {
         Messages.error("Failed to load as a local file " + fileName, e1);
      }

      if(!localFileFound)
      {
         RemoteInputStream remoteStream = null;

         try
         {
            // The session call can return null without throwing, which is checked below.
            remoteStream = controller.getServerControl().sessionFileDownload(id);
         }
         catch(VueRemoteException e2)
         {
            Messages.error("Failed to download file " + id, e2);
         }

         if(remoteStream != null)
         {
            try
            {
               // Both layers use 128 KiB buffers. The GZIPInputStream constructor reads the gzip
               // header at once, so a stream that is not gzip fails here, is logged, and leaves
               // the result null.
               InputStream bufferedStream = new java.io.BufferedInputStream(new ServerInputStream(remoteStream), 131072);
               file = new GZIPInputStream(bufferedStream, 131072);
            }
            catch(IOException e3)
            {
               Messages.error("Failed to download file " + id, e3);
            }
         }
      }

      return file;
   }
}
