package com.melsanor.smaction.dialogs;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.MeasureInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.MeshPointSource;
import com.melsanor.graphics.CursorFactory;
import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CAbstractLabel;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueHighlight;
import com.melsanor.jvue3d.util.HighlightOptionsImpl;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.markupbean.Markup;
import com.melsanor.smaction.dialogs.units.AngleUnits;
import com.melsanor.smaction.dialogs.units.UnitField;
import com.melsanor.smaction.dialogs.units.event.UnitBroadcaster;
import com.melsanor.smaction.mouseTools.SnapListener;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.smaction.profiles.CalibrationProfile;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.CompareInternalFrame;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Represents a page in Measurement dialog, which is based on mouse-ray-tracing.
 */
public abstract class MeasurePage implements SnapListener, ActionListener {

  // measurement mode
  public static final int MODE_NONE = 0;
  public static final int MODE_SINGLE = 1;
  public static final int MODE_ENTITY_COUNT = 5;

  // snap options constants
  static final int SNAP_VERTEX = 1;
  static final int SNAP_EDGE = 2;
  static final int SNAP_FACE = 4;

  private VueBasicDialog dialog;
  private CPanel panel;
  private final Vector entities = new Vector();

  // snapping data
  private SnapTool snapTool;
  private boolean snapping = false;
  private RayTraceOptionsImpl snapOptions;
  private boolean waiting = false;
  private final Hashtable entityHighlights = new Hashtable(11);
  private final Hashtable persistentHighlights = new Hashtable(11);
  private HighlightOptions lastHighlight = null;

  private UnitBroadcaster unitsManager = null;
  private int[][] supportedUnits = null; // used for UnitField arrays

  private boolean readOnly;
  private Hashtable nativeToPersistentIds = null, persistentToNativeIds = null;


private boolean extendedSnap = false;

  private EntityFilter entityFilter;

  private boolean measurementPerformed = false;

  private int measurementIndex = -1;

  public MeasurePage(VueBasicDialog dialog) {
    this.dialog = dialog;
    supportedUnits = AngleUnits.DEFAULT_UNITS;
    snapTool = new SnapTool(getFrame(), true);
    snapTool.setDefaultCursor(CursorFactory.getCursor(0));
    unitsManager = new UnitBroadcaster();
    unitsManager.addListener(this.snapTool);
    panel = GUIFactory.createPanel();
    readOnly = false;
  }

  public VueBasicDialog getDialog(){
    return dialog;
  }

  /**
   * Retrieves the GUI panel belonging to this page.
   *
   * @return The panel of the page.
   */
  public CPanel getPanel() {
    return panel;
  }

  /**
   * Sets the page to read-only mode. While in read-only mode, the user
   * won't be able to modify anything.
   *
   * @param b true to set the page read-only, false otherwise
   */
  public void setReadOnly(boolean b) {
    readOnly = b;
  }

  /**
   * @return true if the page was set to read-only, false otherwise
   */
  public boolean isReadOnly() {
    return readOnly;
  }

  /**
   * Retrieves the title of the page to be used for the tab.
   *
   * @return The title of the page
   */
  public abstract String getTitle();

  /**
   * Retrieves the snap types currently used by the page.
   *
   * @return The current snap types
   */
  public abstract short[] getCurrentTypes();

  /**
   * Sets the calibration value. The default implementation does nothing.
   */
  protected void setCalibration(double calibration) {
  }


  /**
   * Stores the calibration in the profile and applies it to the markups
   * when the markup bean is in measurement mode.
   */
  protected void applyCalibration(double calibration) {
    getVueBean().getProfile().addDouble("Measure", "Calibration", calibration);
    if (getVueBean().isMarkupModeEnabled() && getVueBean().getMarkupBean() != null &&
      getVueBean().getMarkupBean().getActionMode() == 'A'
      ) {
      // Calibration reaches existing markups only while the markup bean is in action mode 'A'. The
      // profile is updated in every case.
      Markup markups[] = getVueBean().getMarkupBean().getMarkups();
      for (int i = 0; i < markups.length; i++){
        markups[i].setCalibration(calibration);
      }
    }
  }

  /*******************************************************************************
   * MOUSE-RAY TRACING SNAPPING
   ******************************************************************************/

  /**
   * Retrieves the snap tool of this page.
   *
   * @return The snap tool
   */
  public SnapTool getSnapTool() {
    return snapTool;
  }

  /**
   * Checks whether snapping is enabled for this page.
   *
   * @return true if snapping is enabled for this page, false otherwise.
   */
  public boolean isSnapping() {
    return snapping;
  }

  /**
   * Enables/disables snap capabilities for this measurement page. When snapping
   * is enabled, the snap tool gets added and listens for mouse events
   * from the current Mouse Tool Manager. Also, any time the current page changes
   * from this <code>onActiveView(VueEvent)</code> gets called and the snap tool is
   * migrated from the mouse tool manager of the previous 3D model to the mouse
   * tool manager of the active 3D model.
   *
   * @param enabled True to enable snapping, false to disable it
   * @see #onActiveView(VueEvent)
   */
  public void enableSnapping(boolean enabled) {
    // Calling this again with the current state does nothing, so the listener is never registered
    // twice on one mouse tool manager.
    if (snapping == enabled) {
      return;
    }
    snapping = enabled;

    // Tool type 2 must match the type onActiveView uses when it moves the snap tool between beans.
    final int toolType = 2;
    SnapTool tool = getSnapTool();
    VueMouseToolManager mgr = getMouseToolManager();
    if (enabled) {
      getSnapTool().addSnapListener(this);
      mgr.setMouseListener(toolType, tool);
      mgr.setMouseMotionListener(toolType, tool);
    } else {
      getSnapTool().removeSnapListener(this);
      mgr.removeMouseListener(toolType, tool);
      mgr.removeMouseMotionListener(toolType, tool);
    }
  }

  /**
   * Returns the MouseToolManager belonging to the bean holding the 3D model
   * assigned this measure page.
   *
   * @return The mouse tool manager
   */
  public VueMouseToolManager getMouseToolManager() {
    return getVueBean().getMouseToolManager();
  }

  /**
   * Callback method notified by an snap tool or anther class capable of
   * raytracing.
   *
   * The default implementation does nothing.
   *
   * @param options Parameters for raytracing
   * @see com.melsanor.jvue3d.RayTraceOptions
   */
  public void onSnap(RayTraceOptions options) {
  }

  /**
   * Notification sent by MeasureTool ray trace.
   */
  public void onSelection(RayTraceOptions options, boolean addToList) {
    // ignore options that do not belong to the current snap options
    if ((options == null) ||
      (snapOptions == null) ||
      (((RayTraceOptionsImpl)options).getCreationTime() != snapOptions.getCreationTime())) {
      return;
    }

    RayTraceOptionsImpl opt = (RayTraceOptionsImpl) options;
    VueEntity[] entities = opt.getHitEntities();
    if ((entities == null ? 0 : entities.length) == 0) {
      return;
    }

    boolean getMass = false;

    // check mode for body, face, etc.
    final short[] types = getCurrentTypes();
    for (int t = 0; (types != null) && (t < types.length); ++t) {
      short type = types[t];
      if ((type != 2) && (type != 3)) {
        continue;
      }
     // Mass properties are requested at most once per selection. The break after the first
     // matching type (2 or 3) ends the scan whether or not a request was made.
     if( !isMeasurementSupportAvailable(entities)){
      getMass = true;
           // The waiting flag is set before the request goes out, so a quick onEntityChanged
           // callback cannot clear it before it is set.
           setWaiting(true);
           get3DController().getMassProperties(entities);
     }
      break;
    }
    final boolean getMassProps = getMass;
    // Mass properties are loaded in a background worker only when called on the event dispatch
    // thread, so the wait loop in measureEntities never blocks the UI. Off that thread the wait
    // runs inline.
    if (getMassProps && EventQueue.isDispatchThread()) {
        // The worker gets its own copy of the options, so later changes to the caller's object do
        // not reach it.
        final RayTraceOptionsImpl rt = new RayTraceOptionsImpl(opt);
        MeasureWorker mw = new MeasureWorker(this, rt, entities, getMassProps, addToList);
        mw.start();
    } else {
        measureEntities(opt, entities, getMassProps, addToList);
    }
  }

