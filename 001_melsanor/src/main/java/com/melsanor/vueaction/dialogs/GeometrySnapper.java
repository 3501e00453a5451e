package com.melsanor.vueaction.dialogs;

import com.melsanor.common.EcadConfiguration;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPoly;
import com.melsanor.job.RunnableJob;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * Environment and state for VUE 2D geometry snapping.  This class handles
 * processing a series of test points in the snapping region, scheduling
 * timer to handle delay of when to extract snapped geometry from entities
 * near by, and highlighting geometry while in snap state.
 */
public class GeometrySnapper implements VueFileListener, VueModelListener {

  // -- Constants - Timing
  
  /** 
   * The time (milliseconds) to wait before activating geometry snap 
   * processing and highlighting after cursor has stopped moves.
   * Defaults to 750 milliseconds (.75 seconds).
   */
  private static final int SNAP_DELAY = 750;
 
  /**
   * Time, in milliseconds, to wait while processing geometry snaps after the 
   * cursor stops moving before timing out.  
   * Defaults to 3000 milliseconds (3 seconds).
   * @see #getSnapTimeout()
   */
  private static final int SNAP_TIMEOUT = 3000;


  // -- Constants - Snap Hit Tolerance
  
  /**
   * Default snap distance.
   */
  private static final int DEFAULT_SNAP_DISTANCE = 100;
  
  
  // -- Fields - Timing
    
  /**
   * The snap distance used by the snap job.
   */
  private int snapDistance = DEFAULT_SNAP_DISTANCE;

  
  // -- Fields
  
  /**
   * The snap mode passed to the scheduler.
   */
  private int snapMode = 0; 
  
  /**
   * Indicate if the 2D Snap is working.
   */
  private boolean snapping = true;
  
  /**
   * The scheduler that handles the auto snap delay and timeout.
   */
  private SnapScheduler scheduler;
  
  /**
   * The object lock other threads (event dispatch) when altering the query
   */
  private Object lock = new Object();
  
  /**
   * The latest 2D locator/hit query processed. Set to null 
   * if a snap query has not been set for transfer to Vue.
   *
   */
  private SnapQuery pendingQuery = null;
  
  /**
   * Flag indicating if the job as been scheduled with the root job
   * group for processing.  The job needs only be scheduled once; but
   * defensively check flag before scheduling job.
   */
  private volatile boolean jobScheduled = false;

  /**
   * Snap point used during locator processing. Null if points fails 
   * to extract nearby geometry.
   */
  private PAN_CtlPoint snapPoint = null;
  
  /**
   * Geometry of the last snap hit.
   */
  private Pan2DGeometry snapGeometry = null;
  
  /**
   * Flag indicating to do auto snap when the cursor hasn't moved.
   * Defaults to true.
   */
  private boolean snapActive = true;

  /**
   * Snap point highlighter.
   */
  private SelectionOverlay highlighter = null;

  /**
   * VUE 2D bean attached to
   */
  private VueBean vueBean = null;
  
  
  // -- Fields - Snap Geometry
  
  /**
   * The snap filter for locateing snap hits on the next motion event.
   */
  private int snapFilter = 1;
  
  /**
   * The layer names of the snap layers.
   */
  private String[] snapLayerNames = null;
   
   
  /**
   * Flag indicating only measure does not allow editing.
   */
  private boolean measureOnly = false;

  /** 
   * Snap mask passed with each snap query.
   */
  private int snapMask = 0;
  
  /**
   * Flag indicating to snap to geometry rather than to points.
   */
  boolean geometrySnap = false;
  
  /**
   * Indicate If snap to entities.
   */
  private boolean snapEntities = true;
  
  /**
   * Current state of measure ... init to idle (0)
   */
  private int snapState = 0;
  
  /**
   * The callback used to format the coordinates of a hit.
   */
  private MeasureDialog2 callback = null;
  
  
  /** 
   * Hit snap query has finished; has no geometry though.  Wait till
   * query advances or cancels.
   */
  private Pan2DHitInfo pendingHit = null;
  
