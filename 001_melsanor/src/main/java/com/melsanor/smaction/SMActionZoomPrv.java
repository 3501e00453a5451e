/*
 * Single-choice menu action that moves the view back to the previous extents held on an extents
 * stack. A choice pops the top entry and applies the new top to the main performer's 3D
 * controller. If another performer is active, the main performer is swapped into the active view
 * for that call and then swapped back. Enabling is updated on file and view events and needs more
 * than one entry on the main performer's stack.
 */
package com.melsanor.smaction;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Zoom previous action: restores the previous view extents.
 *  
 */
public final class SMActionZoomPrv extends VueActionMultiMenu {
  private final static String[] ACTION_NAMES = { "SMVIEW_ZOOMPREV" };
  private final static String[] MENU_NAMES = { "RMB_ZOOM_PREV" };
 /**
   * Creates the zoom previous menu item.
   */
  public SMActionZoomPrv() {
    super(null, null, null, ACTION_NAMES, ACTION_NAMES, MENU_NAMES, null);
    setViewListener(true);
    setCollaborationEventListener(true);
  }

  /**
   * Handles menu choice.   
   * @see VueActionMultiMenu#choiceAction(int)
   */
  public void choiceAction(int menu) {
    // zoom previous
    try {
      // The top entry is taken as the current extents and discarded, and the entry below it
      // becomes the target. If there was only one entry, peek throws EmptyStackException and the
      // catch leaves the view unchanged.
      Stack stack = getPerformer().getExtentsStack();
      stack.pop();
      PAN_CtlRange range = (PAN_CtlRange) stack.peek();
      
      VueBean oldPerformer = null;
      // apply the extents on the main performer, then switch back
      if ( getPerformer() != getMainPerformer()){
          oldPerformer = getPerformer();
          getFrame().getActiveView().setVueBean( getMainPerformer() );
      }
      getMainPerformer().getController().get3DController().setViewExtents(range);
      
      if ( oldPerformer != null ){
          getFrame().getActiveView().setVueBean( oldPerformer );     
      }
    } catch (EmptyStackException e) {
      }
    }
  protected void updateZoomPrevEnabled() {
      boolean enabled = false;
      try {
        // Needs two entries, one for the current extents and one to return to. Any failure while
        // reading the stack is logged and leaves the choice disabled.
        enabled = getMainPerformer().getExtentsStack().size() > 1;
      } catch (Throwable e) {
        Messages.debugMsg("Disabling zoom previous", e);
      }
      setEnabledChoice(0, enabled);
  }

  /**
   * Enables the action when a file is opened and disables it when closed.
   */
  public void onFileEvent(VueEvent e) {
    switch (e.getEvent()) {
      // A newly active view re-evaluates enabling from the current state, while loading a settings
      // file disables the action outright.
      case VueEvent.ONACTIVEVIEW:
        setEnabledByCurrentState();
        break;
      case VueEvent.ONSETTINGFILE:
        setEnabled(false);
        break;
    }
  }
  
  public void onViewEvent( VueEvent event ){
      switch (event.getEvent()) {
      
      // Each change of extents can change the stack depth, so enabling is evaluated again; other
      // view events go to the superclass.
      case VueEvent.ONVIEWEXTENTS:
        setEnabledByCurrentState();
        break;
        
      default:
          super.onViewEvent(event);
          break;
    }
  }
  
  
  /**
   * Enabling the action applies the stack test to its one choice instead of turning it on
   * unconditionally.
   */
  protected void enableAll() {
      updateZoomPrevEnabled();
  }
}
