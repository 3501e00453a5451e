/*
 * Runnable that has the result table of the loader's dialog update and then refresh, printing any
 * exception instead of letting it leave run.
 */
package com.melsanor.dialogs;

/**
 * Update task.
 */
class UpdateTask
   implements Runnable
{
   /** Associated loader thread. */
   private final ChildLoaderThread loader;

   /**
    * Constructor.
    * 
    * @param loader associated loader thread
    */
   UpdateTask(ChildLoaderThread loader)
   {
      this.loader = loader;
   }

   /** {@inheritDoc} */
   public void run()
   {
      try
      {
         PropertyTreePanel.getResultTable(ChildLoaderThread.getDialog(loader)).update();
         PropertyTreePanel.getResultTable(ChildLoaderThread.getDialog(loader)).refresh(
            true);
      }
      catch(Exception e)
      {
         // If update throws, refresh is skipped and only the stack trace is printed.
         e.printStackTrace();
      }
   }
}