  /**
   * Measures the given entities, waiting first for mass properties
   * that are being loaded.
   */
   private void measureEntities(RayTraceOptionsImpl opt,
                                VueEntity[] entities, boolean getMassProps, boolean addToList){
          try{
            // we need to wait for mass props to be ready before measuring
            for (int trial = 0; isWaiting() && trial < 100; trial++) {
              Thread.currentThread().sleep(100);
            }
          }catch(InterruptedException ex){}
          // measure entities
          for (int i = 0; (entities != null) && (i < entities.length); ++i) {
            VueEntity e = entities[i];
            // Snapping the point uses the snap option of the options object in hand. On the worker
            // path that is the copied object, so the rewritten hit point is read back from that
            // same object just below.
            if (getMassProps) {
              snapEntityPoint(e, opt);
            }
            

            // get current hit point for entity
            EntityControlPoints ecp = new EntityControlPoints(e, opt.getHitPoint(e, null),
                opt.getHitExtra(e, null), opt.getHitNormal(e, null), opt.getHitTangent(e, null));
            addEntity(ecp, addToList);
          }
      
  }

  /**
   * Adds a new entity for the onSnap to the entity list
   *
   * @param ecp EntityControlPoint for the entity to add
   * @return the total entity count
   */
  public int addEntity(EntityControlPoints ecp, boolean reset) {
    if (ecp != null) {
      getEntities().addElement(ecp);
    }
    return getEntityCount();
  }

  /**
   * Retrieves the list of all entity control points
   *
   * @return A vector containing all entity control points
   * @see EntityControlPoints
   */
  public Vector getEntities() {
    return entities;
  }

  /**
   * Retrieves the current number of entities being traced.
   *
   * @return The number of entities being traced at this point
   */
  public int getEntityCount() {
    return getEntities().size();
  }

  /**
   * @return true if a measurement was previously performed
   * for some data
   */
  public boolean isMeasurementPerformed() {
    return measurementPerformed;
  }

  void setMeasurementPerformed(boolean measurementPerformed) {
    this.measurementPerformed = measurementPerformed;
  }

  /**
   * Retrieves an entity control point given an index within the list of
   * entities
   *
   * @param index The index of the entity control point to get
   * @return An entity control point or null if index is invalid
   */
  public EntityControlPoints getEntity(int index) {
    if ((index < 0) || (index >= getEntityCount())) {
      Messages.debugMsg("Failed to get entity: index out of range:" + index);
      return null;
    }
    return (EntityControlPoints) getEntities().elementAt(index);
  }

  /**
   * Remove the reference to a given entity in the current entities list.
   *
   * @param index The index of the entity to be removed
   * @return The <CODE>EntityControlPoints</CODE> object that was removed
   * or null if the index was invalid or there were no entities
   */
  public EntityControlPoints removeEntity(int index) {
    final EntityControlPoints ecp = getEntity(index);
    if (ecp != null) {
      getEntities().removeElementAt(index);
      VueEntity e = ecp.getEntity();
      if (e != null) {
        removePersistentHighlight(e);
      }
    }
    return ecp;
  }

  /**
   * Remove the reference to a given entity in the current entities list.
   *
   * @param ecp The <CODE>EntityControlPoints</CODE> object to be removed from
   * the list
   * @return true if removal was successful, false otherwise
   */
  public boolean removeEntity(EntityControlPoints ecp) {
    boolean result = getEntities().removeElement(ecp);
    if (ecp.getEntity() != null) {
      removePersistentHighlight(ecp.getEntity());
    }
    return result;
  }

  /**
   * Clear all the entities from the list of entities.
   */
  public void clearEntities() {
    while (getEntities().size() > 0) {
      removeEntity(0);
    }
  }

  /**
   * Calls <CODE>clear</CODE> by default
   *
   * @see #clear
   */
  public void reset() {
    clear(false);
  }

  /**
   * Clears the list of entities
   *
   * @param complete If true, also clears snapping data.
   */
  public void clear(boolean complete) {
    clearEntities();
    clearPersistentHighlights();
    if (complete) {
      // stop snapping and clear highlights
      enableSnapping(false);
      clearHighlights();
      nativeToPersistentIds = null;
      persistentToNativeIds = null;
    }
    getVueBean().repaint();
  }

  /**
   * Retrieves the current types based on the measure mode and sends them to the
   * snap tool
   */
  public void updateSnapOptions() {
    enableSnapping(true);
    setSnapOptions(getCurrentTypes());
    setCalibration(
        CalibrationProfile.readCalibrationValue(getFrame().getProfile(),
                                                    getVueBean().getFileInfo().getDescription()));
  }

  /**
   * Sets snap options for the snap tool.
   */
  public boolean setSnapOptions(short[] snapTypes) {
    boolean snapFace = false;
    for (int i = 0; (snapTypes != null) && (i < snapTypes.length); ++i) {
      if (snapTypes[i] == MeasurePage.SNAP_FACE) {
        snapFace = true;
        break;
      }
    }
    // Bit 0 of the raytrace flags is set only when face snapping is requested. setSnapOptions
    // reads bit 0 and bit 1 as the two boolean options.
    byte rt = 0;
    if (snapFace) {
      rt = 1;
    }
    return setSnapOptions(snapTypes, true, rt);
  }

  public boolean setSnapOptions(short[] snapTypes, boolean updateMeasurement,
                                byte raytraceFlags) {
    return setSnapOptions(snapTypes, updateMeasurement, raytraceFlags, 0);
  }

  /**
   * Sets snap options for the snap tool.
   * @param snapTypes array of snapping tools
   * @param updateMeasurement  true to update the measurement
   * @param raytraceFlags
   * @param filterId id of snap filter. Default value is 0
   */
  public boolean setSnapOptions(short[] snapTypes, boolean updateMeasurement,
                                byte raytraceFlags, int filterId) {
    if (!isSnapping()) {
      return false;
    }
    // special case for disabling all snaps
    if ((snapTypes == null) || (snapTypes.length == 0)) {
      // clear all snaps
      updateHighlights(null);
      getSnapTool().setSnapOptions(null, false, -1);
      return true;
    }

    VueEntity filteredEntities[] = null;
    // process entity filter
    if (getEntityFilter() != null) {
      filteredEntities = get3DController().getVueEntity().getDescendants(getEntityFilter());
      // A filter that matches nothing is treated like an empty snap set. Nothing is left to snap
      // to, so highlights and options are cleared.
      if (filteredEntities == null) {
        // nothing on which to snap
        updateHighlights(null);
        getSnapTool().setSnapOptions(null, false, -1);
        return true;
      }
    }

    short[] types = convertHighlightTypes(snapTypes);
    int subIds[] = getHighlightIds(snapTypes);
    int[] entityTypes = getEntityTypes(snapTypes);
    updateHighlights(types);

    // 5.0 is passed as the first ray trace option value. Bits 0 and 1 of raytraceFlags supply the
    // two boolean options.
    RayTraceOptionsImpl opt = new RayTraceOptionsImpl(5.0,
                                                      (raytraceFlags & 1) > 0,
                                                      (raytraceFlags & 2) > 0,
                                                      entityTypes,
                                                      subIds);
    opt.setEntities(filteredEntities);

    getSnapTool().setSnapOptions(opt, updateMeasurement, filterId);
    // These options are stored only after the snap tool accepts them, so onSelection compares
    // against the options actually in use.
    snapOptions = opt;
    return true;
  }

