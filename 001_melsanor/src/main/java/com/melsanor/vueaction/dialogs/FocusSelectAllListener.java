package com.melsanor.vueaction.dialogs;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Selects the whole text of the dialog's text field when it gains focus.
 */
class FocusSelectAllListener extends FocusAdapter
{
   private final IntegerInputDialog dialog;

   /**
    * Constructs the listener for an IntegerInputDialog.
    *
    * @param dialog the IntegerInputDialog
    */
   FocusSelectAllListener( IntegerInputDialog dialog )
   {
      super();
      this.dialog = dialog;
   }

   /**
    * Implement focus listener.
    */
   public void focusGained( FocusEvent e )
   {
      // Selecting the whole text on focus means the next keystroke replaces the old value instead
      // of being inserted into it.
      dialog.textField.setCaretPosition( 0 );
      dialog.textField.selectAll();
   }
}
