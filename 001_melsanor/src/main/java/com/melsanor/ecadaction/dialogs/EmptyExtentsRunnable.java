package com.melsanor.ecadaction.dialogs;

/**
 * Runs when none of the violation's entities has usable extents: the view is not zoomed, so it
 * is only repainted to show the new selection and highlight.
 */
class EmptyExtentsRunnable implements Runnable
{
   private final VerifyDesignDialog dialog;

   EmptyExtentsRunnable(VerifyDesignDialog dialog)
   {
      this.dialog = dialog;
   }

   public void run()
   {
      // With no usable extents there is nothing to zoom to, so the view is only repainted.
      VerifyDesignDialog.getVueBean(dialog).repaint();
   }
}
