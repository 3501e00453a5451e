/*
 * Watches the mouse handler in a background job and keeps the link cursor in step with the mouse.
 * Until the job is cancelled, it reads the handler's last mouse position and checks it only when
 * it differs from the position checked before. It then asks the handler for a link there and shows
 * or clears the hand cursor. It sleeps for the handler's link test delay between checks.
 */
package com.melsanor.vuebean;

import com.melsanor.core.PAN_LINK;
import com.melsanor.job.Job;

import java.awt.Point;

class LinkTestJob extends Job
{
  private final VueMouseHandler controller;

  LinkTestJob(final VueMouseHandler controller, final String name)
  {
    super(name);
    this.controller = controller;
  }

  public void doWork()
  {
    try
    {
      // A null last position makes the first known mouse position count as new.
      Point lastPos = null;
      while (!isCanceled())
      {
        // When the last mouse event arrived consumed, no link is searched and any shown link
        // cursor is cleared.
        if (VueMouseHandler.isConsumed(this.controller))
          VueMouseHandler.clearLinkCursorOf(this.controller);
        else
        {
          if (   (VueMouseHandler.getDragEnd(this.controller) != null)
              && (   (lastPos == null)
                  || !lastPos.equals(VueMouseHandler.getDragEnd(this.controller))
                 )
             )
          {
            final PAN_LINK link = VueMouseHandler.findLinkOf(this.controller
                                                            , VueMouseHandler.getDragEnd(this.controller)
                                                            );
            // No link cursor while zooming; the cursor is not cleared while panning, so the pan
            // cursor stays.
            if (   !VueMouseHandler.isZooming(this.controller)
                && (link != null)
               )
            {
              VueMouseHandler.showLinkCursorOf(this.controller
                                              , VueMouseHandler.getDragEnd(this.controller)
                                              , link
                                              );
            }
            else if (!VueMouseHandler.isPanning(this.controller))
              VueMouseHandler.clearLinkCursorOf(this.controller);

            // A copy, so later changes to the handler's point do not alter the stored snapshot.
            lastPos = new Point(VueMouseHandler.getDragEnd(this.controller));
          }
        }

        // An interrupt during the sleep ends the loop.
        Thread.sleep(VueMouseHandler.getLinkTestDelay());
      }
    }
    catch (final InterruptedException exception)
    {
      // Stop testing
    }
  }
}
