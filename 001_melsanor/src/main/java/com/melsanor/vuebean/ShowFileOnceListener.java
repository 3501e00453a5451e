/*
 * A file listener that acts only once. On the first ONSHOWINGFILE event it calls the bean's
 * showFile with the stored flag, then unregisters itself. Any other event is ignored and leaves it
 * registered.
 */
package com.melsanor.vuebean;

import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueFileListener;

class ShowFileOnceListener implements VueFileListener
{
  private final boolean show;
  private final VueEventBroadcaster broadcaster;
  private final VueBean bean;

  ShowFileOnceListener(final VueBean bean
                      ,final boolean show
                      ,final VueEventBroadcaster broadcaster)
  {
    this.bean = bean;
    this.show = show;
    this.broadcaster = broadcaster;
  }

  public void onFileEvent(final VueEvent evt)
  {
    if (evt.getEvent() == VueEvent.ONSHOWINGFILE)
    {
      try
      {
        this.bean.showFile(this.show);
      }
      finally
      {
        // Runs in finally, so the listener is removed even when showFile throws, and it never runs
        // twice.
        this.broadcaster.removeFileListener(this);
      }
    }
  }
}
