package com.melsanor.dialogs;

import com.melsanor.util.Messages;
import com.melsanor.vueframe.VueFrame;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Utility that manages a progress dialog in an asynchronous manner.
 * <p>
 * The dialog is shown by a background job after a delay (default of 500
 * milliseconds).
 * </p>
 */
public class ProgressController
   extends WindowAdapter
{
   /** Initial state. */
   private static final int STATE_INITIAL = 0;

   /** Showing state. */
   private static final int STATE_SHOWING = 1;

   /** Shown state. */
   private static final int STATE_OPENED = 2;

   /** Finished state. */
   private static final int STATE_DONE = 3;

   /** Associated VueFrame. */
   private VueFrame frame;

   /** Title text. */
   private String title;

   /** Dialog to be managed. */
   private ProgressDialog dialog;

   /** Lock for thread synchronization. */
   private final Object lock = new Object();

   /** Controller state. */
   private int state = STATE_INITIAL;

   /** The start of the range of progress values. */
   private int minimum = 0;

   /** The end of the range of progress values. */
   private int maximum = Integer.MAX_VALUE;

   /** Time (in milliseconds) to wait before showing the dialog. */
   private int showDelay = 500;

   /**
    * Constructs a controller instance.
    * 
    * @param frame associated VueFrame
    * @param title text to be displayed in dialog
    */
   public ProgressController(VueFrame frame, String title)
   {
      this.frame = frame;
      this.title = title;
      // The controller listens to its own dialog so that windowOpened can move the state to
      // OPENED.
      dialog = new ProgressDialog(this, frame, title);
      dialog.addWindowListener(this);
   }

   /**
    * Sets the limits of progress as integers.
    * 
    * @param minimum start value of progress
    * @param maximum end value of progress
    */
   public void setRange(int minimum, int maximum)
   {
      this.minimum = minimum;
      this.maximum = maximum;
      dialog.setProgressRange(minimum, maximum);
   }

   /**
    * Sets the time to wait before showing the dialog.
    * 
    * @param ms wait time in milliseconds
    */
   public void setShowDelay(int ms)
   {
      this.showDelay = ms;
   }

   /**
    * Spawns a job to display the progress dialog after the specified delay.
    */
   public void scheduleShow()
   {
      frame.getActiveBean().getRootJobGroup().add(
         new ProgressDialogJob(this, "Show Progress Dialog"));
   }

   /**
    * Updates the progress.
    * 
    * @param value latest value of progress
    */
   public void updateProgress(final int value)
   {
      synchronized(lock)
      {
         // Once finished, further updates are dropped, so a late worker update cannot change a
         // closed dialog.
         if(!isDone())
         {
            dialog.setProgress(value);
         }
      }
   }

   /** {@inheritDoc} */
   public void windowOpened(WindowEvent event)
   {
      synchronized(lock)
      {
         state = STATE_OPENED;
         // Wakes finish, which may be waiting while the dialog is still being shown.
         lock.notify();
      }
   }

   /** Marks this task as finished and removes the progress dialog. */
   public void finish()
   {
      synchronized(lock)
      {
         if(isDone())
         {
            return;
         }
         try
         {
            // While a show is in progress, finish waits for windowOpened; closing the dialog
            // before it opens could leave it on screen.
            while(state == STATE_SHOWING)
            {
               lock.wait();
            }
         }
         catch(InterruptedException e)
         {
            // On interrupt the wait ends and the state is checked as it stands.
            Messages.debugMsg("Waiting for showing progress dialog is interrupted");
         }
         if(state == STATE_OPENED)
         {
            // The state is not marked done on this path; that is left to the code that handles the
            // dialog closing.
            dialog.close();
         }
         else
         {
            // The dialog never opened, so marking done is enough and stops a pending show.
            markDone();
         }
      }
   }

   /** Marks this task as finished. */
   private void markDone()
   {
      synchronized(lock)
      {
         state = STATE_DONE;
      }
   }

   /**
    * Checks if this task is marked as finished.
    * 
    * @return true if the task is finished, false otherwise
    */
   private boolean isDone()
   {
      synchronized(lock)
      {
         return (state == STATE_DONE);
      }
   }

   /**
    * Checks if this task was finished before its progress reached the
    * maximum.
    * 
    * @return true if the task ended early, false otherwise
    */
   public boolean isCancelled()
   {
      synchronized(lock)
      {
         // With the default maximum of Integer.MAX_VALUE, any finish before that value counts as
         // cancelled.
         return (isDone() && (dialog.getProgress() < maximum));
      }
   }

   /**
    * Checks if this task is complete.
    * 
    * @return true if the task is complete, false otherwise
    */
   public boolean isComplete()
   {
      synchronized(lock)
      {
         // Complete depends only on progress reaching maximum, not on finish having been called.
         return (dialog.getProgress() >= maximum);
      }
   }

   /**
    * Returns the lock of a controller.
    * 
    * @param controller the controller
    * @return lock object
    */
   static Object getLock(ProgressController controller)
   {
      return controller.lock;
   }

   /**
    * Returns the show delay of a controller.
    * 
    * @param controller the controller
    * @return delay in milliseconds
    */
   static int getShowDelay(ProgressController controller)
   {
      return controller.showDelay;
   }

   /**
    * Returns the state of a controller.
    * 
    * @param controller the controller
    * @return current state
    */
   static int getState(ProgressController controller)
   {
      return controller.state;
   }

   /**
    * Sets the state of a controller.
    * 
    * @param controller the controller
    * @param state new state
    * @return the new state
    */
   static int setState(ProgressController controller, int state)
   {
      // No lock is taken here; callers must hold the lock from getLock.
      controller.state = state;
      return state;
   }

   /**
    * Returns the dialog of a controller.
    * 
    * @param controller the controller
    * @return managed dialog
    */
   static ProgressDialog getDialog(ProgressController controller)
   {
      return controller.dialog;
   }

   /**
    * Marks the task of a controller as finished.
    * 
    * @param controller the controller
    */
   static void markFinished(ProgressController controller)
   {
      controller.markDone();
   }
}
