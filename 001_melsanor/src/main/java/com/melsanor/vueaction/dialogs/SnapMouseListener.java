package com.melsanor.vueaction.dialogs;

import com.melsanor.util.Util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Class that listens for mouse activity.
 */
class SnapMouseListener extends MouseAdapter
{
   private final MinDistancePanel owner;

   /**
    * Constructs the listener for a MinDistancePanel.
    *
    * @param owner owning MinDistancePanel
    */
   SnapMouseListener(
      final MinDistancePanel owner)
   {
      super();
      this.owner = owner;
   }

   /**
    * Process mouse click event.
    *
    * @param e mouse event
    */
   public void mouseClicked(final MouseEvent e)
   {
      // OTHER HANDLERS should consume events they handle.
      if (e.isConsumed())
      {
         // Skips clicks another listener has already handled, so one click cannot trigger two
         // actions.
         return;
      }
      if (Util.isLeftButtonPressed(e))
      {
         owner.snapToEntity(e);
        // Consumed so that later listeners skip this click.
        e.consume();
      }
   }
}
