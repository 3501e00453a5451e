/*
 * Measures the length of picked edges, either one edge at a time or as a running total when the
 * cumulative box is checked. addEntity accepts only edge entities and changes the displayed length
 * through applyEdgeLength. Each change is published with notifyMeasureEvent, using a MeasureInfo
 * that holds the unit index, the cumulative flag, the highlight keys and the length in the model
 * unit; update and updateOnRemoteEvent apply such info back. When computing a length throws,
 * snapping is switched off and the page waits, and onEntityChanged retries the last entity.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.HMatrix;
import com.melsanor.core.MeasureInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.geom3d.GeomException;
import com.melsanor.geom3d.MeshGeometry;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueMassProperties;
import com.melsanor.smaction.dialogs.units.UnitComboController;
import com.melsanor.smaction.dialogs.units.UnitField;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class MeasureLengthPage
  extends MeasurePage
  implements ItemListener
{
  /**
   * The only type returned by getCurrentTypes, so this page snaps to edges alone.
   */
  public static final short[] EDGE_TYPES = { 1 };
  private static final int TEXT_COLUMNS = 10;
  private CLabel lengthLabel_GUI;
  private UnitField lengthUnitBinding;
  private CTextField lengthField_GUI;
  private CLabel unitsLabel_GUI;
  private UnitComboController lengthUnitCombo;
  private CComboBox unitsCombo_GUI;
  private CCheckBox cumulativeBox_GUI;
  private boolean snapDisabled = false;
  private static final int KEY_ONE = 1;
  private static final int KEY_TWO = 2;
  private static final int KEY_THREE = 3;
  private static final int KEY_FOUR = 4;
  private static final int KEY_FIVE = 5;
  
  public MeasureLengthPage(VueBasicDialog dialog)
  {
    super(dialog);
    initControls();
    buildPanel();
  }
  
  /**
   * The current state is published before the base call, but only when types is not null.
   */
  public boolean setSnapOptions(short[] types)
  {
    if (types != null) {
      notifyMeasureEvent(buildMeasureInfo());
    }
    return setSnapOptions(types, false, (byte)0, 0);
  }
  
  protected void initControls()
  {
    // Labels and check-box text are created while the bundle name is VueDialog; the previous name
    // is restored after all controls exist.
    String savedBundle = com.melsanor.util.Resources.getBundleName();
    com.melsanor.util.Resources.setBundleName("VueDialog");
    this.lengthLabel_GUI = createDialogLabel("LENGTH_");
    this.lengthField_GUI = GUIFactory.createTextField();
    this.lengthUnitBinding = new UnitField(this.lengthField_GUI, 1, 
      getDecimalPlaces(), getSignificantDigits(), 
      getModelUnit());
    getUnitsManager().addListener(this.lengthUnitBinding);
    this.lengthUnitBinding.setSupportedUnits(getSupportedUnits());
    
    this.unitsLabel_GUI = createDialogLabel("UNITS_");
    int[] allowedUnits = Constants.LENGTHUNITS_LIST;
    this.unitsCombo_GUI = GUIFactory.createComboBox();
    this.unitsCombo_GUI.setMaximumRowCount(4);
    this.lengthUnitCombo = new UnitComboController(this.unitsCombo_GUI, 1, 
      allowedUnits, getUnitsManager(), 
      getModelUnit());
    // The saved unit is applied before the item listener is attached, so this restore never
    // reaches itemStateChanged.
    this.lengthUnitCombo.setSelectedUnit(
      getProfile().getInteger("Options", 
      "MEASUREMENTUNITS", 
      1));
    this.unitsCombo_GUI.addItemListener(this);
    
    this.cumulativeBox_GUI = createDialogCheckBox("CUMULATIVE");
    this.cumulativeBox_GUI.setSelected(false);
    this.cumulativeBox_GUI.addActionListener(this);
    
    com.melsanor.util.Resources.setBundleName(savedBundle);
  }
  
  public void buildPanel()
  {
    CPanel lengthPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
    lengthPanel.setBorder(null);
    this.lengthField_GUI.setEditable(false);
    this.lengthField_GUI.setColumns(10);
    lengthPanel.add(this.lengthField_GUI);
    lengthPanel.add(this.cumulativeBox_GUI);
    
    CPanel unitsPanel = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
    unitsPanel.setBorder(null);
    unitsPanel.add(this.unitsLabel_GUI);
    unitsPanel.add(this.unitsCombo_GUI);
    
    CPanel infoPanel = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
    infoPanel.setBorder(
      GUIFactory.createTitledBorder(
      getDialogText("MEASURED_LENGTH")));
    infoPanel.add(lengthPanel);
    infoPanel.add(unitsPanel);
    
    CPanel panel = getPanel();
    panel.setLayout(new StackLayout(1, 3, 5, 5));
    panel.setBorder(
      GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
    panel.setBorder(null);
    panel.setName(getTitle());
    panel.add(infoPanel);
  }
  
  public short[] getCurrentTypes()
  {
    return EDGE_TYPES;
  }
  
  /**
   * A read-only page turns snapping off instead of applying the snap types.
   */
  public void updateSnapOptions()
  {
    if (isReadOnly()) {
      enableSnapping(false);
    } else {
      super.updateSnapOptions();
    }
  }
  
  /**
   * Acts only while waiting after a failed length computation. It retries the newest entity; if
   * that fails again, applyEdgeLength sets waiting once more.
   */
  public void onEntityChanged()
  {
    if (isWaiting())
    {
      setWaiting(false);
      enableSnapping(true);
      applyEdgeLength(getEntity(getEntityCount() - 1), 1);
      notifyMeasureEvent(buildMeasureInfo());
    }
  }
  
  /**
   * Example: cumulative off, picking an edge of length 3 clears the page and shows 3. With
   * cumulative on and 3 shown, a new edge of length 2 gives 5. Picking the first edge again with
   * replace removes it, giving 5 - 3 = 2; without replace, the total stays the same but is still
   * published.
   */
  public int addEntity(EntityControlPoints point, boolean replace)
  {
    VueEntity entity = point == null ? null : point.getEntity();
    // A null pick or a non-edge entity is rejected and the count is returned unchanged.
    if ((entity == null) || (entity.getType() != VueEntity.TYPE_EDGE))
    {
      Messages.error("Failed to compute edge length: Invalid edge");
      return getEntityCount();
    }
    if (!this.cumulativeBox_GUI.isSelected()) {
      clear(false);
    } else {
      int index = indexOfEntity(point);
      if (index >= 0)
      {
        // Selecting an edge already measured removes it from the total
        if (replace) {
          // removeEntity returns the removed entry, so its own length is subtracted with sign -1.
          applyEdgeLength(removeEntity(index), -1);
        }
        notifyMeasureEvent(buildMeasureInfo());
        return getEntityCount();
      }
    }
    super.addEntity(point, replace);
    addDefaultHighlight(entity);
    applyEdgeLength(getEntity(getEntityCount() - 1), 1);
    notifyMeasureEvent(buildMeasureInfo());
    return getEntityCount();
  }
  
  /**
   * Key 2 holds the combo index, key 3 holds 1 or 0 for cumulative, key 4 holds the highlight keys
   * only when there are any, and key 5 holds the length converted to the model unit.
   */
  private MeasureInfo buildMeasureInfo()
  {
    MeasureInfo info = new MeasureInfo(1, 4);
    info.addInfo(2, new Integer(this.unitsCombo_GUI.getSelectedIndex()));
    info.addInfo(3, 
      new Integer(this.cumulativeBox_GUI.isSelected() ? 1 : 0));
    int[][] keys = getPersistentHighlightState();
    if (keys.length > 0) {
      info.addInfo(4, keys);
    }
    double length = this.lengthUnitBinding.getValueInUnit(getModelUnit());
    info.addInfo(5, new Double(length));
    return info;
  }
  
  /**
   * Reads the same keys buildMeasureInfo writes. If no highlight exists yet, the default edge
   * highlight is set before the received keys are restored.
   */
  public void updateOnRemoteEvent(MeasureInfo info)
  {
    this.unitsCombo_GUI.setSelectedIndex(
      ((Integer)info.getInfo(2)).intValue());
    this.cumulativeBox_GUI.setSelected(
      ((Integer)info.getInfo(3)).intValue() == 1);
    Double length = (Double)info.getInfo(5);
    this.lengthUnitBinding.setValue(length.doubleValue(), 
      getModelUnit(), getSignificantDigits());
    if (getLastHighlight() == null) {
      updateHighlights(new short[] { 
        getHighlightType((short)1) });
    }
    restoreHighlights((int[][])info.getInfo(4));
  }
  
  /**
   * Only the length field is scaled; lengths already summed are shown with the new factor.
   */
  protected void setCalibration(double length)
  {
    double factor = Units.getCalibrationFactor(1, length);
    this.lengthUnitBinding.setScale(factor);
  }
  
  public void reset()
  {
    super.reset();
    // Publishes a MeasureInfo with no added entries, so listeners learn of the reset.
    notifyMeasureEvent(new MeasureInfo(1, 3));
  }
  
  public void clear(boolean resetCallback)
  {
    // The length is cleared before the base clear, and the reset is published only when
    // resetCallback is true.
    this.lengthUnitBinding.clear();
    super.clear(resetCallback);
    if (resetCallback) {
      notifyMeasureEvent(new MeasureInfo(1, 3));
    }
  }
  
  /**
   * An entity with no geometry of its own whose parent is a mesh gets its length from the mesh by
   * entity ID, scaled by its transform when one exists. Any other entity uses the controller's
   * mass properties, giving 0 when they are null. Both exceptions reach applyEdgeLength.
   */
  private double getEdgeLength(EntityControlPoints point)
    throws IllegalStateException, GeomException
  {
    double length = 0.0;
    VueEntity entity = point.getEntity();
    if ((entity.getGeometry() == null) && 
      (entity.getParent() != null) && 
      ((entity.getParent().getGeometry() instanceof MeshGeometry)))
    {
      MeshGeometry geometry = (MeshGeometry)entity.getParent().getGeometry();
      HMatrix matrix = 
        entity.getEntityTransform().
        getCompleteTransform(null);
      length = geometry.getLength(entity.getID());
      if (matrix != null) {
        length *= matrix.getScale();
      }
    }
    else
    {
      VueMassProperties properties = 
        get3DController().getMassProperties(new VueEntity[] { 
        point.getEntity() });
      length = properties == null ? 0.0 : 
        properties.getLength();
    }
    return length;
  }
  
  private void applyEdgeLength(EntityControlPoints point, int sign)
  {
    if (point == null) {
      return;
    }
    try
    {
      // Only cumulative mode adds to the shown total; otherwise each edge starts from 0. The sign
      // is +1 to add an edge and -1 to remove one.
      double oldLength = this.cumulativeBox_GUI.isSelected() ? 
        this.lengthUnitBinding.getValueInUnit(getModelUnit()) : 0.0;
      double newLength = oldLength + sign * getEdgeLength(point);
      this.lengthUnitBinding.setValue(newLength, getModelUnit(), 
        getSignificantDigits());
    }
    catch (GeomException ge)
    {
      // Switching snapping off and waiting lets onEntityChanged retry once the entity changes.
      enableSnapping(false);
      setWaiting(true);
    }
    catch (IllegalStateException ie)
    {
      enableSnapping(false);
      setWaiting(true);
    }
  }
  
  /**
   * Clears without resetting the callback and publishes an empty MeasureInfo.
   */
  protected void resetAndNotify()
  {
    clear(false);
    notifyMeasureEvent(new MeasureInfo(1, 3));
  }
  
  /**
   * Applies only the unit index and the cumulative flag, not the length or highlights.
   */
  public void update(MeasureInfo info)
  {
    this.unitsCombo_GUI.setSelectedIndex(
      ((Integer)info.getInfo(2)).intValue());
    this.cumulativeBox_GUI.setSelected(
      ((Integer)info.getInfo(3)).intValue() == 1);
  }
  
  public void snapPoint(MeasureInfo info)
  {
    update(info);
    // Key 1 holds a world point; it is converted to client coordinates and truncated to whole
    // pixels for the snap tool.
    PAN_CtlPoint coord = (PAN_CtlPoint)info.getInfo(1);
    PAN_CtlPoint client = 
      get3DController().worldToClient(coord, coord);
    getSnapTool().snapPoint((int)client.x, (int)client.y, true);
  }
  
  public boolean isSnapping()
  {
    // While snapDisabled is set, the page reports snapping regardless of the base state.
    return (this.snapDisabled) || (super.isSnapping());
  }
  
  public void enableSnapping(boolean snap)
  {
    // snapDisabled overrides any request to turn snapping on.
    super.enableSnapping((snap) && (!this.snapDisabled));
  }
  
  /**
   * Matches on the underlying entity with equals; a null pick or no match returns -1.
   */
  private int indexOfEntity(EntityControlPoints point)
  {
    for (int i = 0; (point != null) && (i < getEntityCount()); i++)
    {
      EntityControlPoints entry = getEntity(i);
      if (point.getEntity().equals(entry.getEntity())) {
        return i;
      }
    }
    return -1;
  }
  
  public String getTitle()
  {
    return getDialogText("EDGE_LENGTH");
  }
  
  /**
   * The cumulative box and the unit combo follow the read-only state along with the base controls.
   */
  public void setReadOnly(boolean readOnly)
  {
    super.setReadOnly(readOnly);
    this.cumulativeBox_GUI.setEnabled(!readOnly);
    this.unitsCombo_GUI.setEnabled(!readOnly);
  }
  
  public void itemStateChanged(ItemEvent event)
  {
    if (event.getSource() == this.unitsCombo_GUI)
    {
      if (this.lengthUnitCombo != null) {
        setMeasurementUnits(this.lengthUnitCombo.getSelectedUnit());
      }
      // A change is published only when something has been measured; a failure while building the
      // info is logged, not rethrown.
      if (getEntityCount() > 0) {
        try
        {
          notifyMeasureEvent(buildMeasureInfo());
        }
        catch (Exception e)
        {
          Messages.error("Failed to create measure info", e);
        }
      }
    }
  }
  
  public void updateLengthUnitFromProfile()
  {
    // Selects the unit reported by getMeasurementUnits in the units combo.
    this.lengthUnitCombo.setSelectedUnit(getMeasurementUnits());
  }
}