  /** Last hit found ... to create feedback */
  private Pan2DHitInfo lastHit = null;
  
  
  // -- Constructors
  
  /**
   * Create a new snapper for the given VUE bean.  Schedules support
   * job with the given bean and listens for 2D files.
   */
  public GeometrySnapper(VueBean vueBean) {
    
    this.vueBean = vueBean;
    this.highlighter = new SelectionOverlay(vueBean);

    scheduleSnapJob();

    // Initialize state events
    vueBean.getVueEventBroadcaster().addFileListener(this);
    vueBean.getVueEventBroadcaster().addModelListener(this);
  }

  /**
   * Gets the <code>SelectionOverlay</code> to coordinate
   * highlighting for snap points and geometry.
   *
   * @return the currently set <code>SelectionOverlay</code>
   */
  protected SelectionOverlay getHighlighter() {
    return highlighter;
  }

  /**
   * Get VUE 2D bean snapper attached to.
   * @return VUE bean attached to
   */
  protected VueBean getVueBean() {
    return vueBean;
  }
  

  // -- Instance Methods - Cleanup
  
  /**
   * Dispose of resources, listeners.  First disable scheduled job, 
   * then stop the scheduler.
   */
  public void dispose() {

    // The flag is cleared before the scheduler stops so scheduleSnapJob may add a job again later.
    jobScheduled = false;
    // getScheduler creates a scheduler if none exists, so this call always has one to stop.
    getScheduler().stop();

    getVueBean().getVueEventBroadcaster().removeFileListener(this);
    getVueBean().getVueEventBroadcaster().removeModelListener(this);    
  }
  

  // -- Instance Methods - Callback
  
  /**
   * Set the callback for reporting measurements. 
   *
   * @param  callback to use for reporting measurement updates.
   */
  public void setCallback(MeasureDialog2 callback) {
    this.callback = callback;
  }

  /**
   * Obtain  callback for reporting measurements. 
   */
  protected MeasureDialog2 getCallback() {
    return callback;
  }
  

  // -- Instance Methods - Measuring State
  
  /**
   * Obtain current measuring state: 0 when idle, otherwise the
   * current step (1 to 4).
   *
   * @return int of current step
   */
  protected int getSnapState() {
    return snapState;
  } 
  
  /**
   * Test if snapping is idle (Neutral).
   * @return true if idle.
   */
  protected boolean isStateIdle() {
    return getSnapState() == 0;
  }
  
  /**
   * Test if snapping in first state.
   * @return true if snapping at first point.
   */
  protected boolean isStateFirst() {
    return getSnapState() == 1;
  }
  
  /**
   * Test if snapping in second state.
   * @return true if snapping at second point (origin snapped to).
   */
  protected boolean isStateSecond() {
    return getSnapState() == 2;
  }
  
  /**
   * Test if snapping in third state.
   * @return true if snapping at third point.
   */
  protected boolean isStateThird() {
    return getSnapState() == 3;
  }
  
  /**
   * Test if snapping in fourth state.
   * @return true if snapping at fourth point.
   */
  protected boolean isStateFourth() {
    return getSnapState() == 4;
  }

  /**
   * Set measuring state: 0 when idle, otherwise the
   * current step (1 to 4).
   */
  public void setSnapState(int newState) {
    snapState = newState;
  }


  // -- Instance Methods - Snap Layers

  /**
   * Obtain layer names currently set. 
   *
   */
  protected String[] getSnapLayers() {
    return snapLayerNames;
  }
  
  /**
   * Set layer names to use during snaps
   * @param layerNames array of 2D layer names
   */
  public void setSnapLayers(String[] layerNames) {
    this.snapLayerNames = layerNames;
  }
  
  // -- Instance Methods - Stand alone Flag
  
