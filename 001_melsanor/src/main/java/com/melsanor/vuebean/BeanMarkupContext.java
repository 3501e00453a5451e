/*
 * Adapts a VueBean to the MarkupBeanContext interface, so markup code can read the current user
 * name, read and write the controller's properties, ask whether the document may be written, and
 * fetch resource bytes from the server. Property calls pass straight to bean.getController(), and
 * getBytes downloads through the bean's server control.
 */
package com.melsanor.vuebean;

import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.core.VueRemoteException;
import com.melsanor.markupbean.MarkupBeanContext;
import com.melsanor.util.Messages;

class BeanMarkupContext implements MarkupBeanContext
{
   private final VueBean bean;
   /**
    * Fixed at construction and returned as is by isValid.
    */
   private final boolean saveAllowed;

   BeanMarkupContext(VueBean bean, boolean saveAllowed)
   {
      this.bean = bean;
      this.saveAllowed = saveAllowed;
   }

   public boolean isValid() { return saveAllowed; }

   public Property getProperty(String name)
   {
      // Only "$user" resolves here, to the bean's user name; any other name, null included, yields
      // null, because equals is called on the literal.
      if("$user".equals(name))
      {
         return new Property(name, bean.getUserName());
      }

      return null;
   }

   public Property putProperty(Property p) { return bean.getController().getProperty(p); }

   public Property findProperty(String name) { return bean.getController().getProperty(name); }

   public Property[] getProperties(String[] names)
   {
      return bean.getController().getProperties(names);
   }

   public void setProperties(Property[] p)
   {
      bean.getController().setProperties(p);
   }

   public boolean isModified()
   {
      DocID id = bean.getDocID();

      // For package files the answer comes from whether the controller sees the original URL as a
      // writeable local file; every other document reports true.
      if(id.isPackageFile())
      {
         return bean.getController().isWriteableLocalFile(id.getOriginalUrl());
      }

      return true;
   }

   public byte[] getBytes(String resName)
   {
      try
      {
         Object extra[] = null;

         // Names with no ".wmf" anywhere get a two-element options array asking the server to
         // convert, tagged with the document id; e.g. "sheet.png" is converted, "logo.wmf" is sent
         // with null options. The test is case-sensitive, so "LOGO.WMF" is also converted.
         if(resName.lastIndexOf(".wmf") < 0)
         {
            extra = new Object[2];
            extra[0] = "CONVERT_TO_WMF";
            extra[1] = bean.getDocument().getDocId();
         }

         return bean.getServerControl().sessionDownloadServerFile(resName, extra);
      }
      catch(VueRemoteException ex)
      {
         // A remote failure is logged and returns null, so callers must allow for a missing
         // resource.
         Messages.error("Failed to download " + resName + " resource from server", ex);
         return null;
      }
   }
}

// end of file.
