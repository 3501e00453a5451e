/*
 * Receives view events and, only while the bean's view is locked, applies them to the VueBean:
 * page, 2D view state, named views, layers, xrefs, block, option sets, overlays, image and child
 * bean info. Listeners get ONREMOTEVUEEVENT for every view event regardless of the lock.
 * dispatchViewEvent holds the shared switch, which applyViewEvent calls with regenerate false.
 * Many apply steps compare with the viewer's current state and set only on a difference. On
 * participants that are not the controller, onSessionUpdate replays the checkpoint's events for
 * the current page through the same path.
 */
package com.melsanor.collaboration;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.collaboration.event.RemoteEventListener;
import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.common.SMConfiguration;
import com.melsanor.core.CheckPoint;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.ClbBeanInfo;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.HMatrix;
import com.melsanor.core.OverlayInfo;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.PAN_XREF;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteViewEvent;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState2D;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.Overlay;
import com.melsanor.vuebean.UnsupportedFormatException;
import com.melsanor.vuebean.VueBean;

import java.io.FileNotFoundException;

public class RemoteViewEventHandler implements RemoteEventListener {

   /**
    * Supplies the lock flag, session info, checkpoint, configuration helpers and listeners for
    * every step.
    */
   private CollaborationBean bean = null;

   public RemoteViewEventHandler(CollaborationBean bean) {
      this.bean = bean;
   }

   public CollaborationBean getBean() {
      return bean;
   }

   public VueBean getVueBean() {
      return getBean().getVueBean();
   }

   /**
    * Events that are not RemoteViewEvents are ignored without any notification.
    */
   public void onRemoteEvent(RemoteEvent event) {
      if (event instanceof RemoteViewEvent) {
         handleViewEvent((RemoteViewEvent)event);
      }
   }

   // Applies the event only in locked view mode; listeners are always notified.
   private void handleViewEvent(RemoteViewEvent event) {
      if ( getBean().isViewLocked() ) {
         applyViewEvent(event);
      }

      getBean().getClbEventBroadcaster().notifyListeners(
            new CollaborationEvent(CollaborationEvent.ONREMOTEVUEEVENT, this, event));
   }

   public void processCheckPoint(CheckPoint cp) {
   }

   public void applyViewEvent(RemoteViewEvent event) {
      dispatchViewEvent(event, false);
   }

   /**
    * regenerate selects how option events are applied: direct enable and regenerate calls when
    * true, configuration objects when false. Any exception, such as a parameter of an unexpected
    * type failing its cast, is caught and logged, so it never reaches the caller.
    */
   public void dispatchViewEvent(RemoteViewEvent event, boolean regenerate) {
      try {
         switch (event.getEvent()) {
            case RemoteViewEvent.ONPAGECHANGED:
               int page = ( (Integer) event.getParameter()).intValue();
               int currentPage = getVueBean().getPage();
               if ( currentPage != page ) {

                  getVueBean().setPage(page);
               }
               // Page options are re-applied even when the page did not change, taken from this
               // bean's checkpoint: 3D options on a 3D page, otherwise 2D options, then ECAD
               // options.
               syncPageOptions(regenerate);
               break;
            case RemoteViewEvent.ONVIEWCHANGED:
               Object param = event.getParameter();
               if (param instanceof ViewState2D) {
                  applyViewState2D((ViewState2D) param, regenerate);
               }
               else if ( param instanceof ViewState ) {
                  getVueBean().getController().setViewState((ViewState)param);
              }
               break;
            case RemoteViewEvent.ONVIEWVIEWSCHANGED: {
               // Named views, xrefs and block apply only on 2D pages and are skipped on 3D pages.
               if (!getVueBean().is3dPage()) {
                  // The array holds the PAN_VIEW at index 0 and the Integer page ID at index 1.
                  Object[] vals = (Object[]) event.getParameter();
                  applyView( (PAN_VIEW) vals[0], ( (Integer) vals[1]).intValue());
               }
               break;
            }
            case RemoteViewEvent.ONLAYERSCHANGED:
               applyLayers( (PAN_LAYER[]) event.getParameter());
               break;
            case RemoteViewEvent.ONXREFSCHANGED:
               if (!getVueBean().is3dPage()) {
                  applyXRefs( (PAN_XREF[]) event.getParameter());
               }
               break;
            case RemoteViewEvent.ONBLOCKCHANGED: {
               if (!getVueBean().is3dPage()) {
                  int block = ( (Integer) event.getParameter()).intValue();
                  // Blocks -1 and -100 are never applied, nor a block equal to the current one.
                  if (getVueBean().getBlock() != block &&
                      block != -1 && block != -100) {
                     getVueBean().setBlock(block);
                  }
               }
               break;
            }
            case RemoteViewEvent.ON2DOPTIONSCHANGED:
               apply2dOptions(event, regenerate);
               break;
            case RemoteViewEvent.ON3DOPTIONSCHANGED:
               apply3dOptions(event, regenerate);
               break;
            case RemoteViewEvent.ONECADOPTIONSCHANGED:
               applyEcadOptions(event, regenerate);
               break;
            case RemoteViewEvent.ONOVERLAYMODIFIED:
               applyOverlay(event);
               break;
            case RemoteViewEvent.ONIMAGEEXCHANGED: {
               // The array holds an Integer at index 0 and a Long at index 1, passed to setImageEx
               // before the refresh.
               Object[] vals = (Object[])event.getParameter();
               getVueBean().setImageEx(((Integer)vals[0]).intValue(),
                                       ((Long)vals[1]).longValue());
               getVueBean().refresh();
               break;
            }
            case RemoteViewEvent.ONCHILDEVENT: {
               handleClbBeanInfo(event);
               break;
            }
            default:
               // not handled events
               break;
         }
      }
      catch (Exception e) {
         Messages.error("Exception while synchronizing the view...", e);
      }
   }

