package com.melsanor.vueaction.dialogs;

import com.melsanor.util.Util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Class that handles mouse clicks for a MeasureDialog3.
 */
class DialogHitHandler extends MouseAdapter
{
   private final MeasureDialog3 owner;

   /**
    * Constructs the handler for a MeasureDialog3.
    *
    * @param owner owning MeasureDialog3
    */
   DialogHitHandler(final MeasureDialog3 owner)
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
         owner.handleMouseSnap(e);
         // Consumed so that later listeners skip this click.
         e.consume();
      }

   }

}
