package com.melsanor.dialogs;

import com.melsanor.gui.event.CListSelectionListener;

import java.util.EventObject;

/**
 * Listener that listens for changes in a selection.
 */
class ListSelectionHandler
   implements CListSelectionListener
{
   /** Associated PageTreeDialog. */
   private final PageTreeDialog dialog;

   /**
    * Constructor.
    * 
    * @param dialog associated PageTreeDialog
    */
   ListSelectionHandler(PageTreeDialog dialog)
   {
      this.dialog = dialog;
   }

   /** {@inheritDoc} */
   public void valueChanged(EventObject e)
   {
      // The dialog handles the change itself; the event is not passed on.
      PageTreeDialog.handleTreeSelection(dialog);
   }
}
