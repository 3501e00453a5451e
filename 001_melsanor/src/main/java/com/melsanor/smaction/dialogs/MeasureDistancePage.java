/*
 * Measures the straight-line distance between two picked snap points and shows the X, Y and Z
 * offsets and the total length in a chosen length unit. addEntity stores the first accepted point
 * as the "from" point and the second as the "to" point. Once both exist, updateDistanceFields
 * fills the read-only result fields and enables calibration. The fix-position box keeps the first
 * point when a third pick arrives, so only the second point is replaced. Snap button states and
 * the unit are saved to the profile in clear and read back when the controls are built, and the
 * arrow icons mark which point the next pick fills.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.smaction.dialogs.units.UnitComboController;
import com.melsanor.smaction.dialogs.units.UnitField;
import com.melsanor.util.Messages;
import com.melsanor.util.Units;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class MeasureDistancePage
  extends MeasurePage
  implements ItemListener
{
  private static final int MAX_COLUMNS = 8;
  /**
   * Set from the first accepted pick; read by draw, getPoint, updateDistanceFields and
   * onCoordinateSystemChanged.
   */
  private PAN_CtlPoint firstPoint;
  /**
   * Set from the second accepted pick; it is only meaningful while the entity count is 2.
   */
  private PAN_CtlPoint secondPoint;
  private CLabel fromArrowLabel_GUI;
  private CLabel toArrowLabel_GUI;
  private CCheckBox fixPositionBox_GUI;
  private CComboBox unitsCombo_GUI;
  private CButton snapVertexButton_GUI;
  private CButton snapEdgeButton_GUI;
  private CButton snapFaceButton_GUI;
  private CButton calibrateButton_GUI;
  private UnitComboController unitsBinding;
  private UnitField dxField;
  private UnitField dyField;
  private UnitField dzField;
  private UnitField distanceField;
  /**
   * Coordinate display for the from point; setCalibration gives it the same factor as the result
   * fields.
   */
  private CoordFields fromCoords;
  private CoordFields toCoords;
  private CTextField distanceText_GUI;
  private CTextField dxText_GUI;
  private CTextField dyText_GUI;
  private CTextField dzText_GUI;
  private CLabel unitsLabel_GUI;
  private CLabel dxLabel_GUI;
  private CLabel dyLabel_GUI;
  private CLabel dzLabel_GUI;
  
  /**
   * initControls must run before layoutPanels, because the layout adds the controls it creates.
   */
  public MeasureDistancePage(VueBasicDialog dialog)
  {
    super(dialog);
    initControls();
    layoutPanels();
    // Limits the entities this page accepts to the two listed type codes.
    setEntityFilter(new EntityTypeFilter(new int[] { 4, 6 }));
    this.firstPoint = new PAN_CtlPoint();
    this.secondPoint = new PAN_CtlPoint();
  }
  
  /**
   * Passes on to the base handler only when the selection has a first entity and
   * isEntityMeasurable returns false; null options, no entity or a measurable entity all stop
   * here.
   */
  public void onSelection(RayTraceOptions options, boolean highlighted)
  {
    if (options == null) {
      return;
    }
    VueEntity selected = getFirstEntity(options);
    if (selected == null) {
      return;
    }
    if (isEntityMeasurable(selected)) {
      return;
    }
    super.onSelection(options, highlighted);
  }
  
  protected void initControls()
  {
    // Stays disabled until updateDistanceFields has produced a distance; removeEntities disables
    // it again.
    this.calibrateButton_GUI = createDialogButton("CALIBRATE");
    this.calibrateButton_GUI.setEnabled(false);
    this.calibrateButton_GUI.addActionListener(this);
    this.fromArrowLabel_GUI = GUIFactory.createLabel();
    setLabelIcon(this.fromArrowLabel_GUI, "DIST_ARROW_ICON");
    
    this.toArrowLabel_GUI = GUIFactory.createLabel();
    setLabelIcon(this.toArrowLabel_GUI, "DIST_ARROW_ICON");
    
    this.fromCoords = new CoordFields(this);
    
    this.fixPositionBox_GUI = createDialogCheckBox("FIX_POS");
    this.fixPositionBox_GUI.addActionListener(this);
    this.fixPositionBox_GUI.setSelected(false);
    
    this.toCoords = new CoordFields(this);
    
    this.distanceText_GUI = GUIFactory.createTextField();
    // The distance field and the DX, DY and DZ fields below are set up the same way: each is
    // registered with the units manager and limited to the supported units, so a unit change
    // reaches all four.
    this.distanceField = new UnitField(this.distanceText_GUI, 1, 
      getDecimalPlaces(), getSignificantDigits(), 
      getModelUnit());
    getUnitsManager().addListener(this.distanceField);
    this.distanceField.setSupportedUnits(getSupportedUnits());
    
    this.snapVertexButton_GUI = createButton("SM_SNAP_VERTEX");
    this.snapEdgeButton_GUI = createButton("SM_SNAP_EDGE");
    this.snapFaceButton_GUI = createButton("SM_SNAP_POINT_FACE");
    
    this.unitsLabel_GUI = createDialogLabel("UNITS_");
    this.unitsLabel_GUI.setCHorizontalAlignment(2);
    int[] allowedUnits = Constants.LENGTHUNITS_LIST;
    this.unitsCombo_GUI = GUIFactory.createComboBox();
    this.unitsCombo_GUI.setMaximumRowCount(5);
    this.unitsBinding = new UnitComboController(this.unitsCombo_GUI, 1, 
      allowedUnits, getUnitsManager(), 
      getModelUnit());
    // The listener is attached only after unitsBinding exists, but itemStateChanged still checks
    // it for null.
    this.unitsCombo_GUI.addItemListener(this);
    
    this.dxLabel_GUI = createDialogLabel("DX");
    this.dxLabel_GUI.setCHorizontalAlignment(1);
    this.dxText_GUI = GUIFactory.createTextField();
    this.dxField = new UnitField(this.dxText_GUI, 1, getDecimalPlaces(), 
      getSignificantDigits(), 
      getModelUnit());
    getUnitsManager().addListener(this.dxField);
    this.dxField.setSupportedUnits(getSupportedUnits());
    
    this.dyLabel_GUI = createDialogLabel("DY");
    this.dyLabel_GUI.setCHorizontalAlignment(1);
    this.dyText_GUI = GUIFactory.createTextField();
    this.dyField = new UnitField(this.dyText_GUI, 1, getDecimalPlaces(), 
      getSignificantDigits(), 
      getModelUnit());
    getUnitsManager().addListener(this.dyField);
    this.dyField.setSupportedUnits(getSupportedUnits());
    
    this.dzLabel_GUI = createDialogLabel("DZ");
    this.dzLabel_GUI.setCHorizontalAlignment(1);
    this.dzText_GUI = GUIFactory.createTextField();
    this.dzField = new UnitField(this.dzText_GUI, 1, getDecimalPlaces(), 
      getSignificantDigits(), 
      getModelUnit());
    getUnitsManager().addListener(this.dzField);
    this.dzField.setSupportedUnits(getSupportedUnits());
    
    // Restores the unit saved by saveSnapSettings under MEASUREMENTUNITS, or 1 when nothing is
    // stored.
    this.unitsBinding.setSelectedUnit(getProfile().getInteger("Options", 
      "MEASUREMENTUNITS", 
      1));
  }
  
  /**
   * Stacks the from and to panels first, then the row with snap modes and the calibrate button,
   * then the results, in the order they are added.
   */
  protected void layoutPanels()
  {
    CPanel resultPanel = createResultPanel();
    CPanel fromPanel = createFromPanel();
    CPanel toPanel = createToPanel();
    CPanel snapPanel = createSnapPanel();
    
    CPanel centerPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 0));
    centerPanel.setBorder(null);
    centerPanel.add(fromPanel);
    centerPanel.add(toPanel);
    
    CPanel southPanel = GUIFactory.createPanel(new StackLayout(1, 5, 5, 5));
    southPanel.setBorder(null);
    southPanel.add(this.calibrateButton_GUI);
    
    CPanel southRowPanel = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
    southRowPanel.setBorder(null);
    southRowPanel.add(snapPanel);
    southRowPanel.add(southPanel);
    
    CPanel panel = getPanel();
    panel.setLayout(new StackLayout(1, 3, 0, 0));
    panel.setBorder(null);
    panel.setName(getTitle());
    panel.add(centerPanel);
    panel.add(southRowPanel);
    panel.add(resultPanel);
  }
  
  /**
   * Only the from panel carries the fix-position box, since only the first point can be held
   * across picks.
   */
  protected CPanel createFromPanel()
  {
    CPanel westPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
    westPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 15, 5, 15)));
    westPanel.add(this.fromArrowLabel_GUI);
    
    CPanel centerPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
    centerPanel.setBorder(null);
    centerPanel.add(this.fromCoords.getCoordTextField_GUI());
    centerPanel.add(this.fixPositionBox_GUI);
    
    CPanel fromPanel = GUIFactory.createPanel(new BorderLayout());
    fromPanel.setBorder(GUIFactory.createTitledBorder(getDialogText("FROM")));
    fromPanel.add(westPanel, "West");
    fromPanel.add(centerPanel, "Center");
    return fromPanel;
  }
  
  protected CPanel createToPanel()
  {
    CPanel westPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
    westPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 15, 5, 15)));
    westPanel.add(this.toArrowLabel_GUI);
    
    CPanel centerPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
    centerPanel.setBorder(null);
    centerPanel.add(this.toCoords.getCoordTextField_GUI());
    
    CPanel toPanel = GUIFactory.createPanel(new BorderLayout());
    toPanel.setBorder(GUIFactory.createTitledBorder(getDialogText("TO")));
    toPanel.add(westPanel, "West");
    toPanel.add(centerPanel, "Center");
    return toPanel;
  }
  
  protected CPanel createSnapPanel()
  {
    CPanel panel = GUIFactory.createPanel(new StackLayout(3, 5, 5, 5));
    panel.setBorder(
      GUIFactory.createTitledBorder(
      getDialogText("SM_SNAPPING_MODE")));
    
    panel.add(this.snapVertexButton_GUI);
    panel.add(this.snapEdgeButton_GUI);
    panel.add(this.snapFaceButton_GUI);
    
    // Bit mask: 1 = vertex, 2 = edge, 4 = point on face
    int options = getProfile().getInteger("Options", 
      "DIST_GEOM_SNAP", 7);
    // The default 7 sets all three bits, so every snap mode starts selected when no value is
    // saved.
    setButtonSelected(this.snapVertexButton_GUI, (options & 0x1) != 0);
    setButtonSelected(this.snapEdgeButton_GUI, (options & 0x2) != 0);
    setButtonSelected(this.snapFaceButton_GUI, (options & 0x4) != 0);
    return panel;
  }
  
  protected CPanel createResultPanel()
  {
    CPanel infoPanel = GUIFactory.createPanel(new StackLayout(3, 3, 5, 5));
    infoPanel.setBorder(
      GUIFactory.createTitledBorder(
      getDialogText("MEASURED_DISTANCE")));
    
    // The result fields are read-only; their values come only from updateDistanceFields and are
    // cleared by removeEntities.
    this.distanceText_GUI.setEditable(false);
    this.distanceText_GUI.setColumns(8);
    this.dxText_GUI.setEditable(false);
    this.dxText_GUI.setColumns(8);
    this.dyText_GUI.setEditable(false);
    this.dyText_GUI.setColumns(8);
    this.dzText_GUI.setEditable(false);
    this.dzText_GUI.setColumns(8);
    
    infoPanel.add(this.distanceText_GUI);
    infoPanel.add(this.unitsLabel_GUI);
    infoPanel.add(this.unitsCombo_GUI);
    // The DX, DY and DZ labels are added in the same order as their value fields below, so each
    // label lines up with its value.
    infoPanel.add(this.dxLabel_GUI);
    infoPanel.add(this.dyLabel_GUI);
    infoPanel.add(this.dzLabel_GUI);
    infoPanel.add(this.dxText_GUI);
    infoPanel.add(this.dyText_GUI);
    infoPanel.add(this.dzText_GUI);
    return infoPanel;
  }
  
  public boolean isFixedPosition()
  {
    return this.fixPositionBox_GUI.isSelected();
  }
  
  /**
   * Snap buttons are toggled by hand through setButtonSelected. Turning fix position off calls
   * clear(false), which drops both points.
   */
  public void actionPerformed(ActionEvent event)
  {
    Object source = event.getSource();
    if (source == this.calibrateButton_GUI) {
      showCalibrationDialog();
    } else if (source == this.fixPositionBox_GUI) {
      if (isFixedPosition()) {
        updateArrowIcons();
      } else {
        // clear(false) reaches removeEntities(true), so both points and all result fields are
        // cleared.
        clear(false);
      }
    } else if (source == this.snapVertexButton_GUI) {
      setButtonSelected(this.snapVertexButton_GUI, 
        !this.snapVertexButton_GUI.isSelected());
    } else if (source == this.snapEdgeButton_GUI) {
      setButtonSelected(this.snapEdgeButton_GUI, 
        !this.snapEdgeButton_GUI.isSelected());
    } else if (source == this.snapFaceButton_GUI) {
      setButtonSelected(this.snapFaceButton_GUI, 
        !this.snapFaceButton_GUI.isSelected());
    } else {
      super.actionPerformed(event);
    }
    // Runs after every branch, including calibrate and the base handler, so the active snap types
    // always follow the current button states.
    updateSnapOptions();
  }
  
  public void itemStateChanged(ItemEvent event)
  {
    if ((this.unitsBinding != null) && 
      (event.getSource() == this.unitsCombo_GUI)) {
      setMeasurementUnits(this.unitsBinding.getSelectedUnit());
    }
  }
  
  /**
   * Example with fix position off: picks A and B give count 2; a third pick C removes both, so C
   * becomes the new from point. With fix position on, only B is removed, and C becomes the new to
   * point.
   */
  public int addEntity(EntityControlPoints point, boolean replace)
  {
    int n = getEntityCount();
    PAN_CtlPoint p = point.getPointA();
    // Without a snap point nothing changes and the current count is returned.
    if (p == null)
    {
      Messages.debugMsg("Failed to get snap point");
      return n;
    }
    if (n > 1)
    {
      removeEntities(!isFixedPosition());
      n = getEntityCount();
    }
    // A second point equal to the stored first point would give a zero distance, so it is rejected
    // with a message and the count stays 1.
    if ((n == 1) && (p.equals(getEntity(0).getPointA())))
    {
      String title = getDialogString("JVUE_SHORTNAME", "VueFrame");
      String msg = getDialogText("DIFFERENT_VERTEX");
      GUIFactory.createOptionPane().showMessageDialog(getVueBean().getClientArea(), msg, title, 2);
      return n;
    }
    int count = super.addEntity(point, replace);
    // The base count decides the role: 1 fills the from point, and 2 fills the to point and
    // computes the result.
    if (count == 1)
    {
      this.firstPoint.setPoint(p);
      this.fromCoords.setPoint(p);
    }
    else if (count == 2)
    {
      this.secondPoint.setPoint(p);
      this.toCoords.setPoint(p);
      updateDistanceFields();
    }
    // Runs after every accepted pick, so the arrows always point at the slot the next pick will
    // fill.
    updateArrowIcons();
    return count;
  }
  
  /**
   * Rewrites the coordinate fields from the stored points so they are shown again after a
   * coordinate-system change; a slot is rewritten only if its point exists.
   */
  public void onCoordinateSystemChanged()
  {
    if (getEntityCount() > 0) {
      this.fromCoords.setPoint(this.firstPoint);
    }
    if (getEntityCount() > 1) {
      this.toCoords.setPoint(this.secondPoint);
    }
  }
  
  /**
   * Draws a marker for each held point and the connecting segment only when both points exist.
   */
  public void draw(Graphics g)
  {
    super.draw(g);
    for (int i = 0; i < getEntityCount(); i++) {
      drawPointMarker(g, getPoint(i), 0);
    }
    if (getEntityCount() == 2) {
      drawSegment(g, this.firstPoint, this.secondPoint);
    }
  }
  
  private void showCalibrationDialog()
  {
    // The dialog starts with the current measured distance and unit; the calibration is applied
    // only if the user confirms it.
    SMVueCalibratDialog dialog = new SMVueCalibratDialog(getFrame());
    dialog.setRes("DIST_CALIBRATION", "MEASURED_DISTANCE");
    dialog.set(this.distanceField.getValue(), getCurrentUnit(1));
    dialog.show();
    if (dialog.isConfirmed()) {
      setCalibration(dialog.getCalibration());
    }
  }
  
  /**
   * Turns the known true distance into a factor and gives that one factor to both coordinate
   * displays, all four result fields and the base page, so every shown value stays consistent.
   */
  protected void setCalibration(double distance)
  {
    double factor = Units.getCalibrationFactor(1, distance);
    this.fromCoords.setCalibration(factor);
    this.toCoords.setCalibration(factor);
    this.distanceField.setScale(factor);
    this.dxField.setScale(factor);
    this.dyField.setScale(factor);
    this.dzField.setScale(factor);
    applyCalibration(factor);
  }
  
  /**
   * Mirror of the bit mask read in createSnapPanel: with vertex and face selected, options is 1|4
   * = 5. The selected unit is saved here as well.
   */
  private void saveSnapSettings()
  {
    getProfile().addInteger("Options", "MEASUREMENTUNITS", 
      this.unitsBinding.getSelectedUnit());
    int options = 0;
    if (this.snapVertexButton_GUI.isSelected()) {
      options |= 0x1;
    }
    if (this.snapEdgeButton_GUI.isSelected()) {
      options |= 0x2;
    }
    if (this.snapFaceButton_GUI.isSelected()) {
      options |= 0x4;
    }
    getProfile().addInteger("Options", "DIST_GEOM_SNAP", options);
  }
  
  /**
   * Keeps the callback and removes both points.
   */
  public void reset()
  {
    clear(false, true);
  }
  
  public void clear(boolean resetCallback)
  {
    clear(resetCallback, true);
  }
  
  /**
   * Settings are saved before the entities are removed, and the arrows are updated after removal,
   * so they reflect the emptied state; the repaint erases the old markers and segment.
   */
  public void clear(boolean resetCallback, boolean resetEntity)
  {
    setMeasurementPerformed(false);
    if (resetCallback) {
      super.clear(true);
    }
    saveSnapSettings();
    removeEntities(resetEntity);
    updateArrowIcons();
    getVueBean().repaint();
  }
  
  public boolean setSnapOptions(short[] types)
  {
    boolean b = setSnapOptions(types, true, (byte)1, 5);
    // Edge options are enabled on the snap tool after the base call, whatever it returned.
    getSnapTool().enableEdgeOptions(true);
    return b;
  }
  
  private void updateArrowIcons()
  {
    int count = getEntityCount();
    // The next pick fills the from slot when nothing is picked, or when two points exist and fix
    // position is off, since that pick clears both. At count 1, or at count 2 with fix position
    // on, the to arrow is lit.
    boolean isFirst = (count == 0) || ((count == 2) && (!isFixedPosition()));
    setLabelIcon(this.fromArrowLabel_GUI, isFirst ? 
      "DIST_ARROW_ICON" : "DIST_ARROW_ICON_OFF");
    setLabelIcon(this.toArrowLabel_GUI, isFirst ? "DIST_ARROW_ICON_OFF" : 
      "DIST_ARROW_ICON");
  }
  
  private void updateDistanceFields()
  {
    // The value passed as decimalPlaces comes from getSignificantDigits.
    int targetUnit = getModelUnit();
    int decimalPlaces = getSignificantDigits();
    // The offset is applied to a new point built from secondPoint, not to the stored field itself.
    // Its components fill DX, DY and DZ, and its norm fills the distance.
    PAN_CtlPoint diff = new PAN_CtlPoint(this.secondPoint).offset(this.firstPoint);
    this.dxField.setValue(diff.x, targetUnit, decimalPlaces);
    this.dyField.setValue(diff.y, targetUnit, decimalPlaces);
    this.dzField.setValue(diff.z, targetUnit, decimalPlaces);
    this.distanceField.setValue(diff.norm(), targetUnit, decimalPlaces);
    this.calibrateButton_GUI.setEnabled(true);
    setMeasurementPerformed(true);
  }
  
  /**
   * The second point is always dropped. The first point survives only when remove is false and fix
   * position is on. All result fields are cleared and calibration is disabled in every case.
   */
  private void removeEntities(boolean remove)
  {
    removeEntity(1);
    this.toCoords.clear();
    if ((remove) || (!isFixedPosition()))
    {
      removeEntity(0);
      this.fromCoords.clear();
    }
    this.distanceField.clear();
    this.dxField.clear();
    this.dyField.clear();
    this.dzField.clear();
    this.calibrateButton_GUI.setEnabled(false);
  }
  
  /**
   * Keys 0 and 1 map to the from and to points; any other key returns null.
   */
  public PAN_CtlPoint getPoint(int key)
  {
    if (key == 0) {
      return this.firstPoint;
    }
    if (key == 1) {
      return this.secondPoint;
    }
    return null;
  }
  
  /**
   * Codes are collected in a fixed order: edge adds three, vertex one and face one, so at most
   * five fit in the buffer. For example, edge plus face gives {1, 2, 3, 4}. When no button is
   * selected the method returns null, not an empty array.
   */
  public short[] getCurrentTypes()
  {
    short[] types = new short[5];
    int count = 0;
    if (this.snapEdgeButton_GUI.isSelected())
    {
      types[(count++)] = 1;
      types[(count++)] = 2;
      types[(count++)] = 3;
    }
    if (this.snapVertexButton_GUI.isSelected()) {
      types[(count++)] = 0;
    }
    if (this.snapFaceButton_GUI.isSelected()) {
      types[(count++)] = 4;
    }
    short[] trimmedTypes = (short[])null;
    if (count > 0)
    {
      trimmedTypes = new short[count];
      for (int i = 0; i < count; i++) {
        trimmedTypes[i] = types[i];
      }
    }
    return trimmedTypes;
  }
  
  public String getTitle()
  {
    return getDialogText("DISTANCE");
  }
  
  public void updateLengthUnitFromProfile()
  {
    // Selects the unit reported by getMeasurementUnits in the units combo.
    this.unitsBinding.setSelectedUnit(getMeasurementUnits());
  }
}