   /**
    * An OverlayInfo with a docID adds or updates the overlay with that id; a null docID removes
    * it. A new overlay's file is first registered in the session info, then loaded from its
    * original URL and given the remote id so later events find it through findOverlay.
    * FileNotFoundException leaves the overlay absent with no message; an unsupported format is
    * reported through Messages.msg.
    */
   private void applyOverlay(RemoteViewEvent event) {
      OverlayInfo overlayInfo = (OverlayInfo)event.getParameter();
      Overlay overlay = findOverlay(overlayInfo.id);

      try {
         if ( overlayInfo.docID != null ) {
            if ( overlay == null ) {
               // new overlay.
               DocID docID = overlayInfo.docID;
               bean.getSessionInfo().addFile(docID);
               String fileURL = docID.getOriginalUrl();

               overlay = getVueBean().addOverlay(fileURL, docID, null);
               overlay.setID(overlayInfo.id);
            }

            // Offsets and scales are copied for new and existing overlays alike, then the view is
            // redrawn.
            if ( overlay != null ) {
               updateOverlayTransform(overlay, overlayInfo);
               getVueBean().redraw();
            }
         }
         else {
            // remove overlay
            if ( overlay != null ) {
               getVueBean().removeOverlay(overlay);
            }
         }
      }
      catch (FileNotFoundException fnf) {
      }
      catch (UnsupportedFormatException ufe) {
         Messages.msg(ufe.getMessage());
      }
   }

   /**
    * Linear search by id; returns null when no overlay matches, including when the viewer has
    * none.
    */
   private Overlay findOverlay(long id) {
      Overlay result = null;

      Overlay[] overlays = getVueBean().getOverlays();

      for ( int i=0; i<overlays.length; ++i ) {
         if ( overlays[i].getID() == id ) {
            result = overlays[i];
            break;
         }
      }

      return result;
   }

   private void updateOverlayTransform(Overlay overlay, OverlayInfo overlayInfo) {
      overlay.setOffset(overlayInfo.xOffset, overlayInfo.yOffset);
      overlay.setScale(overlayInfo.xScale, overlayInfo.yScale);
   }