  /**
   * Setup measurement mode to handle 2D snaps.
   * @param enabled for measuring only.  
   */
  public void setMeasureOnly(boolean enabled) {
    measureOnly = enabled;
  }
      
  /**
   * Test if set for measuring only.
   * @return true if measuring only.
   */
  protected boolean isMeasureOnly() {
    return measureOnly;
  }
  
  
  // -- Instance Methods - Snap Masks
  
  /**
   * Sets the mask passed with each snap query.
   *
   * @param snapTracking mask of event type constants
   */
  public void setSnapMask(int snapTracking) {
    
    this.snapMask = snapTracking;
  }

  /**
   * Returns the mask passed with each snap query.
   *
   * @return mask of event type constants
   */
  public int getSnapMask() {
    return snapMask;
  }


  // -- Instance Methods - Snapping
 
  /**
   * Return the snap feature
   * @return  the snapGeometry flag
   */
  protected boolean isGeometrySnap() {
    return geometrySnap;
  }

  /**
   * Set the geometry snap flag.
   */
  public void setGeometrySnap(boolean flag) {
    geometrySnap = flag; 
  }

  /**
   * Hook called when the snap operations are reset; does nothing here.
   */
  protected void onSnapReset() {
  
  }

  /**
   * Obtain the snap filter.
   *
   * @return the snap filter.
   */
  protected int getSnapFilter() {
    return snapFilter;
  }

  /**
   * Sets the snap filter
   *
   * @param filter snap filter
   */
  public void setSnapFilter(int filter) {
    this.snapFilter = filter;
  }


  // -- Instance Methods - Track mouse movements
  
  /**
   * Convert a client point to world coordinates.
   *
   * @return the point in world coordinates
   */
   protected PAN_CtlPoint toWorldPoint(Point clientPt){
     
     PAN_CtlPoint wldHitPt = new PAN_CtlPoint(clientPt);
     getVueBean().clientToWorld(wldHitPt);
     
     return wldHitPt;
  }  

  private Point screenPoint(MouseEvent event) {

    Component component = event.getComponent();
    Point offset = component.getLocationOnScreen();

    Point screenPoint = new Point(event.getX(), event.getY());
    screenPoint.translate(offset.x, offset.y);
    
    return screenPoint;
  }

  /**
   * Obtain the client point for specified mouse event. 
   *
   * @param event that the point should be derived from
   * @return point in the client area of the VUE bean
   */
  protected Point clientPoint(MouseEvent event) {
    
    Point screenPoint = screenPoint(event);

    Point vuePosition = getVueBean().getClientArea().getLocationOnScreen();   
    screenPoint.translate(-vuePosition.x, -vuePosition.y);
    
    return screenPoint;    
  }
  
  /**
   * Take the event and create a snap query for processing.
   *
   * @param event Current mouse event
   */
  public void mouseMoved(MouseEvent event) {
    
    if (event.isConsumed()) {
      // The event has been consumed elsewhere; drop the pending query.
      setPendingQuery(null);
      return;
    }    
    
    // Create a location to use with the query to snap to any 
    // nearby geometry.
    if (isSnapActive()) {
      
      Point clientPoint = clientPoint(event);          
      // The query uses client coordinates, the screen point less the bean client area's screen
      // position.
      setPendingQuery(new SnapQuery(this, clientPoint));
    }
    
    if (snapPoint != null || snapGeometry != null) {
      // A snap is active; keep the event from other listeners.
      event.consume();
    }
  }

  /**
   * Set the query to process.
   * @param query latest cursor position to use for snap hit test.
   */
  protected void setPendingQuery(SnapQuery query) {
    
    synchronized(lock) {
       // Each new query also drops any pending or last hit, which belonged to the earlier cursor
       // position.
       pendingQuery = query;
       pendingHit = null;
       lastHit = null;
    }
  }