  public short getHighlightType(short snapType){
    // Snap types 9, 10 and 11 share highlight type 0, and 2 maps to 1. Every other type keeps its
    // own value, so a type createHighlight does not know yields no highlight.
    return snapType == 9 ? (short) 0 :
                    snapType == 10 ? (short) 0 :
                    snapType == 11 ? (short) 0 :
                    snapType == 2 ? (short) 1 : snapType;

  }

  /**
   * Maps a snap type to the entity type handed to the ray tracer. Unknown types map to 0.
   */
  public int getEntityType(int type){
    switch (type) {
      case 0:
      case 9:
      case 10:
      case 11:
        return 9;
      case 1:
      case 2:
      case 3:
      case 8:
      case 12:
        return 8;
      case 4:
        return 7;
      case 5:
        return 4;
      case 6:
        return 3;
      case 7:
        return 2;
    }
    return 0;
  }

  /**
   * For each short snap specifier converts it into a snap type as defined by
   * the HighlightOptions class.
   */
  protected short[] convertHighlightTypes(short[] snapTypes) {
    if (snapTypes == null) {
      return null;
    }

    short[] types = new short[snapTypes.length];
    for (int i = 0; i < snapTypes.length; i++) {
      types[i] = getHighlightType(snapTypes[i]);
    }
    return types;
  }

  /**
   * Gets the highlight IDs given the measurement mode constant from MeasurePage.
   *
   * @return Highlight IDs or null if extended snap is disabled
   */
  protected int[] getHighlightIds(short[] snapTypes) {
    // Returning null here leaves the sub ids unrestricted in the ray trace options. The extended
    // set is built only when extended snap is on.
    if (!extendedSnap || snapTypes == null) {
      return null;
    }

    // Each snap type yields at most five sub ids (type 4). Five slots per type is therefore the
    // upper bound, and the array is trimmed to the used length afterwards. For example, types {1,
    // 4} fill 2 + 5 = 7 of 10 slots, and the result has length 7.
    int[] subIds = new int[5 * snapTypes.length];
    int currentSubId = 0;
    for (int i = 0; i < snapTypes.length; i++) {
      switch (snapTypes[i]) {
        case 0:
          subIds[currentSubId++] = 1;
          break;
        case 1:
        case 2:
          subIds[currentSubId++] = 2;
          // falls through
        case 3:
        case 8:
          subIds[currentSubId++] = 3;
          break;
        case 4:
          subIds[currentSubId++] = 4;
          subIds[currentSubId++] = 5;
          subIds[currentSubId++] = 6;
          subIds[currentSubId++] = 7;
          subIds[currentSubId++] = 8;
          break;
        case 12:
          subIds[currentSubId++] = 2;
          break;
        default:
          subIds[currentSubId++] = 0;
          break;
      }
    }
    if (currentSubId < subIds.length) {
      int[] tempIds = new int[currentSubId];
      for (int i = 0; i < currentSubId; i++) {
        tempIds[i] = subIds[i];
      }
      subIds = tempIds;
    }
    return subIds;
  }

  protected int[] getEntityTypes(short[] snapTypes) {
    if(snapTypes == null) {
      return null;
    }
    int[] entityTypes = new int[snapTypes.length];
    for (int i = 0; i < snapTypes.length; ++i) {
       entityTypes[i] = getEntityType(snapTypes[i]);
    }
    return entityTypes;
  }

  /**
   * @return Retrieves the last snap options that were input to
   * <CODE>setSnapOptions</CODE>.
   */
  protected RayTraceOptionsImpl getSnapOptions() {
    return snapOptions;
  }

  /**
   * Retrieves the first entity found in a result from ray tracing.
   * @param res Ray tracing result.
   * @return first entity found
   */
  protected VueEntity getFirstEntity(RayTraceOptions res) {
    if (res == null) {
      return null;
    }
    VueEntity[] ents = ((RayTraceOptionsImpl)res).getHitEntities();
    // Only the first hit is returned. An empty array would throw here.
    return ents != null ? ents[0] : null;
  }

  /**
   * Retrieves the 3D point used for the measurement of a given entity.
   *
   * @param ecp Entity control points used for an entity
   * @return 3D point for the given entity, if the entity is valid, null otherwise
   */
  protected PAN_CtlPoint getEntityPoint(EntityControlPoints ecp) {
    return ecp != null ? new PAN_CtlPoint(ecp.getPointA()) : null;
  }

  /**
   * Snaps the point of an entity to the one indicated by an override option.
   * @param ent entity to snap.
   * @param opt RayTraceOptions to override.
   */
  private void snapEntityPoint(VueEntity ent, RayTraceOptionsImpl opt) {
    if ((ent == null) || (ent.getType() != VueEntity.TYPE_EDGE)) {
      return;
    }

    PAN_CtlPoint p = null;
    switch (opt.getSnapOption()) {
      case SNAP_EDGE:
        // Edge hits snap to the edge midpoint. Option 3 snaps to the arc center, and other options
        // keep the traced hit point.
        VueEdgeInfo edgeInfo = (VueEdgeInfo)ent.getEntityInfo();
        p = edgeInfo.getMiddlePoint(p);
        break;
      case 3:
        p = ((VueEdgeInfo) ent.getEntityInfo()).getArcInfo().getCenter(p);
        break;
    }

    if (p == null) {
      return;
    }

    // The snapped point is local to the entity and is moved into world space here, in place,
    // before it replaces the hit point.
    opt.setHitPoint(ent, ent.getEntityTransform().getCompleteTransform(null).transform(p, p));
  }

  /*******************************************************************************
  * ENTITY HIGHLIGHT
  *******************************************************************************/

  /**
   * Gets the hashtable containing entity highlights for this
   * measure page.
   * @see HighlightOptions
   */
  protected Hashtable getEntityHighlights() {
    return entityHighlights;
  }

  /**
   * Gets the last set highlight for this measure page
   * @see HighlightOptions
   */
  protected HighlightOptions getLastHighlight() {
    return lastHighlight;
  }

  /**
   * Retrieves a highlight in the current list of entity highlights based on
   * its type as defined in HighlightOptions class.
   *
   * @param type Highlight type
   * @see HighlightOptions
   */
  protected HighlightOptions getHighlightByType(short type) {
    return (HighlightOptions) getEntityHighlights().get(
        new Short(type));
  }

  /** Enables highlights for the requested types and disables all other highlights. */
  protected void updateHighlights(short[] types) {
    HighlightOptions oldHighlight = null;


    // disable all the highlights
    Enumeration e = getEntityHighlights().elements();
    while (e.hasMoreElements()) {
      oldHighlight = (HighlightOptions) e.nextElement();
      getVueHighlight().enableHighlight(false, oldHighlight);
    }

    // enable the highlights for the requested types, creating them if necessary
    for (int i = 0; (types != null) && (i < types.length); ++i) {
      short type = types[i];
      HighlightOptions highlight = getHighlightByType(type);
      // Existing highlights are turned back on rather than recreated. A new highlight is added
      // already enabled and stored in the table by createHighlight.
      if (highlight != null) {
        getVueHighlight().enableHighlight(true, highlight);
      } else {
        highlight = createHighlight(type);
      }
    }
  }

