package com.melsanor.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Listener that closes dialog when ESCAPE key is released.
 */
class EscapeCloseListener
   extends KeyAdapter
{
   /** Associated dialog. */
   private final VuePlainDialog dialog;

   /**
    * Constructor.
    * 
    * @param dialog associated dialog
    */
   EscapeCloseListener(VuePlainDialog dialog)
   {
      super();
      this.dialog = dialog;
   }

   /** {@inheritDoc} */
   public void keyReleased(KeyEvent e)
   {
      // Only the release of Escape closes the dialog; other keys are ignored.
      if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
      {
         dialog.close();
      }
   }
}