   /**
    * Flip, rotation and extents are each set only when they differ. The markup bean is synced only
    * in markup mode and takes the same view extents as the main view, whose extents are set last.
    */
   private void applyViewState2D(ViewState2D viewState, boolean regenerate) {
      if (viewState == null) {
         return;
      }
      if (getVueBean().getFlip() != viewState.getFlip()) {
         getVueBean().setFlip(viewState.getFlip());
      }
      if (getVueBean().getRotate() != viewState.getRotationAngle()) {
         // The angle is narrowed to int before setRotate.
         getVueBean().setRotate( (int) viewState.getRotationAngle());
      }

      // sync markup changes
      if ( getVueBean().isMarkupModeEnabled() ) {
         if ( getVueBean().getMarkupBean().getFlip() != viewState.getMarkupFlip() ) {
            getVueBean().getMarkupBean().setFlip(viewState.getMarkupFlip());
         }
         if ( getVueBean().getMarkupBean().getRotationAngle() != viewState.getMarkupRotationAngle() ) {
            getVueBean().getMarkupBean().setRotationAngle(viewState.getMarkupRotationAngle());
         }
         if ( !getVueBean().getMarkupBean().getViewExtents().equals(viewState.getViewExtents()) ) {
            getVueBean().getMarkupBean().setViewExtents(viewState.getViewExtents());
         }
      }

      if (!getVueBean().getViewExtents().equals(viewState.getViewExtents())) {
         getVueBean().setViewExtents(viewState.getViewExtents());
      }
   }

   // Sets the view only when it differs from the local one.
   private void applyView(PAN_VIEW view, int pageID) {
      // The view counts as changed when the IDs differ, when the first or second view point
      // differs, or when both view matrices exist and are unequal. With matching ID and points and
      // either matrix null, or with either view null, nothing is set.
      boolean currentChange = false;
      PAN_VIEW localView = getVueBean().getView();

      if( localView!=null && view!=null) {
         if( localView.getID()!=view.getID()) {
            currentChange = true;
         }
         else if( !localView.getViewPoints()[0].equals(view.getViewPoints()[0])
                  || !localView.getViewPoints()[1].equals(view.getViewPoints()[1])  ) {
            currentChange = true;
         }
         else {
            HMatrix localMx = localView.getViewMatrix();
            HMatrix currentMx = view.getViewMatrix();

            if( localMx!=null && currentMx!=null) {
               if( localMx!=null && currentMx!=null ) {
                  currentChange = !localMx.equals(currentMx);
               }
               else
                  currentChange=true;
            }
         }
      }

      if( currentChange==true  ) {
        getVueBean().setView(view,pageID );
        getVueBean().refresh();
      }
   }

   /**
    * Compares element by element over the stored array's length; any difference replaces the whole
    * layer state. When either array is null they count as equal and nothing is set.
    */
   private void applyLayers(PAN_LAYER[] layers) {
      PAN_LAYER[] storedLayers = getVueBean().getLayersState();

      boolean isEqual = true;
      if (storedLayers != null && layers != null) {
         for (int i = 0; i < storedLayers.length; i++) {
            if (!storedLayers[i].equals(layers[i])) {
               isEqual = false;
               break;
            }
         }
      }

      if (!isEqual) {
         getVueBean().setLayersState(layers);
      }
   }

   /**
    * Only ID and state are compared; on a difference those two fields are copied into the stored
    * entries, which are then passed back to setXRefsState.
    */
   private void applyXRefs(PAN_XREF[] xRefs) {
      PAN_XREF[] storedXRefs = getVueBean().getXRefsState();

      boolean isEqual = true;
      if (storedXRefs != null && xRefs != null) {
         for (int i = 0; i < storedXRefs.length; i++) {
            if (storedXRefs[i].getID()!=xRefs[i].getID() ||
                storedXRefs[i].getState()!=xRefs[i].getState() ) {
               isEqual = false;
               break;
            }
         }
      }

      if (!isEqual) {
         for (int i = 0; i < storedXRefs.length; i++) {
            storedXRefs[i].setID(xRefs[i].getID());
            storedXRefs[i].setState(xRefs[i].getState());
         }
         getVueBean().setXRefsState(storedXRefs);
      }
   }

   public void processPendingEvents() {
   }