  /**
   * This method takes a type as defined by the HighlightOptions
   * class and creates a HighlightOptions with a specific color.
   * The values are stored in a hashtable so that different
   * instances of this object will refer to the same color
   *
   * @param type The type of the highlight to create
   * @return A highlight options for the specified type or null if
   * type is invalid
   * @see HighlightOptions
   */
  protected HighlightOptions createHighlight(short type) {
    int entityType = 0;
    int subId = 0;
    int colorCode = 6;
    int specifiers[] = null;

    // get snap specifier description
    switch (type) {
      case 0:
        entityType = 9;
        colorCode = 7;
        specifiers = new int[]{1};
        break;
      case 1:
        entityType = 8;
        colorCode = 8;
        break;
      case 3:
        entityType = 8;
        colorCode = 8;
        specifiers = new int[]{3};
        break;
      case 4:
      // Type 4 and any unknown type yield no highlight, so updateHighlights skips them without
      // error.
      default:
        return null;
      case 8:
        entityType = 8;
        colorCode = 8;
        specifiers = new int[]{3};
        break;
      case 12:
        entityType = 8;
        colorCode = 8;
        specifiers = new int[]{2};
        break;
    }

    Color color = getColor(colorCode);

    VueEntity entities[] = null;

    // process entity filter
    if (getEntityFilter() != null) {
      entities = get3DController().getVueEntity().getDescendants(getEntityFilter());
      // With a filter set, no highlight is created for an empty match. updateHighlights will try
      // again on each later call.
      if (entities == null) {
        // nothing on which to snap
        return null;
      }
    }

    HighlightOptions options = new HighlightOptionsImpl(
        entities, true, color.getRGB(), new int[]{entityType}, specifiers);
    ((HighlightOptionsImpl)options).setLabel(this.getClass().getName());

    getEntityHighlights().put(new Short(
        type), options);
    getVueHighlight().addHighlight(options);
    return options;
  }

  /** Removes all highlights present in this class. */
  protected void clearHighlights() {
    Enumeration e = getEntityHighlights().elements();
    while (e.hasMoreElements()) {
      removeHighlight( (HighlightOptions) e.nextElement());
    }
    // The table is cleared only after every entry has been removed from the VueHighlight, so none
    // is left orphaned.
    getEntityHighlights().clear();
  }

  /**
   * Removes a highlight from current hashtable
   *
   * @param options Highlight to be removed or null if highlight does
   * not exist
   * @return true if the highlight was removed, false otherwise
   */
  protected boolean removeHighlight(HighlightOptions options) {
    if (options != null) {
      try {
        getVueHighlight().removeHighlight(options);
        return true;
      }
      catch (RuntimeException ex) {
        return false;
      }
    }
    return false;
  }

  /** Retrieves the VueHighlight object associated with the current VueBean. */
  public VueHighlight getVueHighlight() {
    return get3DController().getHighlight();
  }

  /**
   * Gets the hashtable containing persistent highlights for this
   * measure page.
   * @see HighlightOptions
   */
  protected Hashtable getPersistentHighlights() {
    return persistentHighlights;
  }

  /**
   * Retrieves a persistent highlight for an entity if the highlight exists and
   * is valid.
   *
   * @param ent Entity to be highlighted
   * @return A persistent highlight for the given entity if the highlight exists
   * and is valid, null otherwise
   */
  protected HighlightOptions getPersistentHighlight(VueEntity ent) {
    if (ent == null) {
      return null;
    }

    Object o = getPersistentHighlights().get(ent);
    if (o instanceof HighlightOptions) {
      return (HighlightOptions) o;
    }
    return null;
  }

  protected int getEntityHighlightType(VueEntity entity) {
   int type = entity.getType();
   if(!(type == VueEntity.TYPE_VERTEX || type == VueEntity.TYPE_EDGE)) {
     type = 7; // highlight whole component
   }
   return type;
  }

  /** Outputs highlight without recording it. */
  protected void outputHighlight(VueEntity entity) {
    // Reversible mode is off only while the highlight is drawn, so this output is not recorded for
    // later erasure.
    getSnapTool().setReversibleMode(false);

    HighlightOptionsImpl options = new HighlightOptionsImpl(
        entity, true, 0, new int[]{getEntityHighlightType(entity)}, null);
    getVueHighlight().outputHighlight(options, getSnapTool());

    getSnapTool().setReversibleMode(true);
  }

  /**
   * Adds a persistent highlight to the current list of entity highlights
   * (present in the hash table) and creates a new VueHighlight for it.
   *
   * @param entity Entity to be highlighted
   * @param color the color for the highlight
   * @return A highlight object for the given entity, if successful or null
   * otherwise
   */
  protected HighlightOptions addPersistentHighlight(VueEntity entity, Color color) {
    if ((entity == null) || (color == null)) {
      Messages.error("Falied to create persistent highlight: " + (entity ==
          null ? "Entity" : "Color") + " not valid");
      return null;
    }
    
    // Inside a CompareInternalFrame, component entities (type 4) get a normal highlight object
    // instead of the color attribute.
    boolean bInner = (getFrame().getActiveView() instanceof CompareInternalFrame);
    int hlType = getEntityHighlightType(entity);
    // For a component outside compare mode, the color is stored as an entity attribute, and the
    // table value is the Color itself rather than HighlightOptions. Null is returned in this case
    // even though the highlight took effect.
    if (!bInner && hlType == 7 && entity.getType() == VueEntity.TYPE_BODY) {
      entity.getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_HIGHLIGHT_COLOR, color);
      getPersistentHighlights().put(entity, color);
      return null;
    }
    HighlightOptions options = new HighlightOptionsImpl(
        entity, true, color.getRGB(), new int[]{getEntityHighlightType(entity)}, null);

    ((HighlightOptionsImpl)options).setLabel(this.getClass().getName());