  /**
   * Obtain the last snap point processed.  If null, 
   * the snapper has not snapped with geometry hit 
   * during the auto snap processing.
   */
  protected PAN_CtlPoint getSnapPoint() {
    return snapPoint;
  }
  
  /**
   * Remove the active last snap point captured during 
   * the move processing of locator 2D geometry.
   */
  protected void clearSnapPoint() {
    snapPoint = null;
  }
  
  /**
   * Remove the active last snap geometry captured during 
   * the move processing of locator 2D geometry.
   */
  protected void clearSnapGeometry () {
    snapGeometry = null;
  }
  
  /**
   * Set flag to indicate to auto snap when resting.
   * Defaults to true.
   *
   * @param  flag indicating to do snap lookups
   */
  protected void setSnapActive(boolean flag) {
    this.snapActive = flag;
    // Turning auto snap off clears the query and the held snap so no stale highlight or point
    // survives.
    if (!snapActive) {
      setPendingQuery(null);
      clearSnapPoint();
      clearSnapGeometry();
    }
  }
 
  /**
   * Obtain flag indicating to do pending processing
   * @return true if auto snap is active.
   */
  private boolean isSnapActive() {
    return snapActive;
  }

 
  /**
   * Add a scheduled job to process geometry snaps.  First 
   * check if job has already been processed.  If not, 
   * queue a new <code>SnapJob</code> with the VUE bean's 
   * root job.
   */
  protected void scheduleSnapJob() {
    
    // The flag makes repeated calls add only one job to the root job group.
    if (jobScheduled) {
      return;
    }
    jobScheduled = true;
    
    // Now, create and add job to have scheduler call within bean
    SnapJob snapJob = new SnapJob(this);
    getVueBean().getRootJobGroup().add(new RunnableJob(
        "Geometry Snapping", snapJob));
  }
  

  /**
   * Run the pending snap query (called by SnapJob): find the hit near the
   * query's point and update the snap with it.  Without a new query, a hit
   * committed since the last run (lastHit) is taken instead.
   */
  void runPendingQuery() {

    SnapQuery query;
    Pan2DHitInfo hit;
    synchronized(lock) {
      query = pendingQuery;
      hit = lastHit;
      pendingQuery = null;
      lastHit = null;
    }

    if (query != null) {
      PAN_CtlPoint origin = query.getOrigin();
      updateSnap(findHit(query.getClientPoint()), origin, origin);
    }
    else if (hit != null && hit.getHitPoint() != null) {
      updateSnap(hit, hit.getHitPoint(), hit.getHitPoint());
    }
  }

  // -- Instance Methods - Updating
  
  /**
   * Update status of geometry snapping wrt this point
   * and hit
   *
   * @param hit Pan2DHitInfo for desired point
   * @param hitPoint PAN_CtlPoint that hit pertains to
   * @param origin PAN_CtlPoint origin point
   */
  private void updateSnap(Pan2DHitInfo hit,  
      PAN_CtlPoint hitPoint, PAN_CtlPoint origin) {

    // Check hit info not null and if snapping is enabled   
    if(hit != null && isSnapping()) {
      hitPoint = hit.getHitPoint();                  
      if(isGeometrySnap()) {        
        // This means we have a hit & snapping is enabled        
        if (hit.getGeometry() != null) {                    
          Pan2DGeometry geom = hit.getGeometry();
          // The old geometry is unhighlighted before the new one is highlighted so only one stays
          // lit.
          getHighlighter().clearTempGeometry(snapGeometry);
          getHighlighter().setTempGeometry(geom);
        }
      }      
      else {
        // This is for point snapping
        // A new point is found and point snapping is enabled      
        getHighlighter().setActivePoint(hitPoint);
        snapGeometry = null;
      }
    }      
    
    // If snapping to a new point
    if (isSnapping() && (snapPoint != null) && (hitPoint != null) && 
       (hitPoint.x != snapPoint.x || hitPoint.y != snapPoint.y )) {
      
      getHighlighter().clearActivePoint(snapPoint);      
      getHighlighter().clearTempGeometry(snapGeometry);
    }
       
    // Schedule or cancel pending scheduler job
    if(hit != null && origin != null) {
      snapPoint = hitPoint;
      snapGeometry = hit.getGeometry();
      getScheduler().schedule(hit, origin, snapMode);     
    } 
    else {
      // Cancelled points
      snapPoint = null;
      snapGeometry = null;
      getScheduler().cancel();
    }
  }

