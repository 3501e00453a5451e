/*
 * Runs the minimum-distance measurement page: the user fills two sets of entities, picked in the
 * 3D view or through an ancestor popup, and the page asks the 3D controller for the shortest
 * distance between the sets. It then shows the distance and both end points and draws the
 * connecting segment. Picking, list clicks and button actions all feed the two entity vectors; the
 * active set is tracked only by the second arrow button's selected state. Each change is broadcast
 * as a MeasureInfo, and updateOnRemoteEvent replays such a record. A computed result is cached per
 * selection pair, and a simplify job is queued when the dialog closes with OK.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.CompareState;
import com.melsanor.core.Constants;
import com.melsanor.core.MeasureInfo;
import com.melsanor.core.PAN_CtlEntityHeader;
import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.PAN_CtlMinimumDistance;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.TreeModifier;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.dialogs.VuePlainDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.smaction.dialogs.units.UnitComboController;
import com.melsanor.smaction.dialogs.units.UnitField;
import com.melsanor.util.Messages;
import com.melsanor.util.Units;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

public class MinDistancePage
   extends MeasurePage
   implements KeyListener, ItemListener, MouseListener
{
   /**
    * Column width for the read-only distance text field.
    */
   private final static int DISTANCE_FIELD_COLUMNS = 9;
   /**
    * Keys of the MeasureInfo entries that buildMeasureInfo writes and updateOnRemoteEvent reads
    * back, so the numbers must match on both ends.
    */
   private final static int INFO_KEY_MODE = 1;
   private final static int INFO_KEY_TWO = 2;
   private final static int INFO_KEY_THREE = 3;
   private final static int INFO_KEY_DISTANCE = 4;
   private final static int INFO_KEY_UNIT_INDEX = 5;
   private final static int INFO_KEY_FIRST_POSITION = 6;
   private final static int INFO_KEY_SECOND_POSITION = 7;
   private final static int INFO_KEY_EIGHT = 8;
   private final static int INFO_KEY_SNAP_INDICES = 9;
   private final static int INFO_KEY_FIRST_ENTITIES = 11;
   private final static int INFO_KEY_SECOND_ENTITIES = 13;
   private final static int COORD_FIELD_COLUMNS = 25;
   /**
    * Preferred size of each scrolled entity list, used by both set panels.
    */
   private final static Dimension LIST_PREFERRED_SIZE =
      new Dimension(120, 60);

   /**
    * MinDistanceListener instances told of each completed computation by notifyListeners, in the
    * order they were added.
    */
   private Vector listeners = new Vector();

   /* The CRadioButton to select the geometry snapping.
    */
   private CRadioButton geometryButton;
   /* The CRadioButton to select the entity mode snapping.
    */
   private CRadioButton entityButton;
   /* The CButton to enable the vertex snapping.
    */
   private CButton snapVertexButton;
   /* The CButton to enable the edge snapping.
    */
   private CButton snapEdgeButton;
   /* The CButton to enable the face snapping.
    */
   private CButton snapFaceButton;

   /**
    * Enabled by updateComputeButton only while both sets are non-empty, no result is held and the
    * page is writable.
    */
   private CButton computeButton;
   private CList firstList;
   private CList secondList;
   private CButton firstArrowButton;
   private CButton secondArrowButton;
   private CButton firstClearButton;
   private CButton secondClearButton;

   /**
    * Keeps the unit combo box and the units manager in step, and supplies the unit chosen for
    * setMeasurementUnits.
    */
   private UnitComboController unitComboController;
   /**
    * Formats the computed distance into distanceField and converts it back to model units for the
    * broadcast record.
    */
   private UnitField unitFieldController;

   /**
    * Show the two end points of the result; cleared by resetSide and reformatted by
    * onCoordinateSystemChanged.
    */
   private CoordFields firstCoordFields;
   private CoordFields secondCoordFields;

   /* The CComboBox for the measurement units.
    */
   private CComboBox unitComboBox;
   /* The unit CLabel.
    */
   private CLabel unitLabel;
   /* The minimum distance CTextField.
    */
   private CTextField distanceField;

   /** a popup menu to select one of the ancestors of the picked entity */
   private CPopupMenu popupMenu = null;

   /**
    * The entities of set 1 and set 2; whichever one isSecondSide selects receives picks, deletes
    * and popup choices.
    */
   private Vector firstEntities = new Vector();
   private Vector secondEntities = new Vector();

   /* The PAN_CtlMinimumDistance resulting from the computation.
    */
   protected PAN_CtlMinimumDistance minimumDistance = null;

   /**
    * Last computation with copies of the selections it used, letting computeDistance skip the 3D
    * call when the same sets are computed again.
    */
   private MinDistanceSelection cachedResult = null;
   /**
    * End points received from a remote MeasureInfo; draw uses them only when no local result
    * exists.
    */
   private PAN_CtlPoint firstPoint = null;
   private PAN_CtlPoint secondPoint = null;

   /**
    * Set by each new 3D computation and consumed by clear(true), so one simplify job is queued per
    * closed dialog and only if a computation ran.
    */
   private boolean pendingSimplify = false;

   /**
    * Constructs a new <code>MinDistancePage</code>.
    *
    * @param owner The parent dialog
    */
   public MinDistancePage(VueBasicDialog owner)
   {
      // initComponents must run before buildPanel, since the panels add the components it creates.
      super(owner);

      initComponents();
      buildPanel();

      setEntityFilter(new EntityTypeFilter(4));
   }

   /**
    * Broadcasts the page state whenever options are given, then tells the base class whether face
    * snapping is on. Face snapping counts as on when any option equals 4, the value
    * getCurrentTypes adds for the face button; for example {1, 4} passes byte 1 and {0} passes
    * byte 0.
    */
   public boolean setSnapOptions(short[] options)
   {
      if (options != null)
         notifyMeasureEvent(buildMeasureInfo());
      boolean faceSnap = false;
      for (int i = 0; options != null && i < options.length; i++)
      {
         if (options[i] == 4)
         {
            faceSnap = true;
            break;
         }
      }
      return super.setSnapOptions(options, false, (byte)(faceSnap ? 1 : 0));
   }

   /**
    * On release of an assembly, part or body that is already in the active set, either itself or
    * through an ancestor, shows the ancestor popup at the pick point (shifted 5 pixels up and
    * left) and does not forward the pick. Every other pick goes to the base class, except null
    * options, nothing picked, or a PMI or wire entity.
    */
   public void onSelection(RayTraceOptions options, boolean onDown)
   {
      if (options == null) return;

      VueEntity selectedEnt = getFirstEntity(options);
      if (selectedEnt == null) return;
      if (isExcludedEntity(selectedEnt)) return;

      if (!onDown && isSelectableType(selectedEnt))
      {
         Vector vector = activeEntities();
         if (findEntityInVector(vector, selectedEnt, true) == null) {}
         else
         {
            if (popupMenu != null) popupMenu.hide();
            popupMenu = buildPopupMenu(selectedEnt);
            PAN_CtlPoint globalPoint = options.getCenter(null);
            popupMenu.show(getVueBean().getClientArea(),
               (int)globalPoint.x - 5, (int)globalPoint.y - 5);
            return;
         }
      }
      super.onSelection(options, onDown);
   }

   /**
    * A face, edge or vertex is judged by its parent, so a face of a wire or a PMI entity is
    * rejected just like the PMI or wire itself.
    */
   private boolean isExcludedEntity(VueEntity vueEntity)
   {
      int type = vueEntity.getType();
      if (type == VueEntity.TYPE_FACE ||
          type == VueEntity.TYPE_EDGE ||
          type == VueEntity.TYPE_VERTEX)
         vueEntity = vueEntity.getParent();

      if (vueEntity != null)
      {
         int parentType = vueEntity.getType();
         if (parentType == VueEntity.TYPE_PMI ||
             parentType == VueEntity.TYPE_WIRE)
               return true;
      }
      return false;
   }

   /**
    * Computes the minimum distance between the two sets of entities.
    */
   private void computeDistance()
   {
      // The button stays disabled after this call; updateComputeButton re-enables it only once the
      // lists are filled again and the result is gone.
      computeButton.setEnabled(false);

      // With an empty set nothing is computed and no message is shown; the result is simply
      // cleared.
      if (firstEntities.isEmpty() || secondEntities.isEmpty())
      {
         minimumDistance = null;
         return;
      }
      // reuse the previous result if the entities have not changed
      if ((cachedResult != null) &&
          (firstEntities.equals(cachedResult.firstSelection)) &&
          (secondEntities.equals(cachedResult.secondSelection)))
      {
         // Vector.equals compares element by element in order, so the same entities added in
         // another order miss the cache.
         minimumDistance = cachedResult.distance;
      }
      else
      {
         // The camera and node modifiers are pushed into the 3D state before the query and
         // restored afterwards, so the computation sees the view as displayed.
         get3DController().set3DState(buildTreeModifier());
         minimumDistance = get3DController().getMinimumDistance(
                                        toEntityHeaders(firstEntities),
                                        toEntityHeaders(secondEntities));

         // The selections are cloned because actionPerformed empties the live vectors right after
         // this call, which would otherwise alter the cached key.
         cachedResult = new MinDistanceSelection(this,
            (Vector)firstEntities.clone(), (Vector)secondEntities.clone(),
            minimumDistance);
         pendingSimplify = true;
         get3DController().restore3DState(null);
      }
      // A failed computation shows a warning and returns before the fields, drawing, broadcast and
      // listeners are touched, so the page shows no result.
      if (minimumDistance == null)
      {
         String title = VuePlainDialog.loadString("JVUE_SHORTNAME", "VueFrame");
         String message = getDialogText("MSG_UNABLE_TOCOMPUTE_MINDIST");
         GUIFactory.createOptionPane().showMessageDialog(
            getDialog().getOwnerComponent(), message, title, 2);
         return;
      }
      PAN_CtlPoint firstPosition = minimumDistance.getFirstPosition();
      PAN_CtlPoint secondPosition = minimumDistance.getSecondPosition();
      firstCoordFields.setPoint(firstPosition);
      secondCoordFields.setPoint(secondPosition);

      int decimalPlaces = getSignificantDigits();
      int modelUnit = getModelUnit();
      // A model unit of 65535 is passed to the field as unit 1.
      if (modelUnit == 65535) modelUnit = 1;
      unitFieldController.setValue(minimumDistance.getDistance(),
                             modelUnit, decimalPlaces);

      // Paints straight onto the client area's current Graphics instead of waiting for a repaint,
      // so the segment appears at once.
      draw(getVueBean().getClientArea().getGraphics());
      notifyMeasureEvent(buildMeasureInfo());

      setLabelIcon(firstArrowButton, "DIST_ARROW_ICON_OFF");
      setLabelIcon(secondArrowButton, "DIST_ARROW_ICON_OFF");

      // Listeners hear of the result only on success, after the page state has been broadcast.
      setMeasurementPerformed(true);
      notifyListeners();
   }

   /**
    * Faces, edges and vertices are sent as their parent's ID with their own ID as sub-entity ID;
    * other entities use their own ID and -1. For example, a face with ID 12 under an entity with
    * ID 3 gives header (3, 12, face type), while a part with ID 7 gives (7, -1, part type).
    */
   private PAN_CtlEntityHeader[] toEntityHeaders(Vector vector)
   {
      PAN_CtlEntityHeader[] entityHeaders =
         new PAN_CtlEntityHeader[vector.size()];
      for (int i = 0; i < vector.size(); i++)
      {
         VueEntity vueEntity = (VueEntity)vector.elementAt(i);
         int id = vueEntity.getID();
         int subEntityID = -1;
         int type = vueEntity.getType();
         if (type == VueEntity.TYPE_FACE ||
             type == VueEntity.TYPE_EDGE ||
             type == VueEntity.TYPE_VERTEX)
         {
            subEntityID = id;
            id = vueEntity.getParent().getID();
         }
         entityHeaders[i] =
            new PAN_CtlEntityHeader(id, subEntityID, type);
      }
      return entityHeaders;
   }

   /**
    * Dispatches every button and popup-menu action of the page. Most branches first drop an
    * existing result, because any change of sides, mode or snap types makes it stale. Snap options
    * are refreshed only for branches that set the flag, and the compute button state is
    * re-evaluated after every action.
    */
   public void actionPerformed(ActionEvent ae)
   {
      boolean updateSnapOptions = false;
      Object source = ae.getSource();

      if (source == firstClearButton)
      {
         // resetSide switches the active side again itself; only the second clear button
         // broadcasts the new state here.
         setArrowState(false);
         resetSide(false);
      }
      else
      if (source == secondClearButton)
      {
         setArrowState(true);
         resetSide(true);
         notifyMeasureEvent(buildMeasureInfo());
      }
      else
      if (source == firstArrowButton)
      {
         // Choosing a side drops any shown result before the side becomes active.
         if (minimumDistance != null) reset();
         setArrowState(false);
         notifyMeasureEvent(buildMeasureInfo());
         updateSnapOptions = true;
      }
      else
      if (source == secondArrowButton)
      {
         if (minimumDistance != null) reset();
         setArrowState(true);
         notifyMeasureEvent(buildMeasureInfo());
         updateSnapOptions = true;
      }
      else
      if (source == entityButton)
      {
         if (minimumDistance != null) reset();
         updateSelector();

         // Entity mode greys out the vertex, edge and face buttons but keeps their selected state,
         // so geometry mode restores it later.
         enableSnapping(true);
         snapVertexButton.setEnabled(false);
         snapEdgeButton.setEnabled(false);
         snapFaceButton.setEnabled(false);
         updateSnapOptions = true;
      }
      else
      if (source == geometryButton)
      {
         if (minimumDistance != null) reset();

         snapVertexButton.setEnabled(true);
         snapEdgeButton.setEnabled(true);
         snapFaceButton.setEnabled(true);
         enableSnapping(true);
         updateSelector();
         updateSnapOptions = true;
      }
      else
      if (source == snapVertexButton)
      {
         if (minimumDistance != null) reset();
         // These are plain buttons used as toggles, so the selected state is flipped by hand.
         setButtonSelected(snapVertexButton, !snapVertexButton.isSelected()); // toggle button
         updateSnapOptions = true;
      }
      else
      if (source == snapEdgeButton)
      {
         if (minimumDistance != null) reset();
         setButtonSelected(snapEdgeButton, !snapEdgeButton.isSelected()); // toggle button
         updateSnapOptions = true;
      }
      else
      if (source == snapFaceButton)
      {
         if (minimumDistance != null) reset();
         setButtonSelected(snapFaceButton, !snapFaceButton.isSelected()); // toggle button
         updateSnapOptions = true;
      }
      else
      if (source == computeButton)
      {
         // After computing, each set keeps the highlight only on the entity named by the result's
         // header, and then both vectors are emptied. The lists therefore show nothing while the
         // result is displayed, and the compute button stays disabled until new entities are
         // added.
         computeDistance();

         // keep the highlight only on the entities that define the minimum distance
         PAN_CtlEntityHeader firstHeader = null;
         PAN_CtlEntityHeader secondHeader = null;
         if (minimumDistance != null)
         {
            firstHeader = minimumDistance.getFirstEntityHeader();
            secondHeader = minimumDistance.getSecondEntityHeader();
         }
         restoreSelection(firstEntities, firstHeader);
         firstEntities.removeAllElements();

         restoreSelection(secondEntities, secondHeader);
         secondEntities.removeAllElements();

         refreshList(true);
         refreshList(false);

         // Picking is switched off while a result is shown; reset turns it back on.
         enableSnapping(false);

         get3DController().getSelector().set(null);
      }
      else
      if (source instanceof CMenuItem &&
          ((CMenuItem)source).getName().startsWith("000")) // popup menu, 3 zeros
      {
         // Menu item names are "000" followed by the depth built by buildPopupMenu, so parsing
         // "0002" gives 2, which means walking two parents up from the picked entity.
         CMenuItem item = (CMenuItem)source;
         int key = new Integer(item.getName()).intValue();
         VueEntity vueEntity = getFirstEntity(getSnapOptions());
         while (vueEntity != null && key-- > 0)
            vueEntity = vueEntity.getParent();
         if (vueEntity != null)
         {
            // The first call drops the matching entry or adds the entity; the second call makes
            // sure the chosen entity ends up in the active list, replacing any ancestor or
            // descendant that was there.
            addEntity(new EntityControlPoints(vueEntity, null), true);
            addEntity(new EntityControlPoints(vueEntity, null), false);
         }
         popupMenu = null;
      }
      else
         super.actionPerformed(ae);

      if (updateSnapOptions)
         updateSnapOptions();

      updateComputeButton();
   }

   /**
    * Outside read-only mode, turns model-tree deselection and the selection highlight off, sets
    * the tree's selection colour for the active side, and resynchronises the active list with the
    * 3D selector before the base class applies the snap types.
    */
   public void updateSnapOptions()
   {
      if (isReadOnly())
      {
         enableSnapping(false);
         return;
      }
      Boolean deselect = Boolean.FALSE;
      setTreeSelection(deselect, getSelectionColor(isSecondSide()));

      getFrame().putProperty("SelectionHighLight", deselect);

      onSelectionChanged();
      super.updateSnapOptions();
   }

   /**
    * Setting the same points again lets the coordinate fields reformat them for the new coordinate
    * system; nothing happens without a local result.
    */
   public void onCoordinateSystemChanged()
   {
      if (minimumDistance != null)
      {
         PAN_CtlPoint firstPosition = minimumDistance.getFirstPosition();
         PAN_CtlPoint secondPosition = minimumDistance.getSecondPosition();

         firstCoordFields.setPoint(firstPosition);
         secondCoordFields.setPoint(secondPosition);
      }
   }

   /**
    * A local result is drawn first; otherwise the end points received from a remote record are
    * drawn, and only when both are present.
    */
   public void draw(Graphics g)
   {
      super.draw(g);
      if (minimumDistance != null)
      {
         PAN_CtlPoint firstPosition = minimumDistance.getFirstPosition();
         PAN_CtlPoint secondPosition = minimumDistance.getSecondPosition();

         drawPointMarker(g, firstPosition, 0);
         drawPointMarker(g, secondPosition, 0);
         drawSegment(g, firstPosition, secondPosition);
      }
      else
      if (firstPoint != null && secondPoint != null)
      {
         drawPointMarker(g, firstPoint, 0);
         drawPointMarker(g, secondPoint, 0);
         drawSegment(g, firstPoint, secondPoint);
      }
   }

   /**
    * Names are plain strings so the set contents can travel inside a MeasureInfo.
    */
   private Object[] entityNames(boolean second)
   {
      Vector vector = second ? secondEntities : firstEntities;
      Object[] names = new Object[vector.size()];
      for (int i = 0; i < vector.size(); i++)
      {
         VueEntity vueEntity = (VueEntity)vector.elementAt(i);
         names[i] = vueEntity.toString();
      }
      return names;
   }

   /**
    * Snapshot of the page state in model units. The mode, both name lists, the distance and the
    * unit index are always present. The two positions are added only when a local result exists,
    * and the highlight indices only when at least one is persistent.
    */
   private MeasureInfo buildMeasureInfo()
   {
      MeasureInfo info = new MeasureInfo(1, 4);

      info.addInfo(INFO_KEY_MODE, new Boolean(isSecondSide()));
      info.addInfo(INFO_KEY_FIRST_ENTITIES, entityNames(false));
      info.addInfo(INFO_KEY_SECOND_ENTITIES, entityNames(true));

      // The distance is read back from the field in model units so that the receiver can format it
      // in its own unit.
      double distance = unitFieldController.getValueInUnit(getModelUnit());
      info.addInfo(INFO_KEY_DISTANCE, new Double(distance));
      info.addInfo(INFO_KEY_UNIT_INDEX, new Integer(unitComboBox.getSelectedIndex()));

      if (minimumDistance != null)
      {
         info.addInfo(INFO_KEY_FIRST_POSITION, minimumDistance.getFirstPosition());
         info.addInfo(INFO_KEY_SECOND_POSITION, minimumDistance.getSecondPosition());
      }

      int[][] highlights = getPersistentHighlightState();
      if (highlights.length > 0)
         info.addInfo(INFO_KEY_SNAP_INDICES, highlights);

      return info;
   }

   /**
    * Replays a record built by buildMeasureInfo and expects its mode, distance and unit-index
    * entries to be present. Only the list display is filled from the names; firstEntities and
    * secondEntities are left unchanged, so a later compute still uses the local sets.
    */
   public void updateOnRemoteEvent(MeasureInfo info)
   {
      setArrowState(((Boolean)info.getInfo(INFO_KEY_MODE)).booleanValue());

      Double distance = (Double)info.getInfo(INFO_KEY_DISTANCE);
      int decimalPlaces = getSignificantDigits();
      unitFieldController.setValue(
         distance.doubleValue(), getModelUnit(), decimalPlaces);

      unitComboBox.setSelectedIndex(
         ((Integer)info.getInfo(INFO_KEY_UNIT_INDEX)).intValue());

      firstList.setListData((Object[])info.getInfo(INFO_KEY_FIRST_ENTITIES));
      secondList.setListData((Object[])info.getInfo(INFO_KEY_SECOND_ENTITIES));

      firstPoint = (PAN_CtlPoint)info.getInfo(INFO_KEY_FIRST_POSITION);
      secondPoint = (PAN_CtlPoint)info.getInfo(INFO_KEY_SECOND_POSITION);

      // The segment is drawn only when the record carried both positions, which happens only when
      // the sender held a result.
      if (firstPoint != null && secondPoint != null)
      {
         firstCoordFields.setPoint(firstPoint);
         secondCoordFields.setPoint(secondPoint);

         Graphics g = getVueBean().getClientArea().getGraphics();
         drawPointMarker(g, firstPoint, 0);
         drawPointMarker(g, secondPoint, 0);
         drawSegment(g, firstPoint, secondPoint);
      }
      restoreHighlights((int[][])info.getInfo(INFO_KEY_SNAP_INDICES));
   }

   /**
   * Updates the calibration factor on the distance and coordinate fields.
   *
   * @param calConstant The calibration constant.
   */
   protected void setCalibration(double calConstant)
   {
      double calibrationFactor = Units.getCalibrationFactor(
         1, calConstant);
      unitFieldController.setScale(calibrationFactor);
      firstCoordFields.setCalibration(calibrationFactor);
      secondCoordFields.setCalibration(calibrationFactor);
   }

   /**
    * Clears the whole result display and makes the given side active, but empties only that side's
    * entities. The null header makes restoreSelection remove every highlight of the side.
    */
   private void resetSide(boolean isSecondSide)
   {
      unitFieldController.clear();
      firstCoordFields.clear();
      secondCoordFields.clear();

      minimumDistance = null;
      setArrowState(isSecondSide);
      Vector vector = isSecondSide ? secondEntities : firstEntities;
      restoreSelection(vector, (PAN_CtlEntityHeader)null);
      refreshList(isSecondSide);

      //Reset the selector
      get3DController().getSelector().set(null);
   }

   /**
    * In a compare view, drops entities whose compare counterpart should not be listed. The mode is
    * the viewer's view state: 1 drops entities that are the second of their pair, 2 drops the
    * first, and 3 keeps whichever of the two comes first in the input. Entities without a compare
    * state always pass.
    */
   private VueEntity[] filterByCompareState(VueEntity[] newEntities, int mode)
   {
      Vector filtered = new Vector(newEntities.length);
      for (int i = 0; i < newEntities.length; i++)
      {
         VueEntity vueEntity = newEntities[i];

         CompareState state = (CompareState)vueEntity.getEntityAttributes().getUserAttribute(
            VueEntityAttributes.ATTRIB_COMPARE_STATE);
         if (state != null && skipCompareEntity(mode, vueEntity.getID(), state, filtered))
            continue;

         filtered.addElement(vueEntity);
      }

      VueEntity[] vueEntities = new VueEntity[filtered.size()];
      filtered.copyInto(vueEntities);
      return vueEntities;
   }

   private boolean skipCompareEntity(int mode, int id, CompareState state, Vector filtered)
   {
      switch (mode)
      {
         case 1: // isFirstVisible
            if (state.getSecondEntityID() == id)
               return true;
            break;
         case 2: // isSecondVisible
            if (state.getFirstEntityID() == id)
               return true;
            break;
         // For example, with pair (5, 9) and input [5, 9], entity 5 is kept; for 9 the counterpart
         // 5 is already in the filtered list, so 9 is skipped.
         case 3: // both FirstEntityID and SecondEntityID are visible
            int tempID = state.getFirstEntityID();
            if (tempID == id) tempID = state.getSecondEntityID();
            if (filtered.contains(get3DController().findEntity(tempID)))
               return true;
            break;
      }
      return false;
   }

   /**
    * Rebuilds the active set from the 3D selector after a selection change. Every assembly, part
    * or body in the active list is removed with its highlight, and the selector's selectable
    * entities are added back without toggling. If the selector holds anything else, updateSelector
    * pushes the cleaned list back so that only selectable entities stay selected.
    */
   public void onSelectionChanged()
   {
      Vector vector = activeEntities();
      VueEntity[] newEntities = get3DController().getSelector().get();
      int length = newEntities == null ? 0 : newEntities.length;
      // A selection that starts with the controller's own entity is not taken as a pick; the
      // selector is cleared, or reset from the active list when that list is not empty.
      if (length > 0 && newEntities[0] == get3DController().getVueEntity())
      {
         if (vector.size() == 0)
         {
            get3DController().getSelector().set(null);
         }
         else
            updateSelector();

         return;
      }

      if (length > 0)
      {
         int visibleEntities = getVueBean().getViewer().getViewState();
         if (visibleEntities != 0)
         {
            newEntities = filterByCompareState(newEntities, visibleEntities);
            length = newEntities.length;
         }
      }

      // remove all the selected entities
      for (int i = vector.size() - 1; i >= 0; i--)
      {
         VueEntity vueEntity = (VueEntity)vector.elementAt(i);
         if (isSelectableType(vueEntity))
         {
            removePersistentHighlight(vueEntity);
            vector.removeElementAt(i);
         }
      }

      boolean otherSelected = false;
      for (int i = 0; i < length; i++)
      {
         // remove is false here, so an entity already listed is kept rather than toggled off.
         if (isSelectableType(newEntities[i]))
            addEntityInternal(newEntities[i], false, false);
         else
            otherSelected = true;
      }

      refreshList(isSecondSide());
      if (otherSelected)
         updateSelector();
   }

   /**
    *
    * @param remove true to remove the entity if it is already in the active
    *        list
    */
   public int addEntity(EntityControlPoints entityControlPoints, boolean remove)
   {
      VueEntity entity = entityControlPoints == null ? null : entityControlPoints.getEntity();

      if (entity == null)
      {
         return getEntityCount();
      }
      int n = addEntityInternal(entity, remove, isSelectableType(entity));
      updateSelector();
      return n;
   }

   /**
    * Adds an entity to the active set while keeping both sets free of overlap. An entity is never
    * listed together with its own ancestor or descendant, in the same set or across the two. For
    * example, if set 1 holds a child C of A and A is added to set 2, C is dropped from set 1 and A
    * is added. If set 1 already holds A, adding C adds nothing. The return value is
    * getEntityCount() in each case.
    */
   private int addEntityInternal(VueEntity entity, boolean remove,
                   boolean checkAncestry)
   {
      if (entity == null)
         return getEntityCount();

      // Any change to a set drops the current result.
      if (minimumDistance != null) reset();

      // keep a reference to the active list
      Vector vector = isSecondSide() ? secondEntities : firstEntities;
      // keep a reference to the inactive list
      Vector otherVector = (!isSecondSide()) ? secondEntities : firstEntities;

      // if the entity has already been added
      VueEntity foundEnt = findEntityInVector(vector, entity, checkAncestry);
      // With remove set, a match (the entity or one of its listed ancestors) is taken out instead
      // and nothing is added, which makes Delete and repeated picks toggle.
      if (foundEnt != null && remove)
      {
         removePersistentHighlight(foundEnt);
         vector.removeElement(foundEnt);
         refreshList(isSecondSide());
         notifyMeasureEvent(buildMeasureInfo());
         return getEntityCount();
      }

      // This also removes the entity itself when it is listed, so a re-added entity moves to the
      // end of its list with a fresh highlight.
      if (removeMatchingEntities(entity, vector))
         refreshList(isSecondSide());
      if (removeMatchingEntities(entity, otherVector))
         refreshList(!isSecondSide());

      // if the entity is ancestor or child of any selected entity
      // try to find the entity in both lists
      if (!containsEntity(vector, entity) && !containsEntity(otherVector, entity))
      {

         vector.addElement(entity);
         refreshList(isSecondSide());

         addPersistentHighlight(entity, getSelectionColor(isSecondSide()));

         notifyMeasureEvent(buildMeasureInfo());
         updateComputeButton();
         return getEntityCount();
      }
      else
      {
         notifyMeasureEvent(buildMeasureInfo());
         return getEntityCount();
      }
   }

   /**
    * Removes all entities from the <code>Vector</code> that are the specified
    * <code>VueEntity</code> or one of its descendants.
    *
    * @param entity The entity whose descendants should be removed
    *
    * @param vector The vector from which entities should be removed
    *
    * @return Whether the vector was modified.
    */
   private boolean removeMatchingEntities(VueEntity entity, Vector vector)
   {
      // Each element's chain of parents is walked upward; a hit anywhere removes that element and
      // its highlight. The loop runs backwards so removals do not skip elements.
      boolean removed = false;
      for (int i = vector.size()-1; i >= 0; i--)
      {
         VueEntity newEntity = (VueEntity)vector.elementAt(i);
         while(newEntity != null)
         {
            if(newEntity.equals(entity))
            {
               removePersistentHighlight((VueEntity)vector.elementAt(i));
               vector.removeElementAt(i);
               removed = true;
               break;
            }
            else
            {
               newEntity = newEntity.getParent();
            }
         }
      }

      return removed;
   }

   /**
    * Returns whether the <code>Vector</code> contains the specified entity or
    * an entity that is an ancestor of the specified entity.
    */
   private boolean containsEntity(Vector vector, VueEntity entity)
   {
      // Compares by reference while walking up from the entity itself, unlike findEntityInVector,
      // which uses equals.
      VueEntity testEntity = entity;
      while (testEntity != null)
      {
         for (int j = 0; j < vector.size(); j++)
         {
            if (testEntity == vector.elementAt(j))
               return true;
         }
         testEntity = testEntity.getParent();
      }

      return false;
   }


   /**
    * Keeps at most one entity of the set: the one matching the result header, matched the same way
    * toEntityHeaders builds headers. Sheets, assemblies, parts and bodies match by ID; faces,
    * edges and vertices match by sub-entity ID and parent ID. Every entity that does not match
    * loses its highlight. With a null header nothing matches and the set is emptied. When several
    * entries match, the lowest index is the one kept.
    */
   private void restoreSelection(Vector vector, PAN_CtlEntityHeader newHeader)
   {
      if (vector == null) return;
      int keepIndex=-1;

      for (int k = vector.size() - 1; k >= 0; k--)
      {
         VueEntity vueEntity = (VueEntity)vector.elementAt(k);
         if (vueEntity != null && newHeader != null)
         switch (vueEntity.getType())
         {
            case VueEntity.TYPE_SHEET:
            case VueEntity.TYPE_ASSEMBLY:
            case VueEntity.TYPE_PART:
            case VueEntity.TYPE_BODY:
               if (vueEntity.getID() == newHeader.getID()) // global ID
               {
                  keepIndex=k;
                  continue;
               }
            break;

            case VueEntity.TYPE_FACE:
            case VueEntity.TYPE_EDGE:
            case VueEntity.TYPE_VERTEX:
               if (vueEntity.getID() == newHeader.getSubEntityID() &&
                   vueEntity.getParent() != null &&
                   vueEntity.getParent().getID() == newHeader.getID())
               {
                  keepIndex=k;
                  continue;
               }
            break;
         }
         // If we get here, we have not found to keep the Entity
         removePersistentHighlight(vueEntity);
      }

      if (keepIndex != -1)
      {
         VueEntity vueEntityToKeep = (VueEntity)vector.elementAt(keepIndex);
         vector.removeAllElements();
         vector.addElement(vueEntityToKeep);
         }
      else
      {
         vector.removeAllElements();
      }
   }

   /**
    * The arrow buttons' selected states are the only record of the active side; this turns the
    * active side's icon on, the other off, and sets the tree colour and selector to match.
    */
   private void setArrowState(boolean isSecondSide)
   {
      String name = isSecondSide ? "DIST_ARROW_ICON_OFF" : "DIST_ARROW_ICON";
      setLabelIcon(firstArrowButton, name);
      name = isSecondSide ? "DIST_ARROW_ICON" : "DIST_ARROW_ICON_OFF";
      setLabelIcon(secondArrowButton, name);
      firstArrowButton.setSelected(!isSecondSide);
      secondArrowButton.setSelected(isSecondSide);

      setTreeSelection(Boolean.FALSE, getSelectionColor(isSecondSide));
      updateSelector();
   }

   /**
    * The frame property keys are used exactly as written; whatever reads them must use the same
    * strings.
    */
   private void setTreeSelection(Boolean deselection, Color treeSelectedColor)
   {
      getFrame().putProperty("MODEL_TREE_DESLECTION", deselection);
      getFrame().putProperty("MODEL_TREE_SLECTION_COLOR", treeSelectedColor);
   }

   public void enableSnapping(boolean enable)
   {
      super.enableSnapping(enable);
   }

   /**
    * Re-enables picking, which compute had switched off, and broadcasts a record built as
    * MeasureInfo(1, 3), unlike the (1, 4) state records.
    */
   public void reset()
   {
      super.reset();
      enableSnapping(true);
      notifyMeasureEvent(new MeasureInfo(1, 3));
   }

   /**
    * Stores the snap mode and a bit mask of the geometry types: 0x01 vertex, 0x02 edge, 0x04 face.
    * For example, vertex plus face is stored as 5, and initComponents' default of 7 means all
    * three.
    */
   private void saveOptions()
   {
      getProfile().addBoolean("Options", "MIN_DIST_ENTITY_SNAP", entityButton.isSelected());

      int typeInfo = 0;
      if (snapVertexButton.isSelected())
         typeInfo |= 0x01;
      if (snapEdgeButton.isSelected())
         typeInfo |= 0x02;
      if (snapFaceButton.isSelected())
         typeInfo |= 0x04;
      getProfile().addInteger("Options", "MIN_DIST_GEOM_SNAP", typeInfo);
   }

   /**
    * Clears both sets and the result, makes set 1 active again and saves the snap options. With OK
    * it also turns tree selection and highlighting back on and queues at most one simplify job.
    */
   public void clear(boolean onOK)
   {
      setMeasurementPerformed(false);
      super.clear(onOK);
      resetSide(false);
      resetSide(true);
      setArrowState(false);
      saveOptions();
      if (onOK)
      {
         Boolean selection = Boolean.TRUE;
         setTreeSelection(selection, null);

         getFrame().putProperty("SelectionHighLight", selection);

         if (pendingSimplify)
         {
            pendingSimplify = false;
            MinDistanceSimplifyJob simplifyJob = new MinDistanceSimplifyJob(this, "Simplify Model");
            getVueBean().getRootJobGroup().add(simplifyJob);
         }
         notifyMeasureEvent(new MeasureInfo(1, 3));
      }
   }

   /**
    * Captures the current camera (model transform, position, target and up direction) and node
    * modifiers, for computeDistance to apply during the distance query.
    */
   private TreeModifier buildTreeModifier()
   {
      TreeModifier treeMod = new TreeModifier();

      VueCamera vueCamera = get3DController().getCamera();
      treeMod.setModelTransform(vueCamera.getModelTransform(null));

      treeMod.setCameraPosition(vueCamera.getCameraPosition(null));

      treeMod.setCameraTargetPosition(vueCamera.getCameraTargetPosition(null));

      treeMod.setCameraUpDirection(vueCamera.getCameraUpDirection(null));

      treeMod.setNodeModifiers(get3DController().getModifiers());

      return treeMod;
   }

   /**
    * Entity mode yields the single type 5. Geometry mode lists the selected types in the order
    * edge (1), vertex (0), face (4), trimmed to length; for example, vertex and face give {0, 4}.
    * With no type selected the result is null.
    */
   public short[] getCurrentTypes()
   {
      if (entityButton.isSelected())
      {
         short[] types = new short[1];
         types[0] = 5;
         return types;
      }
      else
      {
         short[] localTypes = new short[3];
         int cnt = 0;
         if (snapEdgeButton.isSelected())
            localTypes[cnt++] = 1;
         if (snapVertexButton.isSelected())
            localTypes[cnt++] = 0;
         if (snapFaceButton.isSelected())
            localTypes[cnt++] = 4;
         short[] types = null;
         if (cnt > 0)
         {
            types = new short[cnt];
            for (int i = 0; i < cnt; i++)
               types[i] = localTypes[i];
         }
         return types;
      }
   }

   private Color getSelectionColor(boolean second)
   {
      // Profile colour 11 is used for set 2 and 10 for set 1, both for highlights and for the
      // tree.
      return SMColorsConfiguration.getColor(getProfile(), second ? 11 : 10);
   }

   private boolean isSecondSide()
   {
      return secondArrowButton.isSelected();
   }

   /**
    * Returns the list element equal to the entity, or, with checkAncestry, the first listed
    * ancestor found walking up, so the result may be a different entity from the one passed.
    */
   private VueEntity findEntityInVector(Vector vector, VueEntity entity,
                                        boolean checkAncestry)
   {
      if (entity == null)
         return null;

      for (int i = 0; i < vector.size(); i++)
      {
         VueEntity vueEntity = (VueEntity)vector.elementAt(i);
         if (vueEntity.equals(entity))
            return vueEntity;
      }
      if (checkAncestry)
         return findEntityInVector(vector, entity.getParent(), true);
      else
         return null;
   }

   /**
    * Only assemblies, parts and bodies count as selectable entities; sheets, faces, edges and
    * vertices do not.
    */
   private boolean isSelectableType(VueEntity vueEntity)
   {
      if (vueEntity == null) return false;
      int type = vueEntity.getType();
      switch (type)
      {
         case VueEntity.TYPE_ASSEMBLY:
         case VueEntity.TYPE_PART:
         case VueEntity.TYPE_BODY:
           return true;

         default:
            return false;
      }
   }

   /*
    * Adds the compare counterparts of the given entities to the list.
    */
   private VueEntity[] addCompanionEntities(VueEntity[] newEntities)
   {
      if (newEntities == null || newEntities.length <= 0)
         return newEntities;

      Vector vector = new Vector(newEntities.length * 2);
      for (int i = 0; i < newEntities.length; i++)
      {
         VueEntity newEntity = newEntities[i];
         vector.addElement(newEntity);

         VueEntity companion = findCompanionEntity(newEntity);
         if (companion != null)
            vector.addElement(companion);
      }

      newEntities = new VueEntity[vector.size()];
      vector.copyInto(newEntities);
      return newEntities;
   }

   private VueEntity findCompanionEntity(VueEntity newEntity)
   {
      VueEntity companion = null;
      if (newEntity != null)
      {
         CompareState state = (CompareState)newEntity.getEntityAttributes().getUserAttribute(
            VueEntityAttributes.ATTRIB_COMPARE_STATE);
         if (state != null)
         {
            // The counterpart is whichever ID of the pair is not the entity's own; a counterpart
            // ID of zero or less means there is none.
            int companionID = state.getFirstEntityID();
            if (companionID == newEntity.getID())
               companionID = state.getSecondEntityID();
            if (companionID > 0)
            {
               companion = get3DController().findEntity(companionID);
            }
         }
      }
      return companion;
   }

   /**
    * In entity mode only, makes the 3D selector show exactly the selectable entities of the active
    * set, plus their compare counterparts when the viewer is in a compare view. An empty set gives
    * the selector null.
    */
   private void updateSelector()
   {
      if (!entityButton.isSelected())
         return;

      Vector vector = activeEntities();
      Vector filteredEntities = new Vector();
      for (int i = 0; i < vector.size(); i++)
      {
         VueEntity vueEntity =  (VueEntity)vector.elementAt(i);
         if (isSelectableType(vueEntity))
            filteredEntities.addElement(vueEntity);
      }

      VueEntity[] newEntities = null;

      int filteredSize = filteredEntities.size();
      if (filteredSize > 0)
      {
         newEntities = new VueEntity[filteredSize];
         filteredEntities.copyInto(newEntities);
      }

      if (getVueBean().getViewer().getViewState() != 0)
      {
         newEntities = addCompanionEntities(newEntities);
      }

      get3DController().getSelector().set(newEntities);
   }

   private void refreshList(boolean isSecondSide)
   {
      // The list holds the VueEntity objects themselves, so keyPressed can cast the selected value
      // back to an entity.
      CList list = isSecondSide ? secondList : firstList;
      Vector vector = isSecondSide ? secondEntities : firstEntities;
      Object[] elements = new Object[vector.size()];
      for (int i = 0; i < vector.size(); i++)
         elements[i] = (VueEntity)vector.elementAt(i);
      list.setListData(elements);
   }

   /**
    * Initialize all the components for the panel.
    */
   protected void initComponents()
   {
      firstArrowButton = GUIFactory.createButton();
      setLabelIcon(firstArrowButton, "DIST_ARROW_ICON");
      firstArrowButton.addActionListener(this);

      firstClearButton = createDialogButton("CLEAR");
      firstClearButton.addActionListener(this);

      secondArrowButton = GUIFactory.createButton();
      secondArrowButton.addActionListener(this);
      setLabelIcon(secondArrowButton, "DIST_ARROW_ICON_OFF");

      secondClearButton = createDialogButton("CLEAR");
      secondClearButton.addActionListener(this);

      firstList = GUIFactory.createList();
      // Selection mode 0 is passed to both lists; mouse clicks on them switch the active side and
      // Delete removes the selected entity.
      firstList.setSelectionMode(0);
      firstList.addKeyListener(this);
      firstList.addMouseListener(this);

      secondList = GUIFactory.createList();
      secondList.setSelectionMode(0);
      secondList.addKeyListener(this);
      secondList.addMouseListener(this);

      CButtonGroup group = GUIFactory.createButtonGroup();
      entityButton = addRadioButton("ENTITY", group, this);
      geometryButton = addRadioButton("GEOMETRY", group, this);

      snapVertexButton = createButton("SM_SNAP_VERTEX");
      snapEdgeButton = createButton("SM_SNAP_EDGE");
      snapFaceButton = createButton("SM_SNAP_FACE");

      // retrieves the options from the profile
      int snapInfo = getProfile().getInteger("Options", "MIN_DIST_GEOM_SNAP", 7);
      setButtonSelected(snapVertexButton, (snapInfo & 0x01) != 0);
      setButtonSelected(snapEdgeButton, (snapInfo & 0x02) != 0);
      setButtonSelected(snapFaceButton, (snapInfo & 0x04) != 0);
      boolean entitySnap =
         getProfile().getBoolean("Options", "MIN_DIST_ENTITY_SNAP", true);
      if (entitySnap)
         entityButton.setSelected(true);
      else
         geometryButton.setSelected(true);

      // the geometry snap buttons are only enabled in geometry mode
      snapVertexButton.setEnabled(!entitySnap);
      snapEdgeButton.setEnabled(!entitySnap);
      snapFaceButton.setEnabled(!entitySnap);

      computeButton = createDialogButton("COMPUTE");
      computeButton.setEnabled(false);
      computeButton.addActionListener(this);

      distanceField = GUIFactory.createTextField();
      distanceField.setColumns(DISTANCE_FIELD_COLUMNS);
      distanceField.setEditable(false);
      unitFieldController = new UnitField(distanceField, 1,
         getDecimalPlaces(), getSignificantDigits(), getModelUnit());
      getUnitsManager().addListener(unitFieldController);
      unitFieldController.setSupportedUnits(getSupportedUnits());

      unitLabel = createDialogLabel("UNITS_");
      int[] lengthUnitList = Constants.LENGTHUNITS_LIST;

      unitComboBox = GUIFactory.createComboBox();
      unitComboController = new UnitComboController(unitComboBox,
         1, lengthUnitList, getUnitsManager(), getModelUnit());
      int measurementUnit = getProfile().getInteger("Options", "MEASUREMENTUNITS",
         1);
      unitComboController.setSelectedUnit(measurementUnit);
      unitComboBox.addItemListener(this);

      firstCoordFields = new CoordFields(this);
      secondCoordFields = new CoordFields(this);
   }

   /**
    * Set 1 box: arrow and clear buttons above the scrolled list.
    */
   protected CPanel buildFirstPanel()
   {
      CPanel buttonsPanel = GUIFactory.createPanel(new GridLayout());
      buttonsPanel.setBorder(null);
      buttonsPanel.add((Component)firstArrowButton);
      buttonsPanel.add((Component)firstClearButton);

      CScrollPane scrollPane = GUIFactory.createScrollPane(firstList);
      scrollPane.setPreferredSize(LIST_PREFERRED_SIZE);

      CPanel panel = GUIFactory.createPanel(new BorderLayout());
      panel.setBorder(GUIFactory.createTitledBorder(getDialogText("SET_1")));
      panel.add((Component)buttonsPanel, BorderLayout.NORTH);
      panel.add((Component)scrollPane, BorderLayout.CENTER);

      return panel;
   }

   protected CPanel buildSecondPanel()
   {
      CPanel buttonsPanel = GUIFactory.createPanel(new GridLayout());
      buttonsPanel.setBorder(null);
      buttonsPanel.add((Component)secondArrowButton);
      buttonsPanel.add((Component)secondClearButton);

      CScrollPane scrollPane = GUIFactory.createScrollPane(secondList);
      scrollPane.setPreferredSize(LIST_PREFERRED_SIZE);

      CPanel panel = GUIFactory.createPanel(new BorderLayout());
      panel.setBorder(GUIFactory.createTitledBorder(getDialogText("SET_2")));
      panel.add((Component)buttonsPanel, BorderLayout.NORTH);
      panel.add((Component)scrollPane, BorderLayout.CENTER);

      return panel;
   }

   /**
    * Stacks the two set boxes above a row holding the snapping-mode box and the compute button.
    */
   protected CPanel buildMainPanel()
   {
      CPanel topPanel = GUIFactory.createPanel(new StackLayout(2,
         3, 0, 0));
      topPanel.setBorder(null);
      topPanel.add((Component)buildFirstPanel());
      topPanel.add((Component)buildSecondPanel());

      CPanel typePanel = GUIFactory.createPanel(new StackLayout(4,
                                                                8, 0, 0));
      typePanel.setBorder(null);
      typePanel.add((Component)geometryButton);
      typePanel.add((Component)snapVertexButton);
      typePanel.add((Component)snapEdgeButton);
      typePanel.add((Component)snapFaceButton);

      //Build Snap panel
      CPanel snapPanel = GUIFactory.createPanel(new StackLayout(1,
         3, 0, 0));
      snapPanel.setBorder(GUIFactory.createTitledBorder(
         getDialogText("SM_SNAPPING_MODE")));
      snapPanel.add((Component)entityButton);
      snapPanel.add((Component)typePanel);

      //Build Compute button
      CPanel computePanel = GUIFactory.createPanel(new StackLayout(1,
         5, 0, 0));
      computePanel.setBorder(null);
      computePanel.add((Component)computeButton);

      //Build the panel that includes the Snap and Compute buttons panels
      CPanel snapComputePanel = GUIFactory.createPanel(new StackLayout(2,
         3, 0, 0));
      snapComputePanel.setBorder(null);
      snapComputePanel.add((Component)snapPanel);
      snapComputePanel.add((Component)computePanel);

      CPanel mainPanel = GUIFactory.createPanel(new StackLayout(1,
         3, 0, 0));
      mainPanel.setBorder(null);
      mainPanel.add((Component)topPanel);
      mainPanel.add((Component)snapComputePanel);
      return mainPanel;
   }

   /**
    * Result box: the distance with its unit selector, then the two end-point coordinate fields.
    */
   private CPanel buildResultPanel()
   {
      CPanel resultPanel = GUIFactory.createPanel(new StackLayout(1,
         3, 5, 5));
      resultPanel.setBorder(GUIFactory.createTitledBorder(
         getDialogText("MEASURED_MINDISTANCE")));

      // add the result panel
      CPanel distancePanel = GUIFactory.createPanel(new StackLayout(3,
         3, 5, 5));
      distancePanel.setBorder(null);
      distancePanel.add((Component)distanceField);
      distancePanel.add((Component)unitLabel);
      distancePanel.add((Component)unitComboBox);
      resultPanel.add((Component)distancePanel);

      CPanel positionPanel = GUIFactory.createPanel(new StackLayout(2,
         3, 5, 5));
      positionPanel.setBorder(null);
      positionPanel.add((Component)createDialogLabel("POSITION1_"));
      positionPanel.add((Component)firstCoordFields.getCoordTextField_GUI());
      firstCoordFields.getCoordTextField_GUI().setColumns(COORD_FIELD_COLUMNS);
      resultPanel.add((Component)positionPanel);

      positionPanel = GUIFactory.createPanel(new StackLayout(2,
         3, 5, 5));
      positionPanel.setBorder(null);
      positionPanel.add((Component)createDialogLabel("POSITION2_"));
      positionPanel.add((Component)secondCoordFields.getCoordTextField_GUI());
      secondCoordFields.getCoordTextField_GUI().setColumns(COORD_FIELD_COLUMNS);
      resultPanel.add((Component)positionPanel);

      return resultPanel;
   }

   /**
    * Builds the panel.
    */
   public void buildPanel()
   {
      CPanel main = getPanel();
      main.setLayout(new StackLayout(1,
         3, 5, 5));
      main.setBorder(null);
      main.setName(getTitle());
      main.add((Component)buildMainPanel());
      main.add((Component)buildResultPanel());
   }

   /**
    * Lists the entity and each selectable ancestor in turn, stopping at the first non-selectable
    * one. Items are named "000" plus the depth (0 for the entity itself), which actionPerformed
    * uses to walk back up. Entries already in the active set are shown bold, 2 points larger.
    */
   private CPopupMenu buildPopupMenu(VueEntity vueEntity)
   {
      Vector vector = activeEntities();
      CPopupMenu menu = GUIFactory.createPopupMenu();
      int key = 0;
      while (isSelectableType(vueEntity))
      {
         CMenuItem item = GUIFactory.createMenuItem();
         item.setName(new StringBuffer().append("000").append(Integer.toString(key++)).toString());
         item.setText(vueEntity.toString());
         item.addActionListener(this);

         if (findEntityInVector(vector, vueEntity, false) != null)
         {
            Font font = item.getFont();
            Font boldFont;
            if (font == null)
                boldFont = new Font("Dialog", Font.BOLD, 14);
            else
                boldFont = new Font(font.getName(), Font.BOLD, font.getSize()+2);
            item.setFont(boldFont);
         }
         menu.add(item);

         vueEntity = vueEntity.getParent();
      }
      return menu;
   }

   private Vector activeEntities()
   {
      return isSecondSide() ? secondEntities : firstEntities;
   }

   private CList activeList()
   {
      return isSecondSide() ? secondList : firstList;
   }

   /**
    * Delete takes the list's selected entity out of the active set through addEntity's toggle
    * path.
    */
   public void keyPressed(KeyEvent e)
   {
      switch (e.getKeyCode())
      {
         case KeyEvent.VK_DELETE:
            VueEntity entity = (VueEntity)activeList().getSelectedValue();
            addEntity(new EntityControlPoints(entity, null), true);
         break;
      }
   }

   public void keyReleased(KeyEvent e)
   {
   }

   public void keyTyped(KeyEvent e)
   {
   }

   public String getTitle()
   {
      return getDialogText("MIN_DISTANCE");
   }

   public void addMinDistanceListener(MinDistanceListener listener)
   {
      listeners.addElement(listener);
   }

   public void removeMinDistanceListener(MinDistanceListener listener)
   {
      listeners.removeElement(listener);
   }

   /**
    * Each listener receives the shared result object.
    */
   private void notifyListeners()
   {
      for (int i = 0; i < listeners.size(); i++)
      {
         MinDistanceListener listener = (MinDistanceListener)listeners.elementAt(i);
         listener.onMinDistanceComputed(minimumDistance);
      }
   }

   /**
    * Also disables the mode buttons, lists, arrows, clear buttons and unit box, and recomputes
    * whether compute is allowed.
    */
   public void setReadOnly(boolean status)
   {
      super.setReadOnly(status);
      geometryButton.setEnabled(!status);
      entityButton.setEnabled(!status);
      firstList.setEnabled(!status);
      secondList.setEnabled(!status);
      firstArrowButton.setEnabled(!status);
      secondArrowButton.setEnabled(!status);
      firstClearButton.setEnabled(!status);
      secondClearButton.setEnabled(!status);
      unitComboBox.setEnabled(!status);
      updateComputeButton();
   }

   private void updateComputeButton()
   {
      computeButton.setEnabled(!isReadOnly() &&
         !firstEntities.isEmpty() && !secondEntities.isEmpty() &&
         minimumDistance == null);
   }

   /**
    * A unit change updates the page's measurement units and re-broadcasts only while a result is
    * shown; a failure to build the record is logged instead of being thrown.
    */
   public void itemStateChanged(ItemEvent e)
   {
      if (e.getSource() == unitComboBox)
      {
         // sets the units
         if (unitComboController != null)
            setMeasurementUnits(unitComboController.getSelectedUnit());

         if (minimumDistance != null)
         {
            try
            {
               notifyMeasureEvent(buildMeasureInfo());
            }
            catch (Exception ex)
            {
               Messages.error("Failed to create measure info", ex);
            }
         }
      }
   }

   public void mouseClicked(MouseEvent e)
   {
      Object source = e.getSource();
      int index = 0;
      // Acts only on a click in the inactive list: it drops the result and makes that set active.
      // setListData inside updateSnapOptions resets the list selection, so the clicked index is
      // saved and reapplied.
      if ((source == firstList && !firstArrowButton.isSelected()) ||
          (source == secondList && !secondArrowButton.isSelected()))
      {
         if (minimumDistance != null) reset();
         CList list = (CList)source;
         index = list.getSelectedIndex();

         setArrowState(source == secondList);
         notifyMeasureEvent(buildMeasureInfo());
         updateSnapOptions();
         if (index >= 0)
            list.setSelectedIndex(index);
      }
   }

   public void mouseEntered(MouseEvent e)
   {
   }

   public void mouseExited(MouseEvent e)
   {
   }

   public void mousePressed(MouseEvent e)
   {
   }

   public void mouseReleased(MouseEvent e)
   {
   }

   /**
    * Makes the UI update its length unit from the measurement units of the
    * current profile.
    */
   public void updateLengthUnitFromProfile() {
      // Applies the profile's measurement unit to the unit combo box through its controller.
      unitComboController.setSelectedUnit(getMeasurementUnits());
   }
}