    getVueHighlight().addHighlight(options);
    getPersistentHighlights().put(entity, options);
    return options;
  }


  /**
   * @see #addPersistentHighlight
   **/
  protected HighlightOptions addDefaultHighlight(VueEntity entity) {
    return addPersistentHighlight(entity, getColor(6));
  }

  /**
   * Removes a persistent highlight from the current hashtable.
   * It also removes the VueHighlight object associated
   * with the given highlight.
   *
   * @param ent Entity hosting the highlight to be removed.
   * @return true if the highlight was removed, false otherwise.
   * @see VueHighlight#removeHighlight
   */
  protected boolean removePersistentHighlight(VueEntity ent) {
    if (ent == null) {
      Messages.debugMsg("Failed to remove highlight: null entity!");
      return false;
    }
    // The table holds either a Color (attribute highlight) or HighlightOptions. Each kind is
    // undone its own way.
    Object o = getPersistentHighlights().remove(ent);
    if (o instanceof Color) {
      ent.getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_HIGHLIGHT_COLOR, null);
      return true;
    }
    return removeHighlight( (HighlightOptions) o);
  }

  /** Removes all persistent highlights from the current hashtable.
   * It also removes all the VueHighlight objects associated
   * with the highlights present in the hash table.
   */
  protected void clearPersistentHighlights() {
    Enumeration enum0 = getPersistentHighlights().keys();
    while (enum0.hasMoreElements()) {
      VueEntity ent = (VueEntity) enum0.nextElement();
      Object o = getPersistentHighlights().get(ent);
      // Both value kinds are undone before the table is cleared, the same way
      // removePersistentHighlight does for a single entity.
      if (o instanceof Color) {
        ent.getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_HIGHLIGHT_COLOR, null);
      } else {
        removeHighlight( (HighlightOptions) o);
      }
    }

    getPersistentHighlights().clear();
  }

  protected Profile getProfile() {
    return getFrame().getProfile();
  }

  /** Retrieves the color associated with the predefined constant from the MeasurePage class. */
  protected Color getColor(int code) {
    return SMColorsConfiguration.getColor(getProfile(), code);
  }

  private void initIdMaps() {
    VueEntity root = get3DController().getVueEntity();
    nativeToPersistentIds = Vue3DUtil.getNativeToPersistentIdMap(root, null);
    persistentToNativeIds = Vue3DUtil.getPersistentToNativeIdMap(root, null);
  }

  private int mapNativeId(int val, boolean save) {
    // The id maps are built lazily on first use and kept until the active view changes or the page
    // is cleared completely. They then reflect the model as it was when built.
    if (nativeToPersistentIds == null) {
      initIdMaps();
    }

    Integer i = (Integer) (save ? nativeToPersistentIds : persistentToNativeIds).
        get(new Integer(val));
    // Ids missing from the map pass through unchanged, so a lookup never fails.
    return i != null ? i.intValue() : val;
  }

  /**
   * Retrieves the persistent highlight id's in the following form:
   * data[i][0] - ID of the entity's parent
   * data[i][1] - entity's ID
   * data[i][2] - entity's type
   * data[i][3] - color (as retrieved by the associated HighlightOptions object)
   *
   * @return The persistent highlight state
   */
  protected int[][] getPersistentHighlightState() {
    final Enumeration enum0 = getPersistentHighlights().keys();

    // Rows follow the table's enumeration order, which Hashtable does not define.
    int[][] data = new int[getPersistentHighlights().size()][4];
    for (int i = 0; enum0.hasMoreElements(); ++i) {
      VueEntity ent = (VueEntity) enum0.nextElement();
      VueEntity top = ent.getParent();
      data[i][0] = mapNativeId(top.getID(), true);
      // Only component ids go through the persistent mapping. Other entity ids are stored as they
      // are, relative to their mapped parent.
      if (ent.getType() == VueEntity.TYPE_BODY) {
        data[i][1] = mapNativeId(ent.getID(), true);
      }
      else {
        data[i][1] = ent.getID();
      }
      data[i][2] = ent.getType();
      Object o = getPersistentHighlights().get(ent);
      // An attribute highlight keeps its Color and a normal one its HighlightOptions, so the color
      // is read from whichever is stored.
      data[i][3] = (o instanceof Color) ? ((Color)o).getRGB() : ((HighlightOptions) o).getHighlightColor();
    }

    return data;
  }

  /**
   * Restores persistent highlights from the data generated by <CODE>getPersistentHighlightState</CODE>.
   * First it clears all the current highlights and then it tries to recreate them based on the information received
   * from the data parameter. If the entity does not exist, the highlight is ignored.
   *
   * @param data The persistent highlights to be restored in the same format as that returned from
   * <CODE>getPersistentHighlightState</CODE>
   * @see #getPersistentHighlightState
   */
  protected void restoreHighlights(int[][] data) {
    clearPersistentHighlights();

    if (data != null) {
      Vue3DController ctrl = get3DController();
      for (int i = 0; i < data.length; i++) {
        VueEntity ent = null;
        // Components are looked up directly by their mapped id. Other types are rebuilt from their
        // parent and a local id, the reverse of getPersistentHighlightState.
        if (data[i][2] == 4) {
          ent = ctrl.findEntity(mapNativeId(data[i][1], false));
        }
        else {
          VueEntity top = ctrl.findEntity(mapNativeId(data[i][0], false));
          if (top != null) {
            // use the id to create a highlight entity based on the top entity
            ent = ctrl.getHighlight().createHighlightEntity(
          	  data[i][1], data[i][2], top);
          }
        }

        // Rows whose entity cannot be found are skipped without error.
        if (ent != null) {
          addPersistentHighlight(ent, new Color(data[i][3]));
        }
      }
    }
  }

  /**
   * Retrieves the manager currently managing UnitField objects
   * @return The current units manager or null if none exists
   */
  protected UnitBroadcaster getUnitsManager() {
    return unitsManager;
  }

  /**
   * Sets the units manager for this measure page. The manager is used to
   * create and synchronize text fields displaying measurement values.
   *
   * @param manager An UnitBroadcaster object
   */
  protected void setUnitsManager(UnitBroadcaster manager) {
    unitsManager = manager;
  }

  /**
   * Retrieves the units currently supported for this page/manager
   */
  public int[][] getSupportedUnits() {
    return supportedUnits;
  }

  /**
   * Sets new units for this page.
   */
  public void setSupportedUnits(int[][] units) {
    supportedUnits = units;
  }

  /**
   * Retrieves the unit currently used by the units manager of this page
   * for the given unit type
   * @return The current unit
   */
  public int getCurrentUnit(int unitType) {
    return getUnitsManager().getUnit(unitType);
  }

  /**
   * Retrieves the length unit used in the current model
   * @return The length unit of the current model or the default file unit
   * if the model has none.
   */
  public int getModelUnit() {
    int currUnits = getVueBean().getFileInfo().getInsertion().units;
    // 65535 means the file has no units, so the profile default is used. That default falls back
    // to 1 when it is unset.
    if (currUnits == 65535) {
      currUnits = getDefaultFileUnit();
    }
    return currUnits;
  }

  /**
   * Retrieves the default file unit stored in the profile
   * @return The default file unit
   */
  public int getDefaultFileUnit() {
    return getProfile().getInteger("Options", "DEFAULTFILEUNITS",
                        1);
  }

  public void actionPerformed(ActionEvent e) {
  }

  public void onEntityChanged() {
		// Clears the flag that measureEntities polls, which ends its wait early.
		setWaiting(false);
  }

  public void onCoordinateSystemChanged() {
  }

  public void onSelectionChanged() {
  }

  public void snapPoint(MeasureInfo info) {
  }

  public void updateOnRemoteEvent(MeasureInfo info) {
  }

  void setMeasurementIndex(int index) {
    this.measurementIndex = index;
  }

  int getMeasurementIndex(){
    return this.measurementIndex;
  }
  
  public void notifyMeasureEvent(MeasureInfo info){
    // Slot 0 of the info carries the measurement index, which is -1 until setMeasurementIndex is
    // called.
    info.addInfo(0,new Integer(getMeasurementIndex()));
    VueModelEvent modelEvent = new VueModelEvent(VueModelEvent.ONMEASUREEVENTS,null,null,info);
    getVueBean().getVueEventBroadcaster().notifyListeners(modelEvent);
  }

  public void windowIconified(WindowEvent e) {
  }

	protected void setWaiting(boolean b) {
		waiting = b;
	}

	protected boolean isWaiting() {
		return waiting;
	}

  public void draw(Graphics g) {
    getSnapTool().draw(g);
  }

  /**
   * Draws a point marker at the given location on the screen
   *
   * @param g The graphics context to draw to
   * @param pt The point at which to draw the marker
   * @param style The type of marker to draw: 0 for a square, 1 for a cross
   * @return true if successful
   */
  protected boolean drawPointMarker(Graphics g, PAN_CtlPoint pt, int style) {
    if (pt == null) {
      return false;
    }
    boolean okay = true;
    try {
      // get the point's screen position
      PAN_CtlPoint p = null;
      p = get3DController().worldToClient(pt, p);
      int x = (int) (p.x), y = (int) (p.y);

      // Both markers span about 7 pixels around the point. The square is 6 by 6 starting 3 pixels
      // up and left of it.
      final int RADIUS = 3;

      switch (style) {
        case 1:
          // draw a big X
          g.setColor(getColor(6));
          // Three offset diagonals in each direction give the X a line width of about 3 pixels.
          g.drawLine(x - RADIUS, y - (RADIUS + 1), x + RADIUS, y + (RADIUS - 1));
          g.drawLine(x - RADIUS, y - RADIUS, x + RADIUS, y + RADIUS);
          g.drawLine(x - RADIUS, y - (RADIUS - 1), x + RADIUS, y + (RADIUS + 1));
          g.drawLine(x - RADIUS, y + (RADIUS - 1), x + RADIUS, y - (RADIUS + 1));
          g.drawLine(x - RADIUS, y + RADIUS, x + RADIUS, y - RADIUS);
          g.drawLine(x - RADIUS, y + (RADIUS + 1), x + RADIUS, y - (RADIUS - 1));
          break;
        case 0:
          g.setColor(getColor(6));
          g.fillRect(x - RADIUS, y - RADIUS, RADIUS * 2, RADIUS * 2);
          g.setColor(Color.black);
          g.drawRect(x - RADIUS, y - RADIUS, RADIUS * 2, RADIUS * 2);
          break;
        default:
          Messages.error("Failed to draw point: Style not supported");
      }
    }
    catch (Throwable e) {
      okay = false;
    }

    return okay;
  }

  /**
   * Draws a thin line from p1 to p2.
   *
   * @param g The graphics context to draw into.
   * @param pt1 The starting point of the vector
   * @param pt2 The ending point of the vector
   * @return true if the draw was successful
   */
  protected boolean drawSegment(Graphics g, PAN_CtlPoint pt1, PAN_CtlPoint pt2) {
    if ( (pt1 == null) || (pt2 == null)) {
      Messages.debugMsg("Failed to draw line: Input arguments are not valid");
      return false;
    }

    boolean okay = true;
    try {
      final PAN_CtlPoint temp = new PAN_CtlPoint();
      get3DController().worldToClient(pt1, temp);
      int x1 = (int) temp.x;
      int y1 = (int) temp.y;

      get3DController().worldToClient(pt2, temp);
      int x2 = (int) temp.x;
      int y2 = (int) temp.y;

      g.setColor(getColor(6));

      // Three slightly offset lines make the segment about 3 pixels thick.
      g.drawLine(x1 - 1, y1, x2 - 1, y2);
      g.drawLine(x1, y1, x2, y2);
      g.drawLine(x1, y1 + 1, x2 + 1, y2 + 1);
    }
    catch (Throwable e) {
      okay = false;
    }

    return okay;
  }

  protected boolean drawPolyline(Graphics g, Enumeration e) {
    if (e == null) {
      return false;
    }

    PAN_CtlPoint temp = null;

    boolean okay = true;
    try {
      // loop through all the points in the list and draw the lines
      while (e.hasMoreElements()) {
        // The first point only seeds the start position. Each later point draws one segment, so
        // fewer than two points draw nothing and still return true.
        if (temp == null) { // get the first point
	  temp = (PAN_CtlPoint) e.nextElement();
	  temp = get3DController().worldToClient(temp, null);
          continue;
        }

        // transform the x, y from world to screen coordinates
        int x1 = (int) temp.x;
        int y1 = (int) temp.y;
        // The end point is written into temp, so it becomes the start of the next segment.
        get3DController().worldToClient((PAN_CtlPoint) e.nextElement(), temp);
        int x2 = (int) temp.x;
        int y2 = (int) temp.y;

        g.setColor(getColor(6));
        g.drawLine(x1 - 1, y1, x2 - 1, y2);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1, y1 + 1, x2 + 1, y2 + 1);
      }
    }
    catch (Throwable ex) {
      okay = false;
    }
    return okay;
  }

  /*
  * Draws a thin arrow from p1 along the direction p2. The length of the
  * arrow is a quarter of the radius of the model extents.
  *
  * @param Graphics - the graphics context to draw into
  * @param point1 - the start of the vector
  * @param point2 - the direction of the vector
  * @param c - the color for the vector
  *
  * @return true if the draw was successful
  */
  protected boolean drawArrowVector(Graphics g, PAN_CtlPoint pt1,
                                 PAN_CtlPoint pt2, Color c) {
    if ( (pt1 == null) || (pt2 == null) || (c == null)) {
      Messages.debugMsg("Failed to draw vector: Input arguments are not valid");
      return false;
    }

    // based on the radius of the original object, create an arrow
    double length = get3DController().getModelExtents().getMaxExtents().getRadius() / 4.0;

    // get the end point of the vector
    PAN_CtlPoint pt3 = new PAN_CtlPoint(pt1).add(pt2, length);

    final int ARROW = 10;
    final int WIDTH = 15;
    final int HALF_WIDTH = 5;

    boolean okay = true;
    try {
      final PAN_CtlPoint temp = new PAN_CtlPoint();
      g.setColor(c);
      get3DController().worldToClient(pt1, temp);
      int px1 = (int) temp.x;
      int py1 = (int) temp.y;
      get3DController().worldToClient(pt3, temp);
      int px2 = (int) temp.x;
      int py2 = (int) temp.y;
      g.drawLine(px1 - 1, py1, px2 - 1, py2);
      g.drawLine(px1, py1, px2, py2);
      g.drawLine(px1, py1 + 1, px2 + 1, py2 + 1);

      // create a polygon for the arrow
      int points = 4;
      int xPoly[] = new int[points];
      int yPoly[] = new int[points];

      int dX = px2 - px1;
      int dY = py2 - py1;
      // line length
      double lineLength = Math.sqrt(dX * dX + dY * dY);

      // The head is a quad in screen pixels: a notch 10 px back along the line, two barbs 15 px
      // back and 5 px to each side, and the tip.
      xPoly[0] = px2 - (int) (ARROW * dX / lineLength);
      yPoly[0] = py2 - (int) (ARROW * dY / lineLength);
      xPoly[1] = px2 - (int) (WIDTH * dX / lineLength -
			      HALF_WIDTH * dY / lineLength);
      yPoly[1] = py2 - (int) (WIDTH * dY / lineLength +
			      HALF_WIDTH * dX / lineLength);
      xPoly[2] = px2;
      yPoly[2] = py2;
      xPoly[3] = px2 - (int) (WIDTH * dX / lineLength +
			      HALF_WIDTH * dY / lineLength);
      yPoly[3] = py2 - (int) (WIDTH * dY / lineLength -
			      HALF_WIDTH * dX / lineLength);

      g.fillPolygon(xPoly, yPoly, points);
    }
    catch (Throwable e) {
      okay = false;
    }

    return okay;
  }

