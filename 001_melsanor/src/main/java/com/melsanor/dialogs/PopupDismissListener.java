package com.melsanor.dialogs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listener that dismisses popup.
 */
class PopupDismissListener
   extends MouseAdapter
{
   /** Associated ColorChooser. */
   private final ColorChooser popup;

   /**
    * Constructor.
    * 
    * @param popup popup to be dismissed
    */
   PopupDismissListener(ColorChooser popup)
   {
      super();
      this.popup = popup;
   }

   /** {@inheritDoc} */
   public void mouseClicked(MouseEvent e)
   {
      // Any click on a watched container hides the chooser, including clicks that land outside the
      // popup.
      popup.hide();
   }
}
