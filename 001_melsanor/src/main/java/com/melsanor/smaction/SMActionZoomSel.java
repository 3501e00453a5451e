package com.melsanor.smaction;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Zoom selected action: fits the view to the selected entities.
 *  
 */
public final class SMActionZoomSel extends VueActionMultiMenu {
  private final static String[] ACTION_NAMES = { "SMVIEW_ZOOMSEL" };
  private final static String[] MENU_NAMES = { "RMB_ZOOM_SEL" };
 /**
   * Creates the zoom selected menu item.
   */
  public SMActionZoomSel() {
    super(null, null, null, ACTION_NAMES, ACTION_NAMES, MENU_NAMES, null);
    setModelListener(true);
    setCollaborationEventListener(true);
  }

  /**
   * Handles menu choice.   
   * @see VueActionMultiMenu#choiceAction(int)
   */
  public void choiceAction(int menu) {
      // A null selection is logged and ignored. A null bounding box also leaves the view
      // unchanged.
      VueEntity[] ents = getPerformer().getController().get3DController().getSelector().get();
      if (ents == null) {
          Messages.debugMsg("Failed to perform zoom selected: Selection is not set");
          return;
      }
      PAN_CtlRange boundingBox = Vue3DUtil.getBoundingBox(ents);
      if (boundingBox == null) {
          return;
      }

      // The model transform is read before the camera is translated, so the selection centre is
      // first mapped with the unmoved camera.
      HMatrix current  = getVue3DController().getCamera().getModelTransform(null);

      PAN_CtlPoint currentCenter = boundingBox.center();
      PAN_CtlPoint oldModelViewCenter = current.transform(currentCenter, null);

      // put volume center on the origin
      getVue3DController().getCamera().translate(oldModelViewCenter.scale(-1.0), false);

      // transform volume center to the new modelview
      HMatrix transformed = getVue3DController().getCamera().getModelViewTransform(current);
      PAN_CtlPoint newModelViewCenter = transformed.transform(currentCenter, oldModelViewCenter);

      // get old extents in the new view
      PAN_CtlRange oldExtents = boundingBox.getMaxExtents(boundingBox);

      // get the offset from current origin to the desired center
      PAN_CtlPoint desiredOffset = newModelViewCenter;

      // The extents keep the bounding box size but are moved to the selection centre as seen after
      // the translation.
      PAN_CtlRange desiredExtents = oldExtents.moveTo(desiredOffset);

      getPerformer().getController().get3DController().setViewExtents(desiredExtents);
      // Listeners are told about the zoom only after the new extents are set, and the event
      // carries the zoomed entities.
      VueModelEvent modevent = new VueModelEvent( VueModelEvent.ONZOOMSELECTED, null, ents );
      getPerformer().getVueEventBroadcaster().notifyListeners( modevent );
    }
  
  /**
   * Enables the action when a file is opened and disables it when closed.
   */
  public void onFileEvent(VueEvent e) {
    switch (e.getEvent()) {
      case VueEvent.ONACTIVEVIEW:
        setEnabledByCurrentState();
        break;
      case VueEvent.ONSETTINGFILE:
        setEnabled(false);
        break;
    }
  }
  
  /**
   * Updates enabling when the selection changes on a 3D page.
   */
  public void onModelEvent(VueModelEvent e) {
    // Model events on pages that are not 3D are ignored, including those the base class would
    // handle.
    if ( !getPerformer().is3dPage() ) return;
    switch ( e.getType() ) {
    case VueModelEvent.ONSELECTIONCHANGED: {
      // The choice is disabled as soon as the selection becomes null.
      if ( getPerformer().getController().get3DController().getSelector().get() == null ) {
        setEnabled(false);
      } else {
        setEnabledByCurrentState();
      }
    } break;
    default:
    super.onModelEvent(e);
    }
    
  }
  
  /**
   * The controller is looked up from the current performer on every call, so it follows performer
   * switches.
   */
  private final Vue3DController getVue3DController() {
    return getPerformer().getController().get3DController();
  }
  
  /**
   * Only a null selection disables the choice. A non-null array enables it whatever its length.
   */
  protected void enableAll() {
    if ( getPerformer().is3dPage() && getPerformer().getController().get3DController().getSelector().get() != null ) {
      setEnabled(true);
    } else {
      setEnabled(false);
    }
  }
}