/**
 *  Loads button information.
 *
 *@parameter  buttonName  name of button to be used as lookup in resource file.
 *@return      Object array containing button information. index 0 has text,
 *      index 1 has Icon, index 2 has tooltip.
 */
  protected Object[] loadDialogParts(String buttonName) {
    final StringBuffer sb = Resources.loadDialogStringBuffer(buttonName);
    final String text = Resources.nextPart(sb);
    final CIcon icon = IconCache.loadIcon(Resources.nextPart(sb));
    final String tooltip = Resources.nextPart(sb);

    return new Object[] {text, icon, tooltip};
  }

/**
 *  Creates button form properties file based on <code>buttonName</code>.
 *
 *@parameter  buttonName  name of button to be used as lookup in resource file.
 *@return   formatted button, with listener.
 */
  protected CButton createButton(String buttonName) {
    CButton button = GUIFactory.createButton();
    Object[] parts = loadDialogParts(buttonName);
    if (parts[0] != null) {
    }
    if (parts[1] != null) {
      button.setIcon( (CIcon) parts[1]);
    }
    if (parts[2] != null) {
      button.setToolTipText( (String) parts[2]);
    }
    button.addActionListener(this);
    button.setPreferredSize(new Dimension(30, 30));
    setButtonSelected(button, false);

    return button;
  }

  /**
   *  Sets the buttion selected if true, default if false.
   */
  protected void setButtonSelected(CAbstractButton button, boolean selected) {
    button.setSelected(selected);
    if (button instanceof CButton) {
      if (selected) {
        button.setBorder(GUIFactory.createBevelBorder(
         1, Color.white, Color.lightGray, Color.black, Color.darkGray));
      } else {
        button.setBorder(GUIFactory.createEtchedBorder());
      }
    }
    button.setBorderPainted(true);
  }

