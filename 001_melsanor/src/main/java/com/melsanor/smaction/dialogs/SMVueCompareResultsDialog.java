/*
 * Shows how two 3D entities differ in a non-modal dialog, with three tables for modified, added
 * and deleted rows and a pair of radio buttons that pick between attribute and transform
 * differences. Callers set both entities and then call update(), which compares the transforms at
 * once and hands the attribute comparison to a task queued through GUIFactory's invokeLater. That
 * task makes sure both entities have their attributes loaded and builds a display-name-to-text
 * table for each one. It then queues a second step that diffs the two tables into the dialog's row
 * vectors and refreshes the tables. The four row vectors are the shared state: the compare methods
 * clear and refill them, and updateTableModels copies whichever set the selected, enabled radio
 * button asks for into the table models.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.smaction.search.EntityTypeNames;
import com.melsanor.util.Units;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class SMVueCompareResultsDialog extends VueBasicDialog {
  private static final int COLUMN_WIDTH_VALUE = 120;

  private static final int COLUMN_WIDTH_NAME = 120;

  private static final int SCROLL_PANE_HEIGHT = 80;

  private CRadioButton attributesButton;
  
  private CRadioButton transformButton;

  private CTable modifiedTable;

  private CTable addedTable;

  private CompareResultsTableModel modifiedModel;

  private CTable deletedTable;

  private CompareResultsTableModel deletedModel;

  private CompareResultsTableModel addedModel;

  private VueEntity entity1 = null;

  private VueEntity entity2 = null;

  /**
   * Rows of {label, value of entity1, value of entity2} for attributes whose values differ, shown
   * in the modified table.
   */
  private Vector attributeDiffs;

  /**
   * Rows of {label, formatted point 1, formatted point 2} for translation, scale or rotation
   * differences, shown in the modified table when the transform button is chosen.
   */
  private Vector transformDiffs;

  /**
   * Rows of {label, value} for attributes that only entity1 has.
   */
  private Vector deletedRows;

  /**
   * Rows of {label, value} for attributes that only entity2 has.
   */
  private Vector addedRows;

  /**
   * The button labels are given in the order CLOSE, HELP, which gives them the indexes 0 and 1
   * that buttonAction switches on.
   */
  public SMVueCompareResultsDialog(VueFrame frame) {
    super(frame, "COMPARE_RESULTS", new String[] {
        "CLOSE", "HELP"}, null, true);

    attributeDiffs = new Vector();
    transformDiffs = new Vector();
    deletedRows = new Vector();
    addedRows = new Vector();
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    setModal(false);
    setResizable(true);
    // The buttons and tables are created here, so they already exist by the time buildDialog's
    // createMainPanel lays them out.
    initComponents();
  }

  /**
   * The new entity is used only from the next update() call onwards.
   */
  public void setEntity1(VueEntity entity) {
    entity1 = entity;
  }

  public void setEntity2(VueEntity entity) {
    entity2 = entity;
  }

  // Interface methods implementation -----------------------------------------

  protected void initComponents() {
    String names;
    CButtonGroup buttonGroup;
    String value;
    String value1;
    String value2;

    // Both radio buttons share one group, so choosing one deselects the other; the attributes view
    // starts selected.
    buttonGroup = GUIFactory.createButtonGroup();
    attributesButton = addRadioButton("ATTRIBUTES", buttonGroup, this);
    transformButton = addRadioButton("TRANSFORM", buttonGroup, this);
    attributesButton.setSelected(true);
    names = getString("NAME");
    value = getString("VALUE");
    value1 = getString("VALUE1");
    value2 = getString("VALUE2");
    modifiedTable = GUIFactory.createTable();
    modifiedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    modifiedTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    modifiedTable.setColumnReorderingAllowed(false);
    modifiedTable.addActionListener(this);
    // The models start empty, because a null data array becomes a zero-row array. The modified
    // table has three columns (name and one value per entity), while the added and deleted tables
    // have two.
    modifiedModel = new CompareResultsTableModel(null,
        new String[] {
            names, value1, value2});
    modifiedTable.setModel(modifiedModel);
    modifiedTable.setPreferredColumnWidth(0, COLUMN_WIDTH_NAME);
    modifiedTable.setPreferredColumnWidth(1, COLUMN_WIDTH_VALUE);
    modifiedTable.setPreferredColumnWidth(2, COLUMN_WIDTH_VALUE);
    modifiedTable.setAlignment(Boolean.class, 0);
    addedTable = GUIFactory.createTable();
    addedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    addedTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    addedTable.setColumnReorderingAllowed(false);
    addedTable.addActionListener(this);
    addedModel = new CompareResultsTableModel(null,
        new String[] {
            names, value});
    addedTable.setModel(addedModel);
    addedTable.setPreferredColumnWidth(0, COLUMN_WIDTH_NAME);
    // The single value column is as wide as a name column plus a value column, 120 + 120 = 240.
    addedTable.setPreferredColumnWidth(1, COLUMN_WIDTH_NAME + COLUMN_WIDTH_VALUE);
    addedTable.setAlignment(Boolean.class, 0);
    deletedTable = GUIFactory.createTable();
    deletedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    deletedTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    deletedTable.setColumnReorderingAllowed(false);
    deletedTable.addActionListener(this);
    deletedModel = new CompareResultsTableModel(null,
        new String[] {
            names, value});
    deletedTable.setModel(deletedModel);
    deletedTable.setPreferredColumnWidth(0, COLUMN_WIDTH_NAME);
    deletedTable.setPreferredColumnWidth(1, COLUMN_WIDTH_NAME + COLUMN_WIDTH_VALUE);
    deletedTable.setAlignment(Boolean.class, 0);
  }

  protected void buildDialog() {
    super.buildDialog();
    addCenterComponent(createMainPanel());
  }

  /**
   * Transforms are compared synchronously here, but attribute rows arrive later from the queued
   * task, which calls updateTableModels again. If the selected radio button ends up disabled while
   * the other is enabled, the selection moves to the enabled one before the tables are filled.
   */
  public void update() {
    compareEntities();
    compareTransforms();
    if (attributesButton.isSelected()) {
      if (!attributesButton.isEnabled() && transformButton.isEnabled())
        transformButton.setSelected(true);
    }
    else if (!transformButton.isEnabled() && attributesButton.isEnabled())
      attributesButton.setSelected(true);
    updateTableModels();
  }

  protected void buttonAction(int button) {
    // Indexes follow the button array given to the constructor: 0 is CLOSE and 1 is HELP.
    switch (button) {
    case 1:
      getFrame().showHelp();
      break;

    case 0:
      close();
      break;

    default:
      break;
    }
  }

  protected void dialogAction(ActionEvent evt) {
    Object source;

    source = evt.getSource();
    // Switching views only redisplays the cached rows; no comparison is run again.
    if (source == attributesButton || source == transformButton)
      updateTableModels();
    else
      super.dialogAction(evt);
  }

  // Internal methods ---------------------------------------------------------

  private CPanel createMainPanel() {
    CPanel mainPanel;

    mainPanel = GUIFactory.createPanel(new BorderLayout());
    mainPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));
    mainPanel.add((Component) createRadioPanel(), BorderLayout.NORTH);
    mainPanel.add((Component) createTablesPanel(), BorderLayout.CENTER);
    return mainPanel;
  }

  private CPanel createRadioPanel() {
    CPanel radioPanel;

    radioPanel = GUIFactory.createPanel(new GridLayout(0, 2));
    radioPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));
    radioPanel.add((Component) attributesButton);
    radioPanel.add((Component) transformButton);
    return radioPanel;
  }

  private CPanel createTablesPanel() {
    CPanel tablesPanel;

    // Three rows of equal height, with 5-pixel gaps, stack the modified, added and deleted panels
    // from top to bottom.
    tablesPanel = GUIFactory.createPanel(new GridLayout(3, 0, 5, 5));
    tablesPanel.setBorder(null);
    tablesPanel.add((Component) createModifiedPanel());
    tablesPanel.add((Component) createAddedPanel());
    tablesPanel.add((Component) createDeletedPanel());
    return tablesPanel;
  }

  private CPanel createModifiedPanel() {
    CLabel modifiedLabel;
    CPanel modifiedPanel;
    CScrollPane scrollPane;

    modifiedPanel = GUIFactory.createPanel(new BorderLayout());
    modifiedPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));
    modifiedLabel = GUIFactory.createLabel(getString("MODIFIED"));
    modifiedPanel.add((Component) modifiedLabel, BorderLayout.NORTH);
    scrollPane = GUIFactory.createScrollPane();
    // The viewport fits the name column, both value columns and a 20-pixel allowance: 120 + 2 ×
    // 120 + 20 = 380 wide, 80 high.
    scrollPane.setPreferredSize(new Dimension(COLUMN_WIDTH_NAME + 2
        * COLUMN_WIDTH_VALUE + 20, SCROLL_PANE_HEIGHT));
    scrollPane.setViewportView((Component) modifiedTable);
    modifiedPanel.add((Component) scrollPane, BorderLayout.CENTER);
    return modifiedPanel;
  }

  private CPanel createAddedPanel() {
    CLabel addedLabel;
    CPanel addedPanel;
    CScrollPane scrollPane;

    addedPanel = GUIFactory.createPanel(new BorderLayout());
    addedPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));
    addedLabel = GUIFactory.createLabel(getString("ADDED_"));
    addedPanel.add((Component) addedLabel, BorderLayout.NORTH);
    scrollPane = GUIFactory.createScrollPane();
    scrollPane.setPreferredSize(new Dimension(COLUMN_WIDTH_NAME
        + COLUMN_WIDTH_VALUE + 20, SCROLL_PANE_HEIGHT));
    scrollPane.setViewportView((Component) addedTable);
    addedPanel.add((Component) scrollPane, BorderLayout.CENTER);
    return addedPanel;
  }

  private CPanel createDeletedPanel() {
    CLabel deletedLabel;
    CPanel deletedPanel;
    CScrollPane scrollPane;

    deletedPanel = GUIFactory.createPanel(new BorderLayout());
    deletedPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));
    deletedLabel = GUIFactory.createLabel(getString("DELETED_"));
    deletedPanel.add((Component) deletedLabel, BorderLayout.NORTH);
    scrollPane = GUIFactory.createScrollPane();
    scrollPane.setPreferredSize(new Dimension(COLUMN_WIDTH_NAME
        + COLUMN_WIDTH_VALUE + 20, SCROLL_PANE_HEIGHT));
    scrollPane.setViewportView((Component) deletedTable);
    deletedPanel.add((Component) scrollPane, BorderLayout.CENTER);
    return deletedPanel;
  }

  private void updateTableModels() {
    Object data[][];
    Object deletedData[][];
    Object addedData[][];

    data = null;
    deletedData = null;
    addedData = null;
    // A view fills tables only when its button is both selected and enabled. The attributes view
    // fills all three tables. The transform view fills only the modified table and leaves added
    // and deleted empty. With neither view active, every model gets null, which setData turns into
    // zero rows.
    if (attributesButton.isSelected() && attributesButton.isEnabled()) {
      data = new Object[attributeDiffs.size()][];
      // copyInto puts each Object[] row from the vector into the outer array, so a vector of 2
      // rows gives a 2-row table.
      attributeDiffs.copyInto(data);
      deletedData = new Object[deletedRows.size()][];
      deletedRows.copyInto(deletedData);
      addedData = new Object[addedRows.size()][];
      addedRows.copyInto(addedData);
    }
    else if (transformButton.isSelected() && transformButton.isEnabled()){
      data = new Object[transformDiffs.size()][];
      transformDiffs.copyInto(data);
    }
    // setData does not notify the model's listeners, so each call is followed by updateLayout on
    // its table.
    modifiedModel.setData(data);
    modifiedTable.updateLayout();
    deletedModel.setData(deletedData);
    deletedTable.updateLayout();
    addedModel.setData(addedData);
    addedTable.updateLayout();
  }

  private void compareTransforms() {
    HMatrix xform1, xform2;
    PAN_CtlPoint trans1, xlate1, scales1;
    PAN_CtlPoint trans2, xlate2, scales2;

    // The old rows are cleared before the null check, so missing entities leave the transform list
    // empty.
    transformDiffs.removeAllElements();
    if (entity1 == null || entity2 == null)
      return;

    xform1 = entity1.getEntityTransform().getPartTransform(null);
    xform2 = entity2.getEntityTransform().getPartTransform(null);

    trans1 = new PAN_CtlPoint();
    trans2 = new PAN_CtlPoint();
    // getTranslation fills the supplied point and returns the result that is compared and
    // formatted.
    xlate1 = xform1.getTranslation(trans1);
    xlate2 = xform2.getTranslation(trans2);
    if (!xlate1.equals(xlate2))
      transformDiffs.addElement(new Object[] {
          getString("TRANSLATION"), formatPoint(xlate1), formatPoint(xlate2)});

    // The translation point is handed to getScales as the point to fill. Its text was already
    // built into the row above, so reusing it does not change what is shown.
    scales1 = xform1.getScales(xlate1);
    scales2 = xform2.getScales(xlate2);
    if (!scales1.equals(scales2))
      transformDiffs.addElement(new Object[] {
          getString("SCALE"), formatPoint(scales1), formatPoint(scales2)});

    // The scale points are reused to receive the Euler angles (in radians)
    if (xform1.getEulerAnglesXYZ(scales1) && xform2.getEulerAnglesXYZ(scales2)
        && !scales1.equals(scales2)) {
      // Converts radians to degrees; for example, 1.5708 rad × 180/π gives about 90.
      scales1.scale(180f / Math.PI);
      scales2.scale(180f / Math.PI);
      transformDiffs.addElement(new Object[] {
          getString("ROTATION"), formatPoint(scales1), formatPoint(scales2)});
    }
    // The transform view is selectable only when at least one of the three comparisons produced a
    // row.
    transformButton.setEnabled(transformDiffs.size() > 0);
  }

  private void compareEntities() {
    // All three attribute vectors are emptied before the asynchronous comparison is queued.
    // compareAttributeTables sets the attributes button again once the queued task has filled
    // them.
    attributeDiffs.removeAllElements();
    deletedRows.removeAllElements();
    addedRows.removeAllElements();
    if (entity1 == null || entity2 == null)
      return;
    
    scheduleCompare(entity1, entity2);
    attributesButton.setEnabled(attributeDiffs.size() > 0 ||
        addedRows.size() > 0 || deletedRows.size() > 0);
  }

  // A value only in the second entity is added, one only in the first is deleted
  private void addDiff(String attribName, Object obj1, Object obj2) {
    // Both missing means nothing to report. One missing means an added or deleted row, and both
    // present but unequal means a modified row. Equal values produce no row.
    if (obj1 == null && obj2 == null)
      return;
    
    if(obj1 == null || obj2 == null){
      if(obj1 == null)
        addedRows.addElement(new Object[] {
            getString(attribName), obj2});
      else 
        deletedRows.addElement(new Object[] {
            getString(attribName), obj1});
    }
    else if (!equalValues(obj1, obj2))
      attributeDiffs.addElement(new Object[] {
          getString(attribName), obj1, obj2});
  }

  private String getEntityName(VueEntity entity) {
    // The cast assumes the name attribute, when present, is stored as a String.
    return (String) getAttribute(entity, VueEntityAttributes.ATTRIB_NAME);
  }

  private String getVisibilityText(VueEntity entity) {
    Boolean visible;

    visible = (Boolean) getAttribute(entity,
        VueEntityAttributes.ATTRIB_VISIBILITY);
    // A missing visibility value gives null, so the attribute is left out of the comparison table
    // rather than shown as on or off.
    if (visible == null)
      return null;
    if (Boolean.FALSE.equals(visible))
      return getString("ATTRIBUTE_OFF");
    else
      return getString("ATTRIBUTE_ON");
  }

  private String getColorText(VueEntity entity) {
    Color color;

    color = (Color) getAttribute(entity, VueEntityAttributes.ATTRIB_COLOR);
    // Produces text such as "[255, 0, 0]", leaving alpha out; a missing color gives null.
    return (color != null) ? "[" + color.getRed() + ", " + color.getGreen()
        + ", " + color.getBlue() + "]" : null;
  }

  private String getTransparencyText(VueEntity entity) {
    Double transp;

    transp = (Double) getAttribute(entity,
        VueEntityAttributes.ATTRIB_TRANSPARENCY);
    // Shows one minus the stored transparency, so a stored 0.25 is displayed as 0.75. A missing
    // value is shown as the fixed text "0.00" instead of being left out.
    return (transp != null) ? new Double((1f - transp.doubleValue())).toString() : "0.00";
  }

  private String getLayerName(VueEntity entity) {
    int layerIndex;
    Object obj;
    PAN_LAYER[] layers;

    obj = getAttribute(entity, VueEntityAttributes.ATTRIB_LAYERINDEX);
    // Only a non-negative Integer smaller than the length of the bean's layer array resolves to a
    // layer name; any other value gives null.
    if (obj == null || !(obj instanceof Integer))
      return null;
    layerIndex = ((Integer) obj).intValue();
    if (layerIndex >= 0) {
      layers = getBean().getLayersState();
      if (layers != null && layerIndex < layers.length)
        return layers[layerIndex].getName();
    }
    return null;
  }

  private String getDensityText(VueEntity entity) {
    Object obj;
    int dunits[];
    String densityText;
    String unitsText;

    obj = getAttribute(entity, VueEntityAttributes.ATTRIB_DENSITY_VALUE);
    // Covers null as well, because instanceof is false for null, so an entity with no numeric
    // density gives no density row.
    if (!(obj instanceof Number))
      return null;

    // The digit counts come from the inherited getIntegralDigitsNumber and getDigitsNumber
    // settings.
    densityText = Util.formatDouble(((Number) obj).doubleValue(),
        getIntegralDigitsNumber(), getDigitsNumber());
    obj = getAttribute(entity, VueEntityAttributes.ATTRIB_DENSITY_UNITS);
    // Only the first two elements of the short array are read, and each is widened to int for
    // Units.getUnitString; without a short array the fixed pair 65535, 65535 is passed instead.
    if (obj != null && obj instanceof short[])
      dunits = new int[] {((short[]) obj)[0], ((short[]) obj)[1]};
    else
      dunits = new int[] {65535, 65535};
    unitsText = Units.getUnitString(5, dunits);
    return densityText + ' ' + unitsText;
  }

  private String getRenderModeText(VueEntity entity) {
    // A missing or non-Integer render mode falls back to 1, which maps to the SMVIEW_SHADED text.
    // A value not listed in the switch yields null, which keeps the attribute out of the table.
    int renderMode = 1;
    String renderModeText = null;
    Object obj;

    obj = getAttribute(entity, VueEntityAttributes.ATTRIB_RENDERMODE);
    if (obj != null && obj instanceof Integer)
      renderMode = ((Integer) obj).intValue();

    switch (renderMode) {
    case 4:
      renderModeText = getString("SMVIEW_WIREFRAME");
      break;
    case 1:
      renderModeText = getString("SMVIEW_SHADED");
      break;
    case 32:
      renderModeText = getString("SMVIEW_SHADEDWIRE");
      break;
    case 8:
      renderModeText = getString("SMVIEW_HIDDENLINE");
      break;
    case 16:
      renderModeText = getString("SMVIEW_SILHOUETTE");
      break;
    case 2:
      renderModeText = getString("SMVIEW_WIREPOLYGONS");
      break;
    default:
      break;
    }
    return renderModeText;
  }

  private void scheduleCompare(VueEntity entity1, VueEntity entity2) {
    // The comparison runs through GUIFactory's invokeLater rather than inline. The task keeps its
    // own references to the two entities, so later calls to setEntity1 or setEntity2 do not change
    // a task that is already queued.
    Runnable runnable = 
      new CompareEntitiesTask(this, entity1, entity2);
    GUIFactory.getUtilities().invokeLater(runnable);
  }
  
  private void compareAttributeTables(Hashtable table1, Hashtable table2) {
    Enumeration enume;
    Object key;
    
    // This first pass finds modified rows and deleted rows for every key in table1. Hashtable
    // holds no null values, so a null from table2.get means the key is absent there.
    enume = table1.keys();
    while (enume.hasMoreElements()) {
      key = enume.nextElement();
      addDiff(key.toString(), table1.get(key), table2.get(key));
    }

    // This second pass adds only the keys that table1 lacks, so keys present in both tables are
    // not reported twice. For example, {Name: A, Color: C} against {Name: B, Layer: L} gives a
    // modified Name, a deleted Color and an added Layer.
    enume = table2.keys();
    while (enume.hasMoreElements()) {
      key = enume.nextElement();
      if (table1.get(key) == null)
        addDiff(key.toString(), null, table2.get(key));
    }

    attributesButton.setEnabled(attributeDiffs.size() > 0 ||
        addedRows.size() > 0 || deletedRows.size() > 0);
  }
  
  private Enumeration getAttributeDefinitions(VueEntity entity) {
    String definitionName;
    VueEntityDefinition entityDefinition;

    // The entity's type and subtype choose the definition whose attribute list drives which
    // attributes are compared.
    definitionName = EntityTypeNames.getDefinitionName(entity.getType(), entity.getSubType());
    entityDefinition = getBean().getController().get3DController().getEntityDefinition(
        definitionName);
    // Returns null when the 3D controller has no definition for that name;
    // getDisplayableAttributes then yields an empty table.
    return entityDefinition != null ? entityDefinition.getAttributes() : null;
  }
  
  private Hashtable getDisplayableAttributes(VueEntity entity) {
    VueEntityDefinitionAttribute entityDefAttrib;
    Enumeration enume;
    String attrName;
    String attrDisplayName;
    Object attrValue;
    // Keys are display names and values are text. Two attributes with the same display name share
    // one key, and the later one replaces the earlier.
    Hashtable table = new Hashtable();
    
    enume = getAttributeDefinitions(entity);
    if (enume == null)
      return table;

    while (enume.hasMoreElements()) {
      entityDefAttrib = (VueEntityDefinitionAttribute) enume.nextElement();
      // Attributes the definition marks as not displayable are never compared.
      if (!entityDefAttrib.isDisplayable())
        continue;

      attrName = entityDefAttrib.getName();
      if (VueEntityAttributes.ATTRIB_NAME.equals(attrName)) {
        attrDisplayName = getString("NAME");
        attrValue = getEntityName(entity);
      }
      else if (VueEntityAttributes.ATTRIB_VISIBILITY.equals(attrName)) {
        attrDisplayName = getString("VISIBILITY");
        attrValue = getVisibilityText(entity);
      }
      else if (VueEntityAttributes.ATTRIB_TRANSPARENCY.equals(attrName)) {
        attrDisplayName = getString("TRANSPARENCY");
        attrValue = getTransparencyText(entity);
      }
      else if (VueEntityAttributes.ATTRIB_RENDERMODE.equals(attrName)) {
        attrDisplayName = getString("RENDER_MODE");
        attrValue = getRenderModeText(entity);
      }
      else if (VueEntityAttributes.ATTRIB_COLOR.equals(attrName)) {
        attrDisplayName = getString("COLOR");
        attrValue = getColorText(entity);
      }
      else if (VueEntityAttributes.ATTRIB_LAYERINDEX.equals(attrName)) {
        attrDisplayName = getString("LAYER");
        attrValue = getLayerName(entity);
      }
      else if (VueEntityAttributes.ATTRIB_DENSITY_VALUE.equals(attrName)) {
        attrDisplayName = getString("DENSITY");
        attrValue = getDensityText(entity);
      }
      else if (VueEntityAttributes.ATTRIB_DENSITY_UNITS.equals(attrName)) {
        // Density units are left out as a separate row because getDensityText already appends them
        // to the density value.
        attrDisplayName = null;
        attrValue = null;
      }
      else if (VueEntityAttributes.ATTRIB_MESHRESOLUTION.equals(attrName)) {
        attrDisplayName = null;
        attrValue = null;
      }
      else {
        // Any attribute without a dedicated formatter is shown under the definition's display
        // name, with the entity's effective value taken from its entity attributes.
        attrDisplayName = entityDefAttrib.getDisplayName();
        attrValue = entity.getEntityAttributes().getEffectiveAttribute(
            entityDefAttrib.getName());
      }
      // Rows are stored only when both the label and the value are present, and values are turned
      // into text so that equals compares what the user sees.
      if (attrDisplayName != null && attrValue != null)
        table.put(attrDisplayName, attrValue.toString());
    }
    return table;
  }

  private Object getAttribute(VueEntity entity, Object attribName) {
    // Reads the part-level attribute, which for the dedicated formatters above can differ from the
    // effective value used for other attributes.
    return entity.getEntityAttributes().getPartAttribute(attribName);
  }

  private boolean equalValues(Object obj1, Object obj2) {
    // Equal references, including both null, count as equal. Otherwise equals is used, so a null
    // obj1 against a non-null obj2 counts as unequal.
    return obj1 == obj2 || (obj1 != null && obj1.equals(obj2));
  }

  private String formatPoint(PAN_CtlPoint pt) {
    // Produces "(x, y, z)", with each coordinate passed through normalizeZero and the inherited
    // formatNumber.
    return "(" + formatNumber(normalizeZero(pt.x)) + ", " +
      formatNumber(normalizeZero(pt.y)) + ", " + 
      formatNumber(normalizeZero(pt.z)) + ")";
  }

  // Turns -0.0 into 0.0 so that it is not displayed with a sign
  private double normalizeZero(double value) {
    return (Math.abs(value) == 0d) ? 0d : value;
  }

  
  /**
   * A read-only TableModel over a fixed array of rows. Each row is an Object array whose length
   * should match the number of column names.
   */
  private class CompareResultsTableModel implements TableModel {
    private Object data[][] = null;

    private String columnNames[] = null;

    private Vector tableListeners = new Vector();

    public CompareResultsTableModel(Object[][] data, String[] columnNames) {
      // A null array is replaced by an empty one, so getRowCount returns 0 instead of failing.
      if (data == null)
        data = new Object[0][];

      this.data = data;
      this.columnNames = columnNames;
    }

    public int getColumnCount() {
      return columnNames.length;
    }

    public int getRowCount() {
      return data.length;
    }

    public String getColumnName(int index) {
      return columnNames[index];
    }

    public Class getColumnClass(int index) {
      // The column class is taken from the first row's value. Without rows, or when that cell is
      // missing or null, Object is used.
      if (data.length == 0 || data[0] == null || index >= data[0].length
          || data[0][index] == null)
        return Object.class;
      return data[0][index].getClass();
    }

    public boolean isCellEditable(int row, int column) {
      return false;
    }

    public Object getValueAt(int row, int column) {
      return data[row][column];
    }

    public void setValueAt(Object value, int row, int column) {
      // Notifies each registered listener with an UPDATE event for that single cell.
      data[row][column] = value;

      int numberOfListeners = tableListeners.size();
      for (int listenerItr = 0; listenerItr < numberOfListeners; listenerItr++)
        ((TableModelListener) tableListeners.elementAt(listenerItr)).tableChanged(new TableModelEvent(
            this, row, row, column, TableModelEvent.UPDATE));
    }

    public void addTableModelListener(TableModelListener l) {
      tableListeners.addElement(l);
    }

    public void removeTableModelListener(TableModelListener l) {
      tableListeners.removeElement(l);
    }

    public void setData(Object[][] data) {
      // Replaces the rows wholesale without firing any event, so callers must refresh the table
      // themselves.
      if (data == null)
        data = new Object[0][];
      this.data = data;
    }
  }
  
  
  /**
   * Runs the attribute part of a comparison. It builds both attribute tables in one step, then
   * queues a second step that writes the differences into the dialog and refreshes its tables.
   */
  private class CompareEntitiesTask implements Runnable {
    private SMVueCompareResultsDialog dialog;
    private VueEntity entity1;
    private VueEntity entity2;
    /**
     * The two tables are kept in fields so that the inner Runnable queued by run can read them.
     */
    private Hashtable attributes1;
    private Hashtable attributes2;
    
    private CompareEntitiesTask(SMVueCompareResultsDialog dialog,
        VueEntity entity1,
        VueEntity entity2) {
      this.dialog = dialog;
      this.entity1 = entity1;
      this.entity2 = entity2;
    }
    
    public void run() {
      // Attributes of both entities are loaded before they are read.
      dialog.getBean().getController().get3DController().ensureEntityAttributes(new VueEntity[] { entity1, entity2 });
      attributes1 = dialog.getDisplayableAttributes(entity1);
      attributes2 = dialog.getDisplayableAttributes(entity2);
      // The diff and table refresh are queued as a separate step. They are what fill the dialog's
      // row vectors and reset the attributes button's enabled state.
      GUIFactory.getUtilities().invokeLater(new Runnable() {
        public void run() {
          dialog.compareAttributeTables(attributes1, attributes2);
          dialog.updateTableModels();
        }
      });
    }
  }
}