  /**
   * Cancel any pending hit query.  Either query has either advanced
   * (locator has moved far enough) or completed (mouse click).
   */
  protected void resetScheduler() {
        
    // Reads the field directly so a scheduler is never created just to be cancelled.
    SnapScheduler scheduler = this.scheduler;
    if (scheduler != null) {
      scheduler.cancel();
    }
  }


  // -- Instance Methods - Rendering 

  /**
   * Obtains the measure color from the configuration.
   * @return measure color
   */
  protected Color getMeasureColor() {
    
    EcadConfiguration config = new EcadConfiguration();
    config.setProfile(getVueBean().getProfile());   
    
    return new Color(config.getMeasureColor());                    
  }


  // -- Instance Methods - Geometry Hit Looking
  
  /**
   * Perform a geometry hit test using the given client point.
   *
   * @param clientPoint point to test; never null
   * @return the nearest snap hit, or null if there is none or it
   *      has no entity handle
   */
  public Pan2DHitInfo findHit(Point clientPoint) {
    
    Pan2DHitInfo hit = findSnapHits(clientPoint);
    // Hits with handle -1 have no entity and are treated as no hit.
    if ( (hit == null) || (hit.getHandle() == -1)) {
      return null;
    }
    
    return hit;
  }
  
  /** 
   * Create a snap query for the location specified and gather the 
   * hits.  Returns the hit nearest to the location.
   *
   * @param clientPoint point to snap query find geometry near; 
   *      never null
   * @return the successful Pan2DHitInfo hit
   */
  protected Pan2DHitInfo findSnapHits(Point clientPoint) {

    // If no filters set, bail out of processing
    if (getSnapFilter() == -1 && getSnapLayers() == null) {
      return null;
    }
   
    VueBean vueBean = getVueBean();
    Vue2DController controller = vueBean.getController().get2DController();
    
    // Create location in model space manually capturing window close points
    // of cursor in world space.  Then, create window at edge.
    int windowSnap = controller.getSelector().getSnapRadius();
    PAN_CtlPoint wldOrigin = new PAN_CtlPoint(clientPoint);
    vueBean.clientToWorld(wldOrigin);
  
    // Determine the size of Vue window in world (drawing) coordinates
    double wldWidth = 0;
    if (windowSnap > 0) {
      PAN_CtlPoint wldPt = new PAN_CtlPoint(clientPoint);
      wldPt.x += windowSnap;
      wldPt.y += windowSnap;
      vueBean.clientToWorld(wldPt);
      // Snap radius in pixels turns into a world distance by mapping a point offset diagonally by
      // that radius; e.g. radius 5 measures the world length of a (5,5) pixel step.
      wldWidth = wldPt.distanceFrom(wldOrigin);
    }
  
    int limitSnap = controller.getSelector().getSnapLimit();
    double wldLimit = limitSnap;
    // Geometry snapping uses a limit of 0 so all geometry near the point is taken.
    if (isGeometrySnap()) {
      // Use all geometry found at snap.
      wldLimit = 0;
    }
    else if (limitSnap > 0) { 
  
      // Determine size limit of Vue window in world (drawing) coordinates
      PAN_CtlPoint limitPt = new PAN_CtlPoint(clientPoint);
      limitPt.x += limitSnap;
      limitPt.y += limitSnap;
      vueBean.clientToWorld(limitPt);
      wldLimit = limitPt.distanceFrom(wldOrigin);
    }
    
    // Locate all nearest geometry nearby
    PAN_Snap snap = new PAN_Snap (
        wldOrigin, wldWidth, wldLimit, getSnapFilter(), 
        0, getSnapMask(), getSnapLayers(), isSnapEntities());
    Pan2DHitInfo[] hits = controller.getSnap().getHits(snap);   
    
    if(hits == null || hits.length == 0) {
      return null;
    }
    
    // Fix-ups to specific types of hits
    for (int i = 0; i < hits.length; ++i) {
      
      Pan2DHitInfo hit = hits[i];
      if (hit == null) {
        continue;
      }
      
      // Only poly geometry (types 8 and 32) is fixed up
      Pan2DGeometry geom = hit.getGeometry();
      if (geom == null || (geom.getGeometryType() != 8
          && geom.getGeometryType() != 32)) {
        continue;
      }
      
      Pan2DPoly poly = (Pan2DPoly) geom;
      
      // Second click point ... select closed
      if (isStateSecond() && isGeometrySnap()) {
        // Drop polys that are not closed
        if (!poly.isClosed()) {
          // On the second point in geometry mode only closed polys may be snapped; open ones are
          // dropped from the hits.
          hits[i] = null;
        }
      }
      
      // Third point; snap to segment
      else if (isStateThird()) { 
        // Get the segement closest to the hit point and get it geometry
        double minDistSq = -1;
        PAN_Line nearPath = null;
        // Replaces the poly with its nearest segment; the line is built from its start point and
        // its end relative to that start.
        for (int index = 1; index < poly.npoints; index++) {
          PAN_Line segment = new PAN_Line (
              poly.points[index - 1], poly.points[index]);
          double distSq = segment.ptSegDistSq(wldOrigin);
          // A negative minimum marks that no segment has been measured yet.
          if (minDistSq < 0 || distSq < minDistSq) {
            minDistSq = distSq;
            nearPath = segment;
          }
        }
          
        if (nearPath != null) {
          hit.setGeometry(new Pan2DLine(
              nearPath.getP1(), nearPath.getP2().offset(nearPath.getP1()),
              (byte) 0));
        }
      }
    }
    
    Pan2DHitInfo nearHit = nearestHit(snap, hits);
    // A hit with no point cannot be located yet; it is parked until the hit query completes (model
    // event 3) and this motion yields no snap.
    if(getSnapFilter() > 0 && nearHit != null 
        && nearHit.getHitPoint() == null) {
    
      // Save hit; its details are filled in when the hit query completes
      setPendingHit(nearHit);

      // Ignore this event
      return null;
    }
    
    return nearHit;
  }
  