/**
 *  Loads icon based on the package and <code>iconName</code>.
 *
 *@parameter  label  label for which set the icon.
 *@parameter  iconName  name of icon to be loaded.
 */
  protected void setLabelIcon(CAbstractLabel label, String iconName) {
    iconName = getDialogText(iconName);
    String c = getClass().getName();
    String path = "/";
    // A class name uses dots, so lastIndexOf('/') is normally -1. The whole name is then tokenized
    // and the URL fallback below is skipped.
    int pos = c.lastIndexOf('/');
    // create a path based on the package name
    // e.g. if the class name is com.melsanor.util.Util then
    // resulting path is /com/melsanor/util/
    final StringTokenizer st = new StringTokenizer(c.substring(pos + 1), ".");
    // The loop drops the last token, the simple class name, so only package segments form the
    // path. For example, a.b.C gives "/a/b/".
    for (int i = 1, count = st.countTokens(); i++ < count; ) {
      path += st.nextToken() + '/';
    }
    final String imagePath = path + "images/";

    CIcon icon = null;
    if (icon == null) {
      icon = IconCache.loadIcon(imagePath + iconName);
    }
    if (icon == null && pos != -1) { // if still not found, try the URL prefix
      String url = "URL:" + getClass().getName().substring(0,pos);
      icon = IconCache.loadIcon(url + "/" + iconName);
      if (icon == null) {
        icon = IconCache.loadIcon(url + imagePath + iconName);
      }
    }
    if (icon == null) {
      Messages.debugMsg("Failed to download icon from path " + iconName);
    }
    else {
      label.setIcon(icon);
    }
  }

