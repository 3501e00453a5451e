/*
 * Fans each mouse and motion event out to the tool listener slots 0 through 8 of a
 * VueMouseToolManager, in index order, skipping empty slots. It remembers whether any tool
 * consumed the press or the release and, if so, marks the following click consumed before the
 * tools see it. Clicks with no recorded press are dropped. Instances come only from the
 * package-level constructor, which delegates to the private one.
 */
package com.melsanor.vuebean;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

class MouseToolDispatcher implements MouseListener, MouseMotionListener
{
   private final VueMouseToolManager manager;
   /**
    * Set by every press and cleared by the click that follows; only whether it is null is ever
    * checked.
    */
   private MouseEvent pressedEvent;
   /**
    * Reset on every press from that press's consumed flag, then OR'ed with the release's flag.
    */
   private boolean pressConsumed;

   private MouseToolDispatcher(VueMouseToolManager manager)
   {
      this.manager = manager;
      pressedEvent = null;
      pressConsumed = false;
   }

   public void mousePressed(MouseEvent mouseEvent)
   {
      pressedEvent = mouseEvent;

      for(int index = 0; index < 9; index++)
      {
         MouseListener listener = VueMouseToolManager.peekListenerOf(manager, index);

         if(listener != null)
         {
            listener.mousePressed(mouseEvent);
         }
      }

      // Read after every slot has run, so a consume by any tool counts.
      pressConsumed = mouseEvent.isConsumed();
   }

   public void mouseReleased(MouseEvent mouseEvent)
   {
      for(int index = 0; index < 9; index++)
      {
         MouseListener listener = VueMouseToolManager.peekListenerOf(manager, index);

         if(listener != null)
         {
            listener.mouseReleased(mouseEvent);
         }
      }

      // OR keeps an earlier consumption: a consumed press with an unconsumed release still leaves
      // this true.
      pressConsumed |= mouseEvent.isConsumed();
   }

   public void mouseClicked(MouseEvent mouseEvent)
   {
      if(pressedEvent == null)  //click without press ?
      {
         return;
      }

      // Cleared before dispatch, so a second click with no new press in between is ignored.
      pressedEvent = null;

      if(pressConsumed)
      {
         // Consumed before dispatch, so every tool sees the click already marked when the press or
         // release was taken.
         mouseEvent.consume();
      }

      for(int index = 0; index < 9; index++)
      {
         MouseListener listener = VueMouseToolManager.peekListenerOf(manager, index);

         if(listener != null)
         {
            listener.mouseClicked(mouseEvent);
         }
      }
   }

   public void mouseEntered(MouseEvent mouseEvent)
   {
      for(int index = 0; index < 9; index++)
      {
         MouseListener listener = VueMouseToolManager.peekListenerOf(manager, index);

         if(listener != null)
         {
            listener.mouseEntered(mouseEvent);
         }
      }
   }

   public void mouseExited(MouseEvent mouseEvent)
   {
      for(int index = 0; index < 9; index++)
      {
         MouseListener listener = VueMouseToolManager.peekListenerOf(manager, index);

         if(listener != null)
         {
            listener.mouseExited(mouseEvent);
         }
      }
   }

   public void mouseMoved(MouseEvent mouseEvent)
   {
      for(int index = 0; index < 9; index++)
      {
         MouseMotionListener motionListener = VueMouseToolManager.peekMotionListenerOf(manager, index);

         if(motionListener != null)
         {
            motionListener.mouseMoved(mouseEvent);
         }
      }
   }

   public void mouseDragged(MouseEvent mouseEvent)
   {
      for(int index = 0; index < 9; index++)
      {
         MouseMotionListener motionListener = VueMouseToolManager.peekMotionListenerOf(manager, index);

         if(motionListener != null)
         {
            motionListener.mouseDragged(mouseEvent);
         }
      }
   }

   /**
    * Delegates to the private constructor, which starts with no recorded press and nothing
    * consumed.
    */
   MouseToolDispatcher(VueMouseToolManager manager, Placeholder placeholder)
   {
      this(manager);
   }
}

// end of file.
