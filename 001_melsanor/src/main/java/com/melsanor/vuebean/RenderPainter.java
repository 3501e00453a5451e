/*
 * Drives a VueBean's paint cycle. prePaint announces the start of painting and loads and prepares
 * the current page, paint does nothing, and postPaint plays the viewer's display lists, draws
 * visible markup on top, then fires end-paint, moves the bean to its idle state and fires
 * refreshed. getRenderOptions hands out the bean's render options with the viewer's view state and
 * active view copied in. Errors while preparing or rendering are logged at debug level and don't
 * stop the cycle.
 */
package com.melsanor.vuebean;

import com.melsanor.core.RenderOptions;
import com.melsanor.util.Messages;
import com.melsanor.util.Painter;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Graphics;

class RenderPainter implements Painter
{
   private final VueBean bean;

   RenderPainter(VueBean bean)
   {
      this.bean = bean;
   }

   public RenderOptions getRenderOptions()
   {
      RenderOptions options = null;

      try
      {
         options = bean.createViewRenderOptions();

         // When createViewRenderOptions returns null or throws, null is returned and no view state
         // is copied.
         if(options != null)
         {
            options.setViewState(bean.getViewer().getViewState());
            options.setActiveView(bean.getViewer().getActiveView());
         }
      }
      catch(Exception ex)
      {
         Messages.debugMsg("Error while getting  render options", ex);
      }

      return options;
   }

   public void prePaint(Graphics g)
   {
      bean.notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ONBEGINPAINT);

      try
      {
         // The page load is triggered before the viewer prepares it; if the load throws,
         // preparePage is skipped, but the begin-paint event has already gone out.
         bean.getDocument().getCurrentPage().triggerLoad(true);
         bean.getViewer().preparePage(g);
      }
      catch(Exception e)
      {
         Messages.debugMsg("Error while triggering page load!", e);
      }
   }
   
   public void paint(Graphics g) {}

   public void postPaint(Graphics g)
   {
      RenderOptions options = null;

      try
      {
         options = bean.createViewRenderOptions();

         if(options != null)
         {
            // Catching Throwable means even an Error from rendering still lets the markup and the
            // end events below run.
            bean.getViewer().playDisplayLists(g, options, 3);
         }
      }
      catch(Throwable ex)
      {
         Messages.debugMsg("Error in getViewer().playDisplayLists", ex);
      }

      // Markup is drawn after the display lists so it lies on top, and only while markup mode is
      // enabled and markup is visible.
      if(bean.isMarkupModeEnabled() && bean.isMarkupVisible())
      {
         bean.getMarkupBean().paint(g);
      }

      bean.notifyListeners( new VueEvent(VueEvent.VIEWEVENT, VueEvent.ONENDPAINT, bean, g, true));
      // The state change sits between the end-paint and refreshed events, so refreshed listeners
      // already see the new state.
      bean.setState("CLIENT_IDLE", "STATE_REFRESHING");
      bean.notifyListeners( new VueEvent(VueEvent.VIEWEVENT, VueEvent.ONREFRESHED, bean, g, true));
   }
}

// end of file.
