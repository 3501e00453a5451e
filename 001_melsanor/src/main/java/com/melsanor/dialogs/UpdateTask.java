package com.melsanor.dialogs;

/**
 * Update task.
 */
class UpdateTask
   implements Runnable
{
   /** Associated loader thread. */
   private final ChildLoaderThread panel;

   /**
    * Constructor.
    * 
    * @param panel associated loader thread
    */
   UpdateTask(ChildLoaderThread panel)
   {
      this.panel = panel;
   }

   /** {@inheritDoc} */
   public void run()
   {
      try
      {
         // Both calls are inside one try, so a failing update also skips the refresh; this is run
         // as a Runnable on whatever thread posts it.
         PropertyTreePanel.getResultTable(ChildLoaderThread.getDialog(panel)).update();
         PropertyTreePanel.getResultTable(ChildLoaderThread.getDialog(panel)).refresh(
            true);
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }
}