   private void syncPageOptions( boolean regenerate) {
      // The options come from this bean's checkpoint, looked up by its ClbBeanID, not from the
      // page event.
      CollaborationBean bean = getBean();
      ClbBeanID id = bean.getClbBeanID();
      if (getVueBean().is3dPage()) {
         apply3dOptions( (RemoteViewEvent)bean.getCheckPoint().get3dOptionsRemoteEvent(id), regenerate);
      }
      else {
         apply2dOptions( (RemoteViewEvent)bean.getCheckPoint().get2dOptionsRemoteEvent(id), regenerate);
      }
      applyEcadOptions( (RemoteViewEvent) bean.getCheckPoint().getEcadOptionsRemoteEvent(id), regenerate);
   }

   /**
    * Nothing happens on 3D pages. In regenerate mode set bits are enabled and clear bits of the
    * low seven are disabled: options 0x05 enables 0x05 and disables (~0x05) & 0x7f = 0x7a. Without
    * regenerate the value goes into a Configuration applied through the bean.
    */
   private void apply2dOptions(RemoteViewEvent event, boolean regenerate) {
      if (event != null && event.getParameter() != null) {
         if (!getVueBean().is3dPage()) {
            int options = ( (Integer) event.getParameter()).intValue();
            if (regenerate) {
               getVueBean().enableOptions(options, (~options) & 0x7f);
               // the option bit 0x800000 switches the matching modes
               getVueBean().enableModes(8388864,
                                        (options & 0x800000) != 0);
               getVueBean().regenerate(regenerate);
            }
            else {
               Configuration configuration = new Configuration(false);
               configuration.setOptions(options);
               getBean().applyConfiguration(getVueBean(), configuration);
            }
         }
      }
   }

   /**
    * The parameter must be an int array; any failure is logged only at debug level.
    */
   private void apply3dOptions(RemoteViewEvent event, boolean regenerate) {
      if (event != null && event.getParameter() != null) {
         try {
            SMConfiguration configuration =
                new SMConfiguration();
            configuration.setOptions( (int[]) event.getParameter());
            getBean().apply3DConfiguration(getVueBean(), configuration, regenerate);
         }
         catch (Exception e) {
            Messages.debugMsg("Can't set 3D options.");
         }
      }
   }

   /**
    * ECAD options apply only when regenerate is false, so a regenerating page sync skips them; the
    * parameter must be a double array.
    */
   private void applyEcadOptions(RemoteViewEvent event, boolean regenerate) {
      if (event != null && event.getParameter() != null && !regenerate) {
         try {
            EcadConfiguration configuration =
                new EcadConfiguration();
            configuration.setOptions( (double[]) event.getParameter());
            getBean().apply2DConfiguration(getVueBean(),
                                           configuration);
         }
         catch (Exception e) {
            Messages.debugMsg("Can't set ecad options.");
         }
      }
   }

   /**
    * The controller's view is left untouched. Other participants replay this bean's events for its
    * current page one by one through onRemoteEvent, so the lock still decides whether each is
    * applied and listeners are notified per event.
    */
   public void onSessionUpdate(CollaborationSessionInfo sessionInfo) {
      CollaborationBean bean = getBean();
      if ( bean.isController() ) {
         return;
      }

      CheckPoint checkPoint = sessionInfo.getCheckPoint();
      ClbBeanID id = bean.getClbBeanID();
      RemoteEvent[] events = checkPoint.getRemoteModelViewEvents(id, checkPoint.getCurrentPage(id));
      if ( events != null ) {
         for ( int i=0; i<events.length; ++i ) {
            onRemoteEvent(events[i]);
         }
      }
   }

   /**
    * Command 1 stores the bean info under its ClbBeanID and command 2 removes that entry; other
    * commands and parameters that are not ClbBeanInfo are ignored.
    */
   private void handleClbBeanInfo(RemoteViewEvent event) {
      Object param = event.getParameter();
      if ( param instanceof ClbBeanInfo ) {
         ClbBeanInfo beanInfo = (ClbBeanInfo)param;
         switch ( beanInfo.getCommand() ) {
            case 1: {
               bean.putBeanInfo(beanInfo.getClbBeanID(), beanInfo);
               break;
            }
            case 2: {
               bean.removeBeanInfo(beanInfo.getClbBeanID());
               break;
            }
         }
      }
   }

}
