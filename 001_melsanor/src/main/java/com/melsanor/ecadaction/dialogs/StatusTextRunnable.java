package com.melsanor.ecadaction.dialogs;

/**
 * Shows a status or description text in the verify design dialog, from the UI event queue.
 */
class StatusTextRunnable implements Runnable
{
   private final VerifyDesignDialog dialog;
   private final String text;

   StatusTextRunnable(VerifyDesignDialog dialog, String text)
   {
      this.dialog = dialog;
      this.text = text;
   }

   public void run()
   {
      // The whole text is replaced, so the earlier message is gone.
      VerifyDesignDialog.getDescriptionArea(dialog).setText(text);
   }
}