  /**
   * Obtain the nearest hit to the snap's origin using
   * Pythagoras theorem.  Hits without a hit point are ignored.
   *
   * @param snap beginning snap used 
   * @param hits returned by hit query
   * @return nearest hit above
   */
  private Pan2DHitInfo nearestHit(PAN_Snap snap, Pan2DHitInfo[] hits) {
    
    PAN_CtlPoint wldOrigin = snap.getOrigin();
    double minDist = Double.MAX_VALUE; 
    // Starts with the first entry so a result is returned even when no hit has a hit point; that
    // entry may itself be null or lack a point.
    Pan2DHitInfo nearHit = hits[0]; 
    for (int index = 0; index < hits.length; index++) {
      
      if (hits[index] == null || hits[index].getHitPoint() == null) {
        continue;
      }
      
      // Any squared distance will due since its just for comparison
      double curDist = wldOrigin.distanceSquareFrom (hits[index].getHitPoint());
      if (curDist < minDist) {
        minDist = curDist;
        nearHit = hits[index];
      }
    }
    
    return nearHit;    
  }
  
  /**
   * Determine threshold delay in milliseconds for measurement to complete
   * when after snap timer used to cycle between snap to and next locator.
   * This method exists to allow for overriding to turn off this feature.
   *
   * @return number of milliseconds to keep searching for nearby geometry.
   */
  protected int getSnapTimeout() {
    return SNAP_TIMEOUT;
  }
  
  
  // -- Instance Methods - Scheduler
  
