/*
 * Drives the surface-area page of the measurement dialog. A pick in the 3D view reaches
 * onSelection, which either shows a popup of the picked entity and its ancestors or passes the
 * pick to the base class. Menu choices go to addEntity, which keeps the list of measured surfaces
 * and adds or subtracts each area through updateArea. The running total lives in the read-only
 * text field behind lengthUnitBinder, kept in model units, and with the cumulative box off each
 * pick replaces the previous one. Every change is packed by createMeasureInfo and sent through
 * notifyMeasureEvent, while updateOnRemoteEvent, update and snapPoint apply records coming the
 * other way. When an area cannot be computed yet, the page waits with snapping off until
 * onEntityChanged retries it.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.MeasureInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueMassProperties;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.smaction.dialogs.units.UnitComboController;
import com.melsanor.smaction.dialogs.units.UnitField;
import com.melsanor.util.Messages;
import com.melsanor.util.Units;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class MeasureSurfacePage
  extends MeasurePage
  implements ItemListener
{
  private static final int DEFAULT_INSET = 10;
  private Container container;
  private CCheckBox cumulativeCheckBox;
  private UnitComboController areaUnitBinder;
  private UnitField lengthUnitBinder;
  private CLabel unitsLabel;
  private CComboBox unitComboBox;
  private CTextField areaTextField;
  private CRadioButton faceSurfaceButton;
  private CRadioButton entitySurfaceButton;
  private CPopupMenu popupMenu;
  private static final int TYPE_ONE = 1;
  private static final int TYPE_TWO = 2;
  private static final int TYPE_THREE = 3;
  private static final int FACE_SURFACE_TYPE = 4;
  private static final int ENTITY_SURFACE_TYPE = 5;

  public MeasureSurfacePage(VueBasicDialog dialog)
  {
    super(dialog);
    initComponents();
    buildPanel();
  }

  /**
   * A non-null type array first broadcasts the current measure state, then the request is passed
   * on with fixed extra arguments.
   */
  public boolean setSnapOptions(short[] types) {
    if (types != null)
      notifyMeasureEvent(createMeasureInfo());
    return setSnapOptions(types, false, (byte)1, 0);
  }

  public void onSelection(RayTraceOptions options, boolean skipMenu) {
    if (options == null)
      return;
    // The menu is only offered for a non-face pick when that entity or one of its ancestors is
    // already measured; otherwise, or when skipMenu is set, the pick goes to the base class.
    if (!skipMenu)
    {
      VueEntity entity = getFirstEntity(options);
      if ((entity != null) && (entity.getType() != VueEntity.TYPE_FACE) && (findMeasuredSurface(entity, true) != null))
      {
        // Offer the picked entity and its parents in a menu
        this.popupMenu = createEntityMenu(entity);
        PAN_CtlPoint center = options.getCenter(null);

        // The menu appears at the pick centre moved 5 pixels up and left in the client area, and
        // the chosen item comes back through actionPerformed.
        this.popupMenu.show(getVueBean().getClientArea(), (int)center.x - 5, (int)center.y - 5);
        return;
      }
    }
    super.onSelection(options, skipMenu);
  }

  protected void initComponents()
  {
    CButtonGroup group = GUIFactory.createButtonGroup();
    this.entitySurfaceButton = addRadioButton("ENTITY_SURFACE", group, this);
    this.faceSurfaceButton = addRadioButton("FACE_SURFACE", group, this);
    // The snap mode starts from the Options/SURFACE_ENTITY_SNAP flag that clear writes back,
    // defaulting to face snapping.
    if (getProfile().getBoolean("Options", "SURFACE_ENTITY_SNAP", false))
      this.entitySurfaceButton.setSelected(true);
    else {
      this.faceSurfaceButton.setSelected(true);
    }

    this.areaTextField = GUIFactory.createTextField();
    // The area field is formatted through lengthUnitBinder, which is also registered with the
    // units manager so unit changes reach it.
    this.lengthUnitBinder = new UnitField(this.areaTextField, 3, getDecimalPlaces(), getSignificantDigits(), getModelUnit());

    getUnitsManager().addListener(this.lengthUnitBinder);
    this.lengthUnitBinder.setSupportedUnits(getSupportedUnits());

    this.unitsLabel = createDialogLabel("UNITS_");

    int[] lengthUnits = Constants.LENGTHUNITS_LIST;

    this.unitComboBox = GUIFactory.createComboBox();
    this.unitComboBox.setMaximumRowCount(4);
    this.areaUnitBinder = new UnitComboController(this.unitComboBox, 3, lengthUnits, getUnitsManager(), getModelUnit());

    // The combo starts on the profile's MEASUREMENTUNITS value, or 1 when unset; later selections
    // arrive in itemStateChanged.
    this.areaUnitBinder.setSelectedUnit(getProfile().getInteger("Options", "MEASUREMENTUNITS", 1));

    this.unitComboBox.addItemListener(this);

    this.cumulativeCheckBox = createDialogCheckBox("CUMULATIVE");
    this.popupMenu = GUIFactory.createPopupMenu();
  }

  public void buildPanel()
  {
    // The page stacks two titled groups: the snap-mode buttons, and the measured-surface group
    // holding the area field, the cumulative box and the units combo.
    CPanel snapPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));

    snapPanel.setBorder(GUIFactory.createTitledBorder(getDialogText("SM_SNAPPING_MODE")));

    snapPanel.add((Component) this.faceSurfaceButton);
    snapPanel.add((Component) this.entitySurfaceButton);
    // Both buttons report to actionPerformed, which refreshes the snap options for the newly
    // chosen mode.
    this.faceSurfaceButton.addActionListener(this);
    this.entitySurfaceButton.addActionListener(this);

    CPanel areaPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));

    areaPanel.setBorder(null);
    // The field only displays the computed total; it cannot be typed into.
    this.areaTextField.setEditable(false);
    this.areaTextField.setColumns(10);
    areaPanel.add((Component) this.areaTextField);
    areaPanel.add((Component) this.cumulativeCheckBox);

    CPanel unitsPanel = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));

    unitsPanel.setBorder(null);
    unitsPanel.add((Component) this.unitsLabel);
    unitsPanel.add((Component) this.unitComboBox);

    CPanel surfacePanel = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));

    surfacePanel.setBorder(GUIFactory.createTitledBorder(getDialogText("MEASURED_SURFACE")));

    surfacePanel.add((Component) areaPanel);
    surfacePanel.add((Component) unitsPanel);

    CPanel pagePanel = getPanel();
    pagePanel.setLayout(new StackLayout(1, 3, 5, 5));
    pagePanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));

    pagePanel.setBorder(null);
    pagePanel.setName(getTitle());

    pagePanel.add((Component) snapPanel);
    pagePanel.add((Component) surfacePanel);
  }

  public short[] getCurrentTypes()
  {
    int i;

    // Face mode yields type 4 and entity mode type 5, the same values as FACE_SURFACE_TYPE and
    // ENTITY_SURFACE_TYPE.
    if (this.faceSurfaceButton.isSelected()) {
      i = 4;
    } else
      i = 5;
    return new short[] { (short)i };
  }

  public void updateSnapOptions()
  {
    // A read-only page keeps snapping off instead of applying the selected mode.
    if (isReadOnly())
      enableSnapping(false);
    else
      super.updateSnapOptions();
  }

  public void actionPerformed(ActionEvent event)
  {
    Object source = event.getSource();
    if ((source == this.entitySurfaceButton) || (source == this.faceSurfaceButton))
    {
      updateSnapOptions();
    }
    else
      if (((source instanceof CMenuItem)) && (((CMenuItem)source).getName().startsWith("000")))
      {
        // The item name holds how many levels up the entity tree to go
        int i = new Integer(((CMenuItem)source).getName()).intValue();
        // The name parses with its leading zeros, so "0002" gives 2 and the loop climbs from the
        // first picked entity to its grandparent; if the chain ends on the way, nothing is added.
        VueEntity entity = getFirstEntity(getSnapOptions());
        while ((entity != null) && (i-- > 0))
          entity = entity.getParent();
        if (entity != null) {
          // The entity is passed twice, first with toggle set and then without, so each call goes
          // through addEntity's cumulative rules in turn.
          addEntity(new EntityControlPoints(entity, null), true);
          addEntity(new EntityControlPoints(entity, null), false);
        }
      }
      else
      {
        super.actionPerformed(event);
      }
  }

  public void onEntityChanged() {
    // Acts only after updateArea found no area and set the waiting state; it resumes snapping,
    // retries the area of the most recently added surface and then broadcasts.
    if (isWaiting()) {
      setWaiting(false);
      enableSnapping(true);
      updateArea(getEntity(getEntityCount() - 1), 1);
      notifyMeasureEvent(createMeasureInfo());
    }
  }

  /**
   * Returns the number of measured surfaces after the pick. A null entity is reported and leaves
   * the list unchanged. Without cumulative mode the list and total are cleared first, so the new
   * surface replaces the old one.
   */
  public int addEntity(EntityControlPoints points, boolean toggle) {
    VueEntity entity = points == null ? null : points.getEntity();
    if (entity == null) {
      Messages.error("Failed to compute surface area: Invalid surface");
      return getEntityCount();
    }

    if (!this.cumulativeCheckBox.isSelected()) {
      clear(false);
    }
    else {
      EntityControlPoints measured = findMeasuredSurface(entity, true);
      // Because findMeasuredSurface also searches ancestors, a toggling pick on a face of a
      // measured body finds and removes the body entry.
      if ((measured != null) && (toggle))
      {
        // Picking an already measured surface subtracts it from the total
        int i = indexOfSurface(measured);
        removeEntity(i);
        int j = getEntityCount();
        // With no surfaces left, the total is set straight to zero instead of subtracting, so no
        // area has to be recomputed.
        if (j == 0)
          this.lengthUnitBinder.setValue(0.0D, getModelUnit(), getSignificantDigits());
        else
          updateArea(measured, -1);
        notifyMeasureEvent(createMeasureInfo());
        return j;
      }

      // Drop measured surfaces that lie inside the new entity
      for (int i = getEntityCount() - 1; i >= 0; i--) {
        EntityControlPoints current = getEntity(i);
        // Each entry's chain starts at the entry itself, so both an entry equal to the new entity
        // and any descendant of it are removed with their areas subtracted. The outer loop runs
        // backward so a removal does not shift entries not yet visited.
        for (VueEntity ancestor = current.getEntity(); ancestor != null; ancestor = ancestor.getParent())
        {
          if (ancestor == entity) {
            removeEntity(i);
            updateArea(current, -1);
          }
        }
      }
      // Still being covered after pruning means an ancestor of the entity is measured, so its area
      // is already in the total and nothing is added.
      if (findMeasuredSurface(entity, true) != null)
      {
        notifyMeasureEvent(createMeasureInfo());
        return getEntityCount();
      }
    }

    super.addEntity(points, toggle);

    // The base class has just appended the entry, so the new surface is the last one and its area
    // is added to the total below.
    addDefaultHighlight(entity);

    updateArea(getEntity(getEntityCount() - 1), 1);

    notifyMeasureEvent(createMeasureInfo());

    return getEntityCount();
  }

  /**
   * Packs the page state under fixed keys: 2 the unit combo index, 3 the cumulative flag as 1 or
   * 0, 4 the persistent highlights only when any exist, and 5 the total area in model units.
   * updateOnRemoteEvent reads the same keys.
   */
  private MeasureInfo createMeasureInfo()
  {
    MeasureInfo info = new MeasureInfo(1, 4);

    info.addInfo(2, new Integer(this.unitComboBox.getSelectedIndex()));

    info.addInfo(3, new Integer(this.cumulativeCheckBox.isSelected() ? 1 : 0));

    int[][] highlights = getPersistentHighlightState();
    if (highlights.length > 0) {
      info.addInfo(4, highlights);
    }
    double area = this.lengthUnitBinder.getValueInUnit(getModelUnit());
    info.addInfo(5, new Double(area));
    return info;
  }

  /**
   * Applies a record built by createMeasureInfo; the area is set directly from key 5 rather than
   * recomputed from the restored highlights.
   */
  public void updateOnRemoteEvent(MeasureInfo info)
  {
    this.unitComboBox.setSelectedIndex(((Integer)info.getInfo(2)).intValue());

    this.cumulativeCheckBox.setSelected(((Integer)info.getInfo(3)).intValue() == 1);

    Double area = (Double)info.getInfo(5);
    this.lengthUnitBinder.setValue(area.doubleValue(), getModelUnit(), getSignificantDigits());

    restoreHighlights((int[][])info.getInfo(4));
  }

  protected void setCalibration(double calibration)
  {
    this.lengthUnitBinder.setScale(Units.getCalibrationFactor(3, calibration));
  }

  public void reset()
  {
    super.reset();
    notifyMeasureEvent(new MeasureInfo(1, 3));
  }

  /**
   * Besides clearing the total and the list, this saves the snap mode and the selected area unit
   * to the profile, so every clear, including the one addEntity makes outside cumulative mode,
   * persists them.
   */
  public void clear(boolean notifyListeners)
  {
    this.lengthUnitBinder.clear();
    super.clear(notifyListeners);
    getProfile().addBoolean("Options", "SURFACE_ENTITY_SNAP", this.entitySurfaceButton.isSelected());

    getProfile().addInteger("SMView", "AREA_UNIT", this.areaUnitBinder.getSelectedUnit());
    if (notifyListeners)
      notifyMeasureEvent(new MeasureInfo(1, 3));
  }

  private boolean isRootEntity(VueEntity entity)
  {
    return (entity.getID() == -1L) || ((entity.getParent() != null) && (entity.getParent().getID() == -1L));
  }

  private double computeSurfaceArea(EntityControlPoints points)
  {
    // Entities that isRootEntity accepts are measured from the model's sectioning shaded face
    // area; all others go through mass properties.
    if (isRootEntity(points.getEntity())) {
      return ((VueModel)get3DController().getVueEntity()).getSectioning().getShadedFaceArea(points.getEntity());
    }

    VueMassProperties massProperties = get3DController().getMassProperties(new VueEntity[] { points.getEntity() });

    // -1 marks an area that is not available, either because there are no mass properties or
    // because the 0x4 bit is set in getErrors; updateArea treats it as a reason to wait.
    double d = -1.0D;
    if (massProperties != null) {
      massProperties.setSheetLogic(1);
      massProperties.setMeshLogic(1);
      d = massProperties.getArea();
      if ((massProperties.getErrors() & 0x4) != 0)
        d = -1.0D;
    }
    return d;
  }

  /**
   * sign is 1 to add and -1 to subtract. In cumulative mode the signed area is added to the
   * displayed total, so 12.5 shown and 3.0 with sign -1 gives 9.5; otherwise the signed area alone
   * is shown.
   */
  private void updateArea(EntityControlPoints points, int sign)
  {
    if (points == null) {
      return;
    }
    double d1 = computeSurfaceArea(points);
    // An unavailable area leaves the total untouched and parks the page with snapping off until
    // onEntityChanged.
    if (d1 == -1.0D) {
      setWaiting(true);
      enableSnapping(false);
    }
    else {
      double d2 = d1 * sign;
      if (this.cumulativeCheckBox.isSelected()) {
        d2 += this.lengthUnitBinder.getValueInUnit(getModelUnit());
      }
      this.lengthUnitBinder.setValue(d2, getModelUnit(), getSignificantDigits());
    }
  }

  protected void resetMeasure() {
    clear(false);
    new MeasureInfo(1, 3);
  }

  /**
   * Unlike updateOnRemoteEvent, this only syncs the unit and cumulative controls.
   */
  public void update(MeasureInfo info)
  {
    this.unitComboBox.setSelectedIndex(((Integer)info.getInfo(2)).intValue());

    this.cumulativeCheckBox.setSelected(((Integer)info.getInfo(3)).intValue() == 1);
  }

  /**
   * Replays a snap from a record: the world point under key 1 is converted to client coordinates
   * and snapped at that pixel.
   */
  public void snapPoint(MeasureInfo info)
  {
    update(info);
    PAN_CtlPoint worldPoint = (PAN_CtlPoint)info.getInfo(1);
    PAN_CtlPoint clientPoint = get3DController().worldToClient(worldPoint, worldPoint);
    getSnapTool().snapPoint((int)clientPoint.x, (int)clientPoint.y, true);
  }

  public boolean isSnapping() {
    // A read-only page reports snapping as active even though enableSnapping keeps it switched
    // off.
    return (isReadOnly()) || (super.isSnapping());
  }

  public void enableSnapping(boolean enable)
  {
    super.enableSnapping((enable) && (!isReadOnly()));
  }

  /**
   * Matches each measured entity with equals; with searchParents the search repeats for each
   * ancestor in turn until one matches or a null parent ends it.
   */
  private EntityControlPoints findMeasuredSurface(VueEntity entity, boolean searchParents) {
    if ((entity == null) || (getEntityCount() == 0))
      return null;
    for (int i = 0; i < getEntityCount(); i++) {
      EntityControlPoints points = getEntity(i);
      if (entity.equals(points.getEntity()))
        return points;
    }
    if (searchParents) {
      return findMeasuredSurface(entity.getParent(), true);
    }
    return null; }

  /**
   * Compares by entity equality, not by EntityControlPoints instance, and returns -1 when there is
   * no match or points is null.
   */
  private int indexOfSurface(EntityControlPoints points) {
    for (int i = 0; (points != null) && (i < getEntityCount()); i++) {
      EntityControlPoints current = getEntity(i);
      if (points.getEntity().equals(current.getEntity()))
        return i;
    }
    return -1;
  }

  private boolean isSurfaceType(VueEntity entity)
  {
    // Only assembly, part and body entities qualify, so createEntityMenu stops at the first
    // ancestor of any other type.
    switch (entity.getType()) {case VueEntity.TYPE_ASSEMBLY:case VueEntity.TYPE_PART:case VueEntity.TYPE_BODY: return true;
    }

    return false;
  }
  protected CPopupMenu getPopupMenu() { return this.popupMenu; }

  /**
   * Builds one item per level from the picked entity upward while the type passes isSurfaceType.
   * Item i is named "000"+i so that actionPerformed can climb back i levels. A first entity of any
   * other type yields an empty menu.
   */
  private CPopupMenu createEntityMenu(VueEntity entity) {
    CPopupMenu menu = GUIFactory.createPopupMenu();
    int i = 0;
    while ((entity != null) && (isSurfaceType(entity))) {
      CMenuItem item = GUIFactory.createMenuItem();
      item.setName("000" + Integer.toString(i++));
      item.setText(entity.toString());
      item.addActionListener(this);
      // Measured entities are shown in a larger bold font
      if (findMeasuredSurface(entity, false) != null) {
        Font font = item.getFont();
        // With no font set, a 14-point bold Dialog font is used; otherwise the current face is
        // made bold and 2 points larger.
        Font boldFont = font == null ? new Font("Dialog", 1, 14) : new Font(font.getName(), 1, font.getSize() + 2);

        item.setFont(boldFont);
      }
      menu.add(item);
      entity = entity.getParent();
    }

    return menu;
  }

  public String getTitle() {
    return getDialogText("SURFACE");
  }

  public void setReadOnly(boolean readOnly)
  {
    super.setReadOnly(readOnly);
    this.cumulativeCheckBox.setEnabled(!readOnly);
    this.unitComboBox.setEnabled(!readOnly);
    this.faceSurfaceButton.setEnabled(!readOnly);
    this.entitySurfaceButton.setEnabled(!readOnly);
  }

  public void itemStateChanged(ItemEvent event) {
    if (event.getSource() == this.unitComboBox)
    {
      if (this.areaUnitBinder != null)
      {
        setMeasurementUnits(this.areaUnitBinder.getSelectedUnit());
      }
      // A unit change only rebroadcasts when something is measured, and a failure to build the
      // record is reported instead of propagated.
      if (getEntityCount() > 0) {
        try {
          notifyMeasureEvent(createMeasureInfo());
        }
        catch (Exception e) {
          Messages.error("Failed to create measure info", e);
        }
      }
    }
  }

  public void updateLengthUnitFromProfile() {
    // Resyncs the combo with the measurement units currently held by the page.
    this.areaUnitBinder.setSelectedUnit(getMeasurementUnits());
  }
}