/**
 *  Get current vue bean.
 */
  protected VueBean getVueBean() {
    return getFrame().getActiveView().getVueBean();
  }

  /*******************************************************************************
  * UTILITIES
  *******************************************************************************/

  /**
   * Formats a value to be displayed to the number of decimal places and digits
   * specified by the dialog.
   */
  protected final String formatLength(double d){
    return Util.formatDouble(d,getDecimalPlaces(),getSignificantDigits(), true);
  }

  /**
   * Formats a value to be displayed to the specified number of decimal places
   * and the digits specified by the dialog.
   */
  protected final String formatValue(double d, int decimalPlaces){
    return Util.formatDouble(d,getDecimalPlaces(),decimalPlaces,true);
  }

  /**
   * Formats a value to be displayed to the specified number of decimal places
   * and digits.
   */
  protected final String formatValueWithScale(double d, int decimalPlaces, int significantDigits){
    return Util.formatDouble(d,decimalPlaces,significantDigits,true);
  }

  protected Vue3DController get3DController() {
    return getVueBean().getController().get3DController();
  }


   protected VueFrame getFrame() {
     return getDialog().getFrame();
   }

  protected CButton createDialogButton(String key){
    return getDialog().createButton(key);
  }

  protected CLabel createDialogLabel(String key){
    return getDialog().createLabel(key);
  }


  protected CCheckBox createDialogCheckBox(String key){
    return getDialog().createCheckBox(key);
  }

  protected CRadioButton addRadioButton(String resource, CButtonGroup cl, ActionListener listener){
    return getDialog().addRadioButton(resource,cl,listener);
  }

    protected int getDecimalPlaces(){
      return getDialog().getIntegralDigitsNumber();
    }

    protected int getSignificantDigits(){
      return getDialog().getDigitsNumber();
    }

    protected String getDialogText(String key){
      return getDialog().getString(key);
    }

  protected String getDialogString(String path, String name){
    getDialog();
    return VueBasicDialog.loadString(path, name);
  }

  /*******************************************************************************
  * EXTENDED SNAP
  *******************************************************************************/
  protected void setExtendedSnap(boolean extendedSnap){
    this.extendedSnap = extendedSnap;

  }

  /*******************************************************************************
  * ENTITY FILTER
  *******************************************************************************/

  /**
   * Sets the filter to restrict ray tracing this page.
   * For example: to measure only geometry or holes, PMI, all visible entities, etc.
   */
  public void setEntityFilter(EntityFilter filter){
    this.entityFilter = filter;
  }

  public EntityFilter getEntityFilter(){
    return entityFilter;
  }

  /**
   * Tells whether a VueEntity is measurable.
   */
  protected boolean isEntityMeasurable(VueEntity entity){
    int type = entity.getType();

    // Vertices, edges and faces are judged by their parent. An entity counts as measurable only
    // when that parent, or the entity itself otherwise, has type 5.
    if (type == VueEntity.TYPE_FACE ||
       type == VueEntity.TYPE_EDGE ||
       type == VueEntity.TYPE_VERTEX) {
      entity = entity.getParent();
    }

    if(entity != null) {
      return (entity).getType() == VueEntity.TYPE_PMI;
    }
    else {
      return false;
    }
  }

   public void onActiveView(VueEvent event){
     VueBean activeBean = getVueBean();
     nativeToPersistentIds = null;
     persistentToNativeIds = null;

     // do nothing if this is not a 3d page
     if (!activeBean.is3dPage()) {
       return;
     }

     // reset the page and enable snapping
     // (this gets called when the active page changes)
     reset();
     snapOptions = null;

     VueBean oldBean = (VueBean) event.getParameter();

     // if snapping is enabled and the new active bean is different than
     // the old one, migrate the snap tool from the old bean's mouse tool manager
     // to the new bean's mouse tool manager
     if (isSnapping() && (oldBean != null) && (oldBean != activeBean)) {
       int toolType = 2;
       SnapTool tool = getSnapTool();
       oldBean.getMouseToolManager().removeMouseListener(toolType, tool);
       oldBean.getMouseToolManager().removeMouseMotionListener(toolType, tool);
       activeBean.getMouseToolManager().setMouseListener(toolType, tool);
       activeBean.getMouseToolManager().setMouseMotionListener(toolType, tool);
     }
     updateSnapOptions();

   }

  protected void setMeasurementUnits(int unit){
    getProfile().addInteger(
       "Options",
       "MEASUREMENTUNITS",
       unit
       );
  }

  /**
   * @return the currently active measurement unit
   */
  protected int getMeasurementUnits(){
    return getProfile().getInteger(
      "Options",
      "MEASUREMENTUNITS",
      1
      );
  }

  public void updateLengthUnitFromProfile(){
  }

   /**
    * Legacy coordinate fields construct.
    */
   public static final class CoordFields implements TextListener {

     UnitField xUnitField;

     UnitField yUnitField;

     UnitField zUnitField;

     CLabel xLabel;
     CLabel yLabel;
     CLabel zLabel;
     CTextField xTextField;
     CTextField yTextField;
     CTextField zTextField;
     CTextField coordTextField;




     private final MeasurePage page;

     public CoordFields(MeasurePage page){
       this.page = page;
       // X
       xLabel = page.getDialog().createLabel("XX");
       xTextField = GUIFactory.createTextField();
       xTextField.setEditable(false);
       // X unit field
       xUnitField = new UnitField(
         xTextField,
         1,
         page.getDecimalPlaces(),
         page.getSignificantDigits(),
         page.getModelUnit()
         );
       page.getUnitsManager().addListener(xUnitField);
       xUnitField.setSupportedUnits(page.getSupportedUnits());
       // Y
       yLabel = page.getDialog().createLabel("YY");
       yTextField = GUIFactory.createTextField();
       yTextField.setEditable(false);
       // Y unit field
       yUnitField = new UnitField(
         yTextField,
         1,
         page.getDecimalPlaces(),
         page.getSignificantDigits(),
         page.getModelUnit()
         );
       page.getUnitsManager().addListener(yUnitField);
       yUnitField.setSupportedUnits(page.getSupportedUnits());
       // Z
       zLabel = page.createDialogLabel("ZZ");
       zTextField = GUIFactory.createTextField();
       zTextField.setEditable(false);
       // Only the Z field notifies this object. The combined text is refreshed from it and from
       // every explicit setter.
       zTextField.addTextListener(this);
       // Zunit field
       zUnitField = new UnitField(
         zTextField,
         1,
         page.getDecimalPlaces(),
         page.getSignificantDigits(),
         page.getModelUnit()
         );
       page.getUnitsManager().addListener(zUnitField);
       zUnitField.setSupportedUnits(page.getSupportedUnits());

       coordTextField = GUIFactory.createTextField();
       coordTextField.setEditable(false);

     }

     /**
      * Retrieve the label for the X component
      * @return the X label
      */
    public CLabel getxLabel() {
      return xLabel;
    }

     /**
      * Retrieve the label for the Y component
      * @return the Y label
      */
    public CLabel getyLabel() {
      return yLabel;
    }

     /**
      * Retrieve the label for the Z component
      * @return the Z label
      */
    public CLabel getzLabel() {
      return zLabel;
    }

    /**
     * Retrieves the text field that contains the X value
     * @return The text field for the X value
     */
    public CTextField getxTextField_GUI() {
      return xTextField;
    }

     /**
      * Retrieves the text field that contains the Y value
      * @return The text field for the Y value
      */
    public CTextField getyTextField_GUI() {
      return yTextField;
    }

     /**
      * Retrieves the text field that contains the Z value
      * @return The text field for the Z value
      */
    public CTextField getzTextField_GUI() {
      return zTextField;
    }

    public CTextField getCoordTextField_GUI() {
      return coordTextField;
    }


     /**
      * Sets the point to display in this field. This method
      * takes care of converting the point to the current
      * actived coordinate system
      * @param point The point to convert and set in the field
      */
     public void setPoint(PAN_CtlPoint point) {
       int unit = page.getModelUnit();
       PAN_CtlPoint p = null;
       CoordinateSystem system = page.get3DController().
                 getCoordinateSystem().getActiveSystem();
       if (system != null) {
         p = CoordinateSystem.getCoordinate(point,null,null,system);
       }
       else {
         // if no system exists then no need to convert
         p = point;
       }

       // Components smaller than 1e-4 are shown as 0, so tiny leftovers from the transform do not
       // print as values like -0.00001.
       if (Math.abs(p.x) < 1e-4) {
         p.x = 0.0;
       }
       if (Math.abs(p.y) < 1e-4) {
         p.y = 0.0;
       }
       if (Math.abs(p.z) < 1e-4) {
         p.z = 0.0;
       }

       xUnitField.setValue(p.x, unit, page.getSignificantDigits());
       yUnitField.setValue(p.y, unit, page.getSignificantDigits());
       zUnitField.setValue(p.z, unit, page.getSignificantDigits());

       updateCoordText();
     }

     /**
      * Retrieve the value associated with this field converting
      * from the current active coordinate system to world.
      * @return An world point
      */
     public PAN_CtlPoint getPoint() {
       int unit = page.getModelUnit();
       PAN_CtlPoint p = new PAN_CtlPoint(
         xUnitField.getValueInUnit(unit),
         yUnitField.getValueInUnit(unit),
         zUnitField.getValueInUnit(unit));
       CoordinateSystem system = page.get3DController().
                 getCoordinateSystem().getActiveSystem();
       if (system != null) {
         // The conversion writes into p, so the returned point is the same object, now in world
         // coordinates.
         return CoordinateSystem.getCoordinate(p,system,p,null);
       }
       else {
         // if no system then no need to convert
         return p;
       }
     }

     public void setCalibration(double calibration){
       xUnitField.setScale(calibration);
       yUnitField.setScale(calibration);
       zUnitField.setScale(calibration);
       updateCoordText();
     }

     /**
      * Clears all the text fields
      */
     public void clear() {
        xUnitField.clear();
        yUnitField.clear();
        zUnitField.clear();
        updateCoordText();
     }

     public void textValueChanged(TextEvent e){
       updateCoordText();
     }

     private void updateCoordText(){
       coordTextField.setText("");
       String xString = xTextField.getText();
       String yString = yTextField.getText();
       String zString = zTextField.getText();

       // The combined text stays empty unless all three fields hold text.
       if("".equals(xString) || "".equals(yString) || "".equals(zString)){
         return;
       }
       else{
         String coordString = new StringBuffer().append("( ")
                .append(xString)
                .append(", ")
                .append(yString)
                .append(", ")
                .append(zString)
                .append(" )")
                .toString();
        coordTextField.setText(coordString);
       }
     }
   }

   /**
    * Checks whether measurement is supported for the given entities and
    * their descendants.
    *
    * @param entities VueEntity array containing entities for which measurement is calculated.
    * @return true if measurement is available, false otherwise.
    *
    */
  public boolean isMeasurementSupportAvailable(VueEntity[] entities) {
    boolean ok = true;
    for (int i = 0; (entities != null) && (i < entities.length); ++i) {
	GeomEntity g = entities[i].getGeometry();
	// Sub-entities (types above 6) with no geometry of their own use their parent's geometry.
	if (g == null && entities[i].getType() > 6) {
	    g = entities[i].getParent().getGeometry();

	}
	if (g != null) {
	    MeshPointSource m = g.getGeometry();
	    Evaluator eval = g.getTopology();
	    // Returns false as soon as one entity has valid mesh points or degenerate topology,
	    // without checking the rest.
	    if (m != null && m.isValid() || (eval != null && eval.isDegenerate())) {
		return false;
	    }
	}
	// The recursion checks every entity's children. Once a subtree reports false, the remaining
	// children are not checked, though the geometry test above still runs for the rest of this
	// level.
	if (ok) { // don't do recursive call when it's not needed
	    ok = isMeasurementSupportAvailable(entities[i].getChildren());
	}
    }
    return ok;
  }

  // Lets the measure thread run the measurement of its page
  static void measureEntitiesStatic(MeasurePage page, RayTraceOptionsImpl opt,
                                    VueEntity[] entities, boolean getMassProps, boolean addToList) {
    page.measureEntities(opt, entities, getMassProps, addToList);
  }

}