  /**
   * Get the scheduler, creating it on first use with the snap
   * delay and the snap timeout.
   */
  private SnapScheduler getScheduler() {
  
    if (scheduler == null) {
      // The timeout is read once at creation, so an override of getSnapTimeout must not depend on
      // later state.
      scheduler = new SnapScheduler(this, SNAP_DELAY, getSnapTimeout());
    }
    
    return scheduler;
  }
  

  // --  Instance Methods - Reporting
  
  /**
   * Apply details from hit to make a user friendly description
   * of the hit.
   *
   * @param hit with details gathered from query
   * @see #isGeometrySnap()
   */
  protected String describeHit(Pan2DHitInfo hit) {

    if (hit == null) {
      return null;
    }
    
    String description = null;
    String snapType = null;
    
    if (isGeometrySnap()) {

      if (hit.getGeometry() == null) {
        return null;
      }
      
      switch ( hit.getGeometry().getGeometryType()) {

        case 2 :
          description = Resources.loadDialogString("LINE");
          break;
        case 4 :
          description = Resources.loadDialogString("ARC");
          break;
        case 8 :
          description = Resources.loadDialogString("POLYGON");
          break;
        case 32 :
          description = Resources.loadDialogString("RECTANGLE");
          break;
        default:
          description = Resources.loadDialogString("AREA_GEOMETRY");
      }

    }
    else { //Vertex
      
      PAN_CtlPoint location = new PAN_CtlPoint(hit.getHitPoint());
      
      // Convert back to reference coordinate.
      PAN_CtlFileInfo dwgInfo = getVueBean().getFileInfo();              
      // Only for file type 2 with non-zero scale is the insertion undone, so division by zero
      // cannot happen; e.g. x 25, offset 5, scale 2 gives 10.
      if (dwgInfo.getType() == 2
          && dwgInfo.getInsertion().scale.x != 0 
          && dwgInfo.getInsertion().scale.y != 0) {
        
        // Remove the insertion offset and scale
        location.x -= dwgInfo.getInsertion().offset.x;
        location.x /= dwgInfo.getInsertion().scale.x;
        
        location.y -= dwgInfo.getInsertion().offset.y;
        location.y /= dwgInfo.getInsertion().scale.y;
      }
      
      // Add point type
      switch (hit.getSnappingType()) {
        
        case 1:
          snapType = Resources.loadDialogString("ECAD_ENDPOINT");
          break;

        case 2:
          snapType = Resources.loadDialogString("ECAD_MIDPOINT");
          break;

        case 4:
          snapType = Resources.loadDialogString("ECAD_CENTERPOINT");
          break;
           
        default:
          snapType = "";    
      } 
        
      // getCallback must be set before point descriptions are built, since it formats the
      // coordinates.
      description = snapType + "(" +
          getCallback ().formatNumber (location.getX()) + ", " +
          getCallback ().formatNumber (location.getY()) + ")" ;      
    }
    // Prefix with the entity type
    String entityType = hit.getEntityType();
    if (description != null && entityType != null && !entityType.trim().equals("")) {
       if (snapType != null && snapType.equals("")) {
          // When the snap type is empty the entity type is repeated before the coordinates.
          description  = entityType+ " : " + entityType + description;
       } else {
          description  = entityType+ " : " + description;
       }
    }
        
    return description;
  }
     

  // -- Event Callbacks
  
  /** 
   * Clears the pending hit on certain file events.
   *
   * @param event file state
   */
  public void onFileEvent(VueEvent event) {
    
    switch (event.getEvent()) {
      
      case VueEvent.ONACTIVEVIEW:
      case VueEvent.ONSETFILE:
      case VueEvent.ONSETTINGFILE:
      case VueEvent.ONSETPAGE:
        // These file events make any parked hit out of date, so it is dropped.
        setPendingHit((Pan2DHitInfo) null);
        break;  
    }
  }

