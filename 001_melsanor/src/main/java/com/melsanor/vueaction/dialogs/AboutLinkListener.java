package com.melsanor.vueaction.dialogs;

import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

/**
 * The listener for events on the web link of the about dialog.
 */
class AboutLinkListener extends MouseAdapter
{
   /**
    * Both cursors are created once and reused for every enter and exit.
    */
   private final Cursor defaultCursor = new Cursor( Cursor.DEFAULT_CURSOR );
   private final Cursor handCursor = new Cursor( Cursor.HAND_CURSOR );
   

   private final AboutDialog owner;
   
   
   /**
    * Constructs the listener for an AboutDialog.
    *
    * @param owner owning AboutDialog
    */
   AboutLinkListener(final AboutDialog owner)
   {
      super();
      this.owner = owner;
   }

   /**
    * Change the cursor type.
    *
    * @param e mouse event
    */
   public void mouseEntered(
      final MouseEvent e)
   {
      ((Component) e.getSource()).setCursor(handCursor);
   }

   /**
    * Change back the cursor.
    *
    * @param e mouse event
    */
   public void mouseExited(
      final MouseEvent e)
   {
      ((Component) e.getSource()).setCursor(defaultCursor);
   }

   /**
    * Opens the web link in the browser.
    *
    * @param e the mouse event
    */
   public void mouseClicked(
      final MouseEvent e)
   {
      try
      {
            // Inside a browser the applet context opens the page. Outside one, only Windows is
            // handled, through the rundll32 URL handler; on other systems a click does nothing.
            if ( JavaVendor.isBrowser() )
            {
               URL url = new URL("http://www.product-site.example/viewer");
               owner.getFrame().getApplet().getAppletContext().showDocument(url, "__blank");
            }
            else
            {
               if ( JavaVendor.isWindows() ) {
                  Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler \"http://www.product-site.example/viewer\"");
               }
            }
      }
      catch (Exception exc)
      {
         // Any failure is reported here instead of escaping the mouse event handler.
         Messages.error("Cannot open web address", exc);
      }
   }
   
}
