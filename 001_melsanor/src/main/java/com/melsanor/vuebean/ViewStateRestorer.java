/*
 * One-shot file listener: on the first ONSETPAGE event it applies the saved view state through the
 * controller, regenerates the bean and unregisters itself from the broadcaster. Every other event
 * is ignored.
 */
package com.melsanor.vuebean;

import com.melsanor.core.ViewState;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueFileListener;

class ViewStateRestorer implements VueFileListener
{
   private final VueBean bean;
   private final ViewState viewState;
   private final VueEventBroadcaster broadcaster;

   ViewStateRestorer(VueBean bean, ViewState viewState, VueEventBroadcaster broadcaster)
   {
      this.bean = bean;
      this.viewState = viewState;
      this.broadcaster = broadcaster;
   }

/** on file event 17 apply the saved view state, regenerate and stop listening
  * @param event the file event received
  */
   public void onFileEvent(VueEvent event)
   {
      if(event.getEvent() == VueEvent.ONSETPAGE)
      {
         try
         {
            bean.getController().setViewState(viewState);
            bean.regenerate(true);
         }
         finally
         {
            // The finally block removes the listener even if setViewState or regenerate throws, so
            // restoring is attempted at most once.
            broadcaster.removeFileListener(this);
         }
      }
   }
}