  /**
   * Monitor the model; when the hit query completes, commit the
   * pending hit.
   *
   * @param event information about the model modification
   */    
  public void onModelEvent(VueModelEvent event) {
  
    switch (event.getType()) {
      
      case VueModelEvent.ONENTITYCHANGED:
        
        // Move filled hit to holder for active drawing
        commitPendingHit();
        break;
    }
  }
  
  /**
   * The last hit query finished; fill in the details of the pending hit
   * and make it the last hit.
   */
  private void commitPendingHit() {      
    
    synchronized(lock) {
      // Runs under the lock so a new query from mouse movement cannot clear the pending hit while
      // it is being filled.
      if (pendingHit != null) {
         Pan2DHitInfo hit = pendingHit;         
         fillHitDetails(hit);         //Transfer over to new stage
         lastHit = hit;
         pendingHit = null;
      }      
    }    
  }
  
  /**
   * Obtain entity name from Vue for the handle given in the hit.  If hit
   * either due identify or snap failed to include point associated with hit,
   * then extract location attribute. If no location, no snap point
   * set on hit; user will have to pick a different kind of hit ...
   *
   * @param hit from Vue identify/snap process with access to entity handle
   */
  private void fillHitDetails(Pan2DHitInfo hit) {

    if (hit == null) {
      return;
    }
            
    // Get name to create user friendly message
    VueBean vueBean = getVueBean();
    Vue2DController controller =  vueBean.getController().get2DController();
    Vue2DEntity entity = controller.getEntity(hit.getHandle());     
    if (entity == null) {
      return;
    }
    
    hit.setEntityName(entity.getName());
    
    // If no hit point is provided, get location attribute.
    if (hit.getHitPoint() == null) {
      
      Object location = entity.getAttribute("Location");
      // Entity location is scaled then offset into world space, the reverse of the steps in
      // describeHit.
      if (location != null && location instanceof PAN_CtlPoint) {

        PAN_CtlPoint point = new PAN_CtlPoint( (PAN_CtlPoint) location);
        
        //Transfer to wld coordinates
        PAN_CtlFileInfo dwgInfo = getVueBean().getFileInfo();        
        PAN_CtlPoint offset = dwgInfo.getInsertion().offset; 
        PAN_CtlPoint scale =  dwgInfo.getInsertion().scale;
        if (scale != null) {
          point.scale(scale);
        }
        
        if (offset != null) {
          point.offset(offset);
        }      
        hit.setHitPoint(point);        
      }
    }      
  }

  /**
   * Set the snap mode passed to the scheduler.
   */
  public void setSnapMode(int snapMode) {
    this.snapMode = snapMode;
  }

  protected boolean isJobScheduled() {
    return jobScheduled;
  }
  
  public void setSnapping(boolean enable) {
    this.snapping = enable;
  }
  
  public boolean isSnapping() {
    return this.snapping;
  }

  /**
   * Set the snap distance used by the snap job.
   *
   * @param delay snap distance
   * @see #getSnapDistance()
   */
  public void setSnapDistance(int delay) {

    this.snapDistance = delay;
  }

  /**
   * Obtain the snap distance used by the snap job.
   * @return snap distance
   */
  public int getSnapDistance() {
    return snapDistance;
  }

  /**
   * Store the pending hit.
   * @param hit
   */
  protected void setPendingHit(Pan2DHitInfo hit) {

    synchronized (lock) {
      pendingHit = hit;
      lastHit = null;
    }
  }
  
  /**
   * Set up Snapper to snap to entities.
   * @param enable
   */
  public void setSnapEntities(boolean enable) {
    this.snapEntities = enable;
  }
  
  public boolean isSnapEntities() {
    return snapEntities;
  }

}
