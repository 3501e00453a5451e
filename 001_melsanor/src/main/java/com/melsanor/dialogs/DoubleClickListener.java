package com.melsanor.dialogs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Perform action on a double click of an item.
 */
class DoubleClickListener
   extends MouseAdapter
{
   /** Associated dialog. */
   private final ListDialog dialog;

   /**
    * Constructor.
    * 
    * @param dialog associated dialog
    */
   DoubleClickListener(ListDialog dialog)
   {
      super();
      this.dialog = dialog;
   }

   /** {@inheritDoc} */
   public void mouseClicked(MouseEvent e)
   {
      // double click
      if(dialog.isDoubleClickEnabled() && (e.getClickCount() == 2))
      {
         // Consuming the event keeps other mouse listeners from handling the same double click.
         e.consume();
         dialog.buttonAction(dialog.getDefaultButtonIndex());
      }
   }
}
