package com.melsanor.smaction.dialogs;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.MeasureInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CAbstractLabel;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.IconCache;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.util.HighlightOptionsImpl;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.smaction.SMActionMeasure;
import com.melsanor.smaction.dialogs.units.AngleUnits;
import com.melsanor.smaction.dialogs.units.UnitField;
import com.melsanor.smaction.mouseTools.SnapListener;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Class is a shared library of logic used for common purposes by all other VUE measure dialogs.
 */
public abstract class SMVueMeasureDialog extends SMVueUnitDialog implements ItemListener, SnapListener {
  
  /**
   * Position in this array is the snap type value, because getSnapTypeName indexes it directly.
   * Snap type 0 reads "VERTEX" and 4 reads "FACE", so new names must be appended in snap type
   * order. A type outside 0..15 throws, and populateCombo skips that combo item.
   */
  protected static final String [] entityTypeNames =
      {"VERTEX", "EDGE", "MIDEDGE", "ARC_CENTER", "FACE", "BODY", "PART", "ASSEMBLY", "ELIIPTIC_ARC", "POINT_ARC"
      , "TWVERTICES", "THVERTICES", "TWLINES", "XYPLANE", "XZPLANE", "YZPLANE"};
  private static final int maxEntityCount = 5;
 
  /**
   * These indices follow the order of defaultButtonLabels; buttonAction treats index 2 as the help
   * button.
   */
  protected static final int resetButtonIndex = 0;
  protected static final int closeButtonIndex = 1;

  /**
   * Guards the mouseToolsActive check-and-set so the snap tool is registered or removed at most
   * once per change.
   */
  private final Object lock = new Object();
  /**
   * comboSnapTypes and comboBoxes are parallel lists: combo n (1-based) sits at element n-1 in
   * both. Only addCombo appends to them, so they always stay the same length.
   */
  private final Vector comboSnapTypes = new Vector();
  private final Vector comboBoxes = new Vector();
  /**
   * 0 means no combo is active. getComboBox(0) returns null, so getCurrentEntityType yields -1
   * until setCurrentCombo picks a valid combo.
   */
  private int currentComboIndex = 0;

  private SMActionMeasure measureAction = null;
  /**
   * Keyed by Short snap type and holds one cached type highlight per type; entityHighlights below
   * is keyed by VueEntity.
   */
  private final Hashtable typeHighlights = new Hashtable(11);
  private final Hashtable entityHighlights = new Hashtable(11);
  private HighlightOptions currentHighlight = null;

  private SnapTool snapTool = null;

  private final Vector entityInfos = new Vector();

  private boolean inputLocked = false;
  private boolean mouseToolsActive = false;

  private static final String [] defaultButtonLabels =
      {"RESET", "CLOSE", "HELP"};

  private boolean readOnly = false;

  /**
   * Filled lazily by the first mapId call and not reloaded afterwards.
   */
  private Hashtable nativeToPersistentIds = null;
  private Hashtable persistentToNativeIds = null;

  /**
   * @param frame VueFrame
   * @param title title
   * @param measureAction SMActionMeasure
   */
  public SMVueMeasureDialog(VueFrame frame, String title, SMActionMeasure measureAction) {
    this(frame, title, measureAction, defaultButtonLabels);
  }
  public SMVueMeasureDialog(VueFrame frame, String title, SMActionMeasure measureAction,
                            String [] buttonLabels) {
    this(frame,title,measureAction,buttonLabels,true);
  }
  public SMVueMeasureDialog(VueFrame frame, String title, SMActionMeasure measureAction, String[] buttonLabels, boolean showButtons) {
    this(frame, title, measureAction, buttonLabels, null, showButtons);
  }
  public SMVueMeasureDialog(VueFrame frame, String title, SMActionMeasure measureAction,
                            String [] buttonLabels, String [] helpSubmenuList, boolean showButtons) {
    super(frame, title, buttonLabels, helpSubmenuList, showButtons,
            AngleUnits.DEFAULT_UNITS);
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    this.measureAction = measureAction;
    this.snapTool = new SnapTool(frame);
    setModal(false);
    // Places the dialog at the top-left corner of the active view's client area. The view panel
    // must be showing, since AWT's getLocationOnScreen throws otherwise.
    setLocation(frame.getActiveView().getVueBean().getClientArea().
                getLocationOnScreen());
  }

  public SMVueMeasureDialog(VueFrame frame, SMActionMeasure measureAction) {
    this(frame, "FOOBAR", measureAction);
  }

  public void center() {
  }

  /**
   * Opens the dialog. In read-only mode no snap listener is attached
   * and the reset button is disabled.
   */
  public void open(boolean readOnly) {
    readConfiguration();
    // In read-only mode the mouse tools stay inactive, so setSnapOptions2 returns false and no
    // picks reach this dialog.
    if (readOnly == false) {
      getSnapTool().addSnapListener(this);
      setMouseToolsActive(true);
    }
    this.readOnly = readOnly;
    show();
    // Disable the reset button
    if (readOnly) {
      // The button is disabled after show(); getButton may return null when the dialog was built
      // without buttons.
      final CButton btn = getButton(resetButtonIndex);
      if (btn != null) {
        btn.setEnabled(false);
      }
    }
  }

  public boolean isReadOnly() {
    return readOnly;
  }
  /**
   * performs necessary clean up then closes dialog
   */
   
  public void close() {
      
    // Detaching the mouse tools first stops snap events from arriving while the selection and
    // highlights are being cleared.
    setMouseToolsActive(false);
    saveConfiguration();
    // Snap tool and highlight cleanup touch the 3D controller, so they only run on a 3D page.
    if (getBean() != null && getBean().is3dPage()) {
      getSnapTool().clear();
      clearMeasurement(true);
      enableSnapType((short) -1);
    }
    super.close();
  }

  protected void buttonAction(int index) {
    switch (index) {
      case resetButtonIndex:
        resetSelection();
        break;
      case closeButtonIndex:
        close();
        break;
      case 2:
        getFrame().showHelp();
        break;
        default:
          super.buttonAction(index);
    }
  }


  public void updateSnapOptions() {

    applySnapType(getCurrentComboIndex());
  }

  /**
   * Used to track the Entity Combo box. The Entity Combo box is used to track what type of
   * entity(vertex, line, etc) that the user wishes to select.
   * @param itemEvent ItemEvent
   */
  public void itemStateChanged(ItemEvent itemEvent) {
    // Selection changes in any combo other than the active one are ignored.
    if (itemEvent.getSource() == getCurrentCombo()) {
      applySnapType(getCurrentComboIndex());
    }
  }


  /**
   * Override and extend in derived classes. Template method.
   * @param raypick RayTraceOptions
   */
  public void onSnap(RayTraceOptions raypick) {
  }

  /**
   * Called by the snapTool to process mouse tool events.
   */
  public void onSelection(RayTraceOptions raypick, boolean makeAdditive) {
    if (raypick != null) {
      RayTraceOptionsImpl raypickImpl = (RayTraceOptionsImpl)raypick;
      VueEntity [] entityList = raypickImpl.getHitEntities();
      final int entityCount = entityList == null ? 0 : entityList.length;

      if (entityCount > 0) {
        final short entityType = getCurrentEntityType();
        // For snap types 2 and 3 the mass properties of all hit entities are computed before any
        // of them is recorded.
        if (entityType == 2 || entityType == 3) {
          // calculate MassProperties
          get3DController().getMassProperties(entityList);
        }
      }
      // Each hit entity becomes its own EntityInfo; makeAdditive is passed through as isToggled.
      for (int i = 0; i < entityCount; i++) {
        VueEntity curEntity = entityList[i];
        EntityInfo eInfo = new EntityInfo(this, curEntity,
                                          raypickImpl.getHitPoint(curEntity,
            null),
                                          raypickImpl.getHitExtra(curEntity,
            null),
                                          raypickImpl.getHitNormal(curEntity,
            null),
                                          raypickImpl.getHitTangent(curEntity,
            null));
        addEntityInfo(eInfo, makeAdditive);
      }
    }
  }

  public void draw(Graphics g) {
  }

  public void onEntityChanged() {
  }

  public void onCoordinateSystemChanged() {
  }


  /**
   * Override and extend in derived classes. Template method.
   * @param entityInfo the entity to add
   * @param isToggled unused here; available to derived classes
   * @return total number of selected entities
   */
  protected int addEntityInfo(EntityInfo entityInfo, boolean isToggled) {
    // A null entry is not stored, but the current count is still returned.
    if (entityInfo != null) {
      getEntityInfos().addElement(entityInfo);
    }
    return getEntityCount();
  }

  /**
   * Override and extend in derived classes. Template method.
   * @param snapType snap type
   * @return SnapType name
   */
  protected String getSnapTypeName(short snapType) {
    return getString(entityTypeNames[snapType]);
  }

  /**
   * For Easy, backward-compatible entity type checkbox support.
   */
  protected boolean enableSnapType(short type) {
    return setSnapType(type, false, (byte)0x00);
  }

  protected void resetSelection() {
    clearMeasurement(false);
  }

  private Vector getComboSnapTypes() {
    return comboSnapTypes;
  }

  /**
   * Utility method gets SnapTypes for the particular combo.
   * @param comboIndex int value designating the combo (1, 2 or 3)
   * @return The snap types of the combo, or null if there is no such combo.
   */
  private short [] getSnapTypes(int comboIndex) {
    // comboIndex is 1-based: 0, negatives and indices past the last added combo all give null.
    return (comboIndex > 0 && comboIndex - 1 < getComboSnapTypes().size()) ? (short [])(getComboSnapTypes().elementAt(
        comboIndex - 1))
        : null;
  }

  /**
   * Utility method gets SnapType for the particular combo.
   * @param comboIndex index of combo associated with desired snapType
   * @param typeIndex index of the snapType within the corresponding snapType vector.
   * @return The snap type requested. -1 if outside of range.
   */
  private short getSnapType(int comboIndex, int typeIndex) {
    // A combo with no selection reports index -1, which maps to snap type -1 here.
    return (typeIndex >= 0 && getSnapTypes(comboIndex) != null && typeIndex < getSnapTypes(comboIndex).length) ?
        getSnapTypes(comboIndex)[typeIndex] : -1;
  }

  /**
   * @return Vector list of comboBoxes
   */
  private Vector getComboBoxes() {
    return comboBoxes;
  }

  /**
   * Utility method to return a specific entity combo
   * @param comboIndex int value designating the combo (1, 2 or 3)
   * @return corresponding entity combo
   */
  protected CComboBox getComboBox(int comboIndex) {
    return (comboIndex > 0 && comboIndex - 1 < getComboBoxes().size()) ? (CComboBox)getComboBoxes().elementAt(comboIndex -
        1) : null;
  }
  /**
   * Returns the new combo's 1-based index, e.g. the first combo added gets 1. The snapTypes array
   * stored here must be the one used to populate the combo, because selected positions are mapped
   * back through it.
   */
  protected int addCombo(CComboBox combo, short [] snapTypes) {
    getComboBoxes().addElement(combo);
    getComboSnapTypes().addElement(snapTypes);
    return getComboBoxes().size();
  }

  /**
   * To populate ComboBox with snapTypes passed in.
   * @param combo combo
   * @param snapTypes all enabled snap types
   */
  protected void populateCombo(CComboBox combo, short [] snapTypes) {
    // Item position n must correspond to snapTypes[n]. An item skipped because its name lookup
    // threw shifts every later item relative to the array.
    for (int i = 0; i < snapTypes.length; i++) {
      try {
        combo.addItem(getSnapTypeName(snapTypes[i]));
      } catch (Throwable ignore) {}
    }
  }

  /**
   * Method is to return the combo box corresponding to the Entity Field that is currently active (i.e. the currently
   * being used to select entities.
   * @return Current ComboBox
   */
  protected CComboBox getCurrentCombo() {
    return getComboBox(getCurrentComboIndex());
  }

  /**
   * Method is to return the index of the combo box corresponding to the Entity Field that is currently active.
   * @return Current Combo index
   */
  protected int getCurrentComboIndex() {
    return this.currentComboIndex;
  }

  /**
   * Return the snap type selected in the given combo.
   * @param comboIndex int value designating the combo (1, 2 or 3)
   * @return The selected snapType, -1 if there is no such combo
   */
  protected short getSelectedSnapType(int comboIndex) {
    return getComboBox(comboIndex) == null ? -1 : getSnapType(comboIndex,
        getComboBox(comboIndex).getSelectedIndex());
  }

  /**
   * returns the selected snap Type associated with active entity combo
   * @return The requested or active snapType
   */
  public short getCurrentEntityType() {
    return getSelectedSnapType(getCurrentComboIndex());
  }

  /**
   * Sets the activeCombo.
   * @param index int value designating the combo (1, 2 or 3)
   */
  protected void setCurrentCombo(int index) {
    // Valid indices are 1..combo count. Any other value keeps the current combo and only logs a
    // debug message.
    if (index >= 1 && index <= getComboSnapTypes().size()) {
      this.currentComboIndex = index;
      applySnapType(index);
    } else {
      Messages.debugMsg("Unable to set inexistant entity combo");
    }
  }

  /**
   * this method maintains a list of the entities currently
   * selected, it's called from addEntityInfo
   * @return all entities
   */

  private Vector getEntityInfos() {
    return entityInfos;
  }

  /**
   * returns the number of entities currently selected
   * @return The number of entities...
   */
  protected int getEntityCount() {
    return getEntityInfos().size();
  }

  /**
   * this method returns an entityInfo object associated with an index
   * corresponding to the order in which the entity was selected
   * @return the entity corresponding to the desired index
   */
  protected EntityInfo getEntityInfo(int index) {
    if (index >= 0 && index < getEntityCount()) {
      return (EntityInfo)getEntityInfos().elementAt(index);
    } else {
      Messages.debugMsg(
          "Failed to get selected entity: Index out of range " + index);
      return null;
    }
  }

  /**
   * Removes an entity from the list corresponding to the passed in index
   * @param index The index of the entity to be removed
   * @return The entity object removed
   */
  protected EntityInfo removeEntityInfo(int index) {
    // Removing an entry also removes that entity's persistent highlight.
    EntityInfo entityInfo = getEntityInfo(index);
    if (entityInfo != null) {
      getEntityInfos().removeElementAt(index);
      VueEntity entity = entityInfo.getEntity();
      if (entity != null) {
        removeEntityHighlight(entity);
      }
    }
    return entityInfo;
  }

  protected void removeAllEntityInfos() {
    // Always removes element 0 so indices stay valid as the list shrinks.
    while (getEntityInfos().size() > 0) {
      removeEntityInfo(0);
    }
  }

  protected void setInputLocked(boolean lock) {
    this.inputLocked = lock;
  }

  protected boolean isInputLocked() {
    return inputLocked;
  }

  /**
   * this method creates a labeled, read-only unit field
   * @param parent parent container
   * @param title title of field
   * @param x x pos
   * @param y y pos
   * @param d label width
   * @param timeTW total width of label and text field
   * @param w height
   * @param unitGroup unit group of the field
   * @return unit field
   */
  protected UnitField createUnitField(Container parent,
                               String title, int x, int y, int d, int timeTW,
                               int w, int unitGroup) {

    UnitField timeTD_UF = null;
    // The label takes width d and the text field takes the rest of timeTW. Example: x=10, d=15,
    // timeTW=100 puts the field at x=25 with width 85.
    addLabel(parent, getString(title), x, y, d, w);
    CTextField timeDR = addTextField(parent, null, x + d, y, timeTW - d, w,
                                    null);
    timeDR.setEditable(false);
    timeTD_UF = new UnitField(timeDR, unitGroup, this.getIntegralDigitsNumber(),
                              this.getDigitsNumber(), this.getModelUnit());
    // Registering with the unit broadcaster keeps the field in step with unit changes made in the
    // dialog.
    getUnitBroadCaster().addListener(timeTD_UF);
    timeTD_UF.setSupportedUnits(this.getSupportedUnits());
    return timeTD_UF;
  }

  protected CTextField createTextField(Container parent, String title, int x, int y, int d, int timeTW,
          int w) {
    return createUnitField(parent, title, x, y, d, timeTW, w, 65535).getTextField();
  }


  protected void setLabelIcon(CAbstractLabel label,  String iconName) {
    iconName = getString(iconName);
    int size = 1;
    String imagePath = "/";
    int lastIndex =  this.getClass().getName().lastIndexOf('/');
    // Builds a resource path from the package of the runtime class. For a class named
    // com.melsanor.smaction.dialogs.X the loop adds every token but the last, giving
    // "/com/melsanor/smaction/dialogs/images/".
    java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(this.getClass().getName().
        substring(lastIndex + 1), ".");
    int tokenCount = tokenizer.countTokens();
    while (size++ < tokenCount) {
      imagePath += tokenizer.nextToken() + "/";
    }

    imagePath += "images" + "/" ;

    CIcon icon = null;
        if (icon == null) {
          icon = IconCache.loadIcon(imagePath + iconName);
        }

        if (icon == null) {
          // The "URL:" fallbacks are only tried when the class name contains a '/'.
          if (lastIndex != -1) {
            String prefix = "URL:" + this.getClass().getName().
                substring(0, lastIndex);
            icon = IconCache.loadIcon(prefix + "/" + iconName);
            if (icon == null) {
              icon = IconCache.loadIcon(prefix + imagePath + iconName);
            }
          }
        }
        if (icon == null) {
          Messages.debugMsg("Failed to download icon from path " + iconName);
       } else {  
        label.setIcon(icon);
       }
  }


  protected void addLabel(CAbstractLabel label, String iconName,  int x, int y, int w, int h) {
    label.setBounds(x, y, w, h);
    setLabelIcon(label,  iconName);
  }

  private Hashtable getEntityHighlights() {
    return entityHighlights;
  }

  private HighlightOptions getEntityHighlight(VueEntity entity) {
    return entity == null ? null : (HighlightOptions)getEntityHighlights().get(
        entity);
  }

  /**
   * Vertices and edges keep their own type; anything else is highlighted as a face.
   * @param entity VueEntity
   * @return int
   */
  private int getHighlightType(VueEntity entity) {
    int type = entity.getType();
    return type != VueEntity.TYPE_VERTEX && type != VueEntity.TYPE_EDGE ? 7 : type;
  }

  /**
   * Show a highlight of a particular type. The highlight sticks only while the snaptool is looking
   * at it.
   * @param entity VueEntity
   */
  protected void showTemporaryHighlight(VueEntity entity) {
    // Reversible mode is off only while the highlight is output. It is always set back to true
    // afterwards, whatever its earlier state.
    getSnapTool().setReversibleMode(false);
    HighlightOptions hlOpts = new HighlightOptionsImpl(entity,
        true,
        0x00, new int [] {
                          getHighlightType(entity)
    },
        null);
    get3DController().getHighlight().outputHighlight(hlOpts, getSnapTool());
    getSnapTool().setReversibleMode(true);
  }

  /**
   * a method to create a permanent highlight of a particular type, color, etc.
   * and add it to the list of such.
   * @param entity VueEntity
   * @param color Color
   * @return HighlightOptions
   */
  protected HighlightOptions addPersistentHighlight(VueEntity entity,
                                                    Color color) {
    if (entity == null || color == null) {
      Messages.error("Falied to create persistent highlight: " +
                     (entity == null ? "Entity" : "Color not valid"));
      return null;
    }
    HighlightOptionsImpl hlOpts = new HighlightOptionsImpl(entity,

        true,
        color.getRGB(), new int [] {
                          getHighlightType(entity)
    },
        null);
    // Labelling with the runtime class name tags the highlight with the dialog class that created
    // it.
    hlOpts.setLabel(this.getClass().getName());
    get3DController().getHighlight().addHighlight(hlOpts);
    // Keyed by entity so removeEntityHighlight and clearEntityHighlights can find it later.
    getEntityHighlights().put(entity, hlOpts);
    return hlOpts;
  }

  /**
   * Creates a permanent highlight of the entity in the default snap color.
   * @param entity VueEntity
   * @return HighlightOptions
   */
  protected HighlightOptions addDefaultHighlight(VueEntity entity) {
    // Color id 6 is also the color used for drawn points, lines and polylines.
    return addPersistentHighlight(entity,
                                  this.getConfiguredColor(6));
  }

  /**
   * Removes the highlight of the entity and drops it from the entity highlight list.
   * @param entity VueEntity
   * @return boolean if successful
   */
  protected boolean removeEntityHighlight(VueEntity entity) {
    if (entity == null) {
      Messages.debugMsg("Failed to remove highlight: highlight not valid!");
      return false;
    }
    // Returns false when the entity had no highlight in the table.
    return removeHighlight( (HighlightOptions)getEntityHighlights().remove(entity));
  }

  // removes every entity highlight and clears the table
  protected void clearEntityHighlights() {
    // Highlights are removed from the controller while enumerating, and the table is cleared once
    // at the end rather than modified during the enumeration.
    Enumeration entities = this.getEntityHighlights().keys();
    while (entities.hasMoreElements()) {
      VueEntity entity = (VueEntity)entities.nextElement();
      removeHighlight(getEntityHighlight(entity));
    }
    getEntityHighlights().clear();
  }

  /**
   * Loads the maps between native and persistent entity ids of the model.
   */
  private void loadIdMaps() {
    VueEntity root = getBean().getController().get3DController().getVueEntity();
    nativeToPersistentIds = Vue3DUtil.getNativeToPersistentIdMap(root, null);
    persistentToNativeIds = Vue3DUtil.getPersistentToNativeIdMap(root, null);
  }

  private int mapId(final int id, final boolean mapNativeToPersistent) {
    if (nativeToPersistentIds == null) {
      loadIdMaps();
    }
    final Hashtable table = mapNativeToPersistent ? nativeToPersistentIds :
        persistentToNativeIds;
    final Integer result = (Integer)table.get(new Integer(id));
    // Ids absent from the map are returned unchanged.
    return result != null ? result.intValue() : id;
  }

  /**
   * Captures the current entity highlights, one row per highlight:
   * parent id, entity id, entity type and highlight color.
   * @return int[][]
   */
  protected int[][] getEntityHighlightState() {

    Enumeration entities = this.getEntityHighlights().keys();
    // One row per highlighted entity: {parent id, entity id, type, RGB color}. Rows follow
    // Hashtable enumeration order, which is unspecified.
    int[][] measuredEntities = new int[getEntityHighlights().size()][4];
    int index = 0;
    while (entities.hasMoreElements()) {
      VueEntity entity = (VueEntity)entities.nextElement();
      VueEntity parent = entity.getParent();
      measuredEntities[index][0] = mapId(parent.getID(), true);
      // Type 4 entities are restored by global id lookup, so their id is stored as a persistent
      // id. The others are recreated under their parent, so their raw id is kept.
      if (entity.getType() == VueEntity.TYPE_BODY) {
        measuredEntities[index][1] = mapId(entity.getID(), true);
      }
      else {
        measuredEntities[index][1] = entity.getID();
      }
      measuredEntities[index][2] = entity.getType();
      measuredEntities[index][3] = ( (HighlightOptions)getEntityHighlights().get(
          entity)).getHighlightColor();
      index++;
    }
    return measuredEntities;
  }

  /**
   * Restores the entity highlights captured by getEntityHighlightState.
   * @param savedMeasurements int[][]
   */
  protected void restoreEntityHighlights(int[][] savedMeasurements) {
    // Existing entity highlights are cleared even when savedMeasurements is null.
    clearEntityHighlights();
    if (savedMeasurements != null) {
      Vue3DController vuectrl = getBean().getController().get3DController();
      for (int idx = 0; idx < savedMeasurements.length; idx++) {
        VueEntity hilitEntity = null;
        if (savedMeasurements[idx][2] == 4) {
          hilitEntity = vuectrl.findEntity(
              mapId(savedMeasurements[idx][1], false));
        }
        else {
          VueEntity parent = vuectrl.findEntity(
              mapId(savedMeasurements[idx][0], false));
          if (parent != null) {
            hilitEntity = vuectrl.getHighlight().createHighlightEntity(
                savedMeasurements[idx][1],
                savedMeasurements[idx][2],
                parent);
          }
        }
        // Rows whose entity or parent cannot be found are skipped without an error.
        if (hilitEntity != null) {
          addPersistentHighlight(hilitEntity,
                                 new Color(savedMeasurements[idx][3]));
        }
      }
    }
  }

  /**
   * notifies the measure actionListener of a new measured value
   * @param info measurement data
   */
  protected void notifyMeasure(MeasureInfo info) {
    if (measureAction != null) {
      measureAction.notifyMeasureEvent(info);
    }
  }

  protected boolean drawPoint(Graphics g, PAN_CtlPoint point, int style) {
    if (point == null) {
      return false;
    }
    boolean status = true;
    try {
      PAN_CtlPoint sP = get3DController().worldToClient(point, null);
      int x = (int)sP.x,
          y = (int)sP.y;
      // Style 0 draws a 6x6 white square with a black border centred on the point. Style 1 draws
      // an X of two 3-pixel-thick diagonals in color 6.
      switch (style) {
        case 0:
          g.setColor(Color.white);
          g.fillRect(x - 3, y - 3, 6, 6);
          g.setColor(Color.black);
          g.drawRect(x - 3, y - 3, 6, 6);
          break;
        case 1:
          g.setColor(getConfiguredColor(6));
          g.drawLine(x - 3, y - 4, x + 3, y + 2);
          g.drawLine(x - 3, y - 3, x + 3, y + 3);
          g.drawLine(x - 3, y - 2, x + 3, y + 4);
          g.drawLine(x - 3, y + 2, x + 3, y - 4);
          g.drawLine(x - 3, y + 3, x + 3, y - 3);
          g.drawLine(x - 3, y + 4, x + 3, y - 2);
          break;
        default:
          Messages.error("Failed to draw point: Style not supported");
      }
    } catch (Throwable ignore) {
      status = false;
    } finally {
      // Returning from finally makes any Throwable thrown during drawing surface only as a false
      // result.
      return status;
    }
  }

  protected boolean drawLine(Graphics g, PAN_CtlPoint sP, PAN_CtlPoint eP) {
    if (sP == null || eP == null) {
      Messages.debugMsg("Failed to draw line: Input arguments are not valid");
	    return false;
    }
    boolean status = true;
    try {
      PAN_CtlPoint pt = new PAN_CtlPoint();
      get3DController().worldToClient(sP, pt);
      int x1 = (int)pt.x,
			   y1 = (int)pt.y;
      get3DController().worldToClient(eP, pt);
	    int x2 = (int)pt.x,
	        y2 = (int)pt.y;
      g.setColor(getConfiguredColor(6));
	    // Three strokes, each offset by one pixel, make the line about 3 pixels thick.
	    g.drawLine(x1 - 1, y1, x2 - 1, y2);
	    g.drawLine(x1, y1, x2, y2);
	    g.drawLine(x1, y1 + 1, x2 + 1, y2 + 1);
    } catch (Throwable ignore) {
      status = false;
    } finally {
      return status;
    }
  }

  protected boolean drawPolyline(Graphics g, Enumeration points) {
    if (points == null) {
      return false;
    }
    PAN_CtlPoint pt = null;
    boolean status = true;
    try {
      while (points.hasMoreElements()) {
        // The first point is only converted. Each later point is drawn from the previous one, with
        // pt reused in place after x1/y1 are read. A single point draws nothing, and an empty
        // enumeration returns true.
        if (pt == null) {
          pt = get3DController().worldToClient((PAN_CtlPoint)points.nextElement(), null);
          continue;
        }
			  int x1 = (int)pt.x,
			      y1 = (int)pt.y;
        get3DController().worldToClient((PAN_CtlPoint)points.nextElement(), pt);
			  int x2 = (int)pt.x,
			      y2 = (int)pt.y;
        g.setColor(getConfiguredColor(6));
        g.drawLine(x1 - 1, y1, x2 - 1, y2);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1, y1 + 1, x2 + 1, y2 + 1);
      }
    } catch (Throwable ignore) {
      status = false;
    } finally {
      return status;
    }
  }

  protected boolean drawVector(Graphics g, PAN_CtlPoint sP, PAN_CtlPoint vector, Color color) {
    if (sP == null || vector == null || color == null) {
      Messages.debugMsg("Failed to draw vector: Input arguments are not valid");
      return false;
    }

    // Computed outside the try, so a failure reading the model extents propagates instead of
    // returning false.
    double length = get3DController().getModelExtents().getMaxExtents().getRadius() / 4.00;

    PAN_CtlPoint eP = new PAN_CtlPoint(sP).add(vector, length);
    boolean status = true;
    try {
      PAN_CtlPoint pt = new PAN_CtlPoint();
      g.setColor(color);
      get3DController().worldToClient(sP, pt);
      int x1 = (int)pt.x,
			    y1 = (int)pt.y;
      get3DController().worldToClient(eP, pt);
      int x2 = (int)pt.x,
			    y2 = (int)pt.y;
      g.drawLine(x1 - 1, y1, x2 - 1, y2);
      g.drawLine(x1, y1, x2, y2);
      g.drawLine(x1, y1 + 1, x2 + 1, y2 + 1);
      // Draw arrow.
      int[] xArrow = new int[4];
      int[] yArrow = new int[4];
      // Arrow head: the tip is at the end point, the side points are 15 px back and 5 px off the
      // line, and a notch point lies 10 px back. For a horizontal line pointing right the points
      // are (x2-10,y2), (x2-15,y2-5), (x2,y2), (x2-15,y2+5).
      int xDiff = x2 - x1;
      int yDiff = y2 - y1;
      double l = Math.sqrt(xDiff * xDiff + yDiff * yDiff);
      double lArrow = 10.00, wArrow = 5.00;
      xArrow[0] = x2 - (int)(lArrow * xDiff / l);
      yArrow[0] = y2 - (int)(lArrow * yDiff / l);
      xArrow[1] = x2 - (int)( (lArrow + wArrow) * xDiff / l
                             - lArrow * yDiff / l / 2.00);
      yArrow[1] = y2 - (int)( (lArrow + wArrow) * yDiff / l
                             + lArrow * xDiff / l / 2.00);
      xArrow[2] = x2;
      yArrow[2] = y2;
      xArrow[3] = x2 - (int)( (lArrow + wArrow) * xDiff / l
                             + lArrow * yDiff / l / 2.00);
      yArrow[3] = y2 - (int)( (lArrow + wArrow) * yDiff / l
                             - lArrow * xDiff / l / 2.00);
      g.fillPolygon(xArrow, yArrow, 4);
    } catch (Throwable ignore) {
      status = false;
    } finally {
      return status;
    }
  }

  protected Color getConfiguredColor(int id) {
    return SMColorsConfiguration.getColor(getFrame().getProfile(), id);
  }

  protected void repaintDialog() {
    getBean().repaint();
  }

  protected void clearMeasurement(boolean clearTypes) {
    removeAllEntityInfos();
    clearEntityHighlights();
    if (clearTypes) {
      clearTypeHighlights();
    }
    repaintDialog();
  }

  private Hashtable getTypeHighlights() {
    return typeHighlights;
  }

  private HighlightOptions getTypeHighlight(short type) {
    return (HighlightOptions)typeHighlights.get(new Short(type));
  }

  protected HighlightOptions getCurrentHighlight() {
    return currentHighlight;
  }

  protected void setActiveSnapHighlight(short newSnapType) {
    // Only one type highlight is enabled at a time: the previous one is switched off first.
    if (getCurrentHighlight() != null) {
      get3DController().getHighlight().enableHighlight(false,
          getCurrentHighlight());
    }
    currentHighlight = getTypeHighlight(newSnapType);
    if (currentHighlight != null) {
      get3DController().getHighlight().enableHighlight(true, currentHighlight);
    }
    else {
      // The first use of a type creates its highlight and adds it to the controller. For types
      // with no type highlight, currentHighlight stays null.
      currentHighlight = createTypeHighlight(newSnapType);
    }
  }

  private HighlightOptions createTypeHighlight(short type) {
    HighlightOptionsImpl hlOpts = null;
    int[] ports = null;
    int entityType;
    int entityColor = 6;
    // Only snap types 0, 1, 3, 8 and 12 get a type highlight. Vertices use color id 7 and edges
    // use color id 8.
    switch (type) {
      case 0:
        entityType = 9;
        break;
      case 1:
        entityType = 8;
        break;
      case 3:
        entityType = 8;
        ports = new int[] {3};
        break;
      case 8:
        entityType = 8;
        ports = new int[] {3};
        break;
      case 12:
        entityType = 8;
        ports = new int[] {2};
        break;
      case 4:
        // faces get no type highlight
        entityType = 7;
      default:
        return null;
    }
    if (entityType == 9) {
      entityColor = 7;
    }
    else if (entityType == 8) {
      entityColor = 8;
    }
    else if (entityType == 7) {
      entityColor = 9;
    }
    Color color = getConfiguredColor(entityColor);
    hlOpts = new HighlightOptionsImpl(
        true,
        color.getRGB(),
        new int[] {
                  entityType},
        ports);
    hlOpts.setLabel(this.getClass().getName());
    // Cached per snap type so later switches re-enable this instance instead of adding another.
    getTypeHighlights().put(new Short(type), hlOpts);
    get3DController().getHighlight().addHighlight(hlOpts);
    return hlOpts;
  }

  // Maps the point-like snap types to vertex and the mid-edge type to edge.
  protected short mapSnapType(short snapType) {
    return snapType == 9 ?
        (short) 0 : snapType == 10 ?
        (short) 0 : snapType == 11 ?
        (short) 0 : snapType == 2 ? (short) 1 :
        snapType;
  }

  private void clearTypeHighlights() {
    Enumeration elems = getTypeHighlights().keys();
    while (elems.hasMoreElements()) {
      HighlightOptions hlOpt = getTypeHighlight( ( (Short)elems.nextElement()).
                                                shortValue());
      removeHighlight(hlOpt);
    }
    // Cleared only after every cached highlight has been removed from the controller.
    getTypeHighlights().clear();
  }

  private boolean removeHighlight(HighlightOptions hlOpt) {
    if (hlOpt != null) {
      try {
        // A RuntimeException from the controller is reported as false rather than propagated.
        get3DController().getHighlight().removeHighlight(hlOpt);
      }
      catch (RuntimeException ignore) {
        return false;
      }
      return true;
    }
    return false;
  }

  public SnapTool getSnapTool() {
    return snapTool;
  }

  private boolean applySnapType(int comboIndex) {
    // A missing combo or an empty selection yields snap type -1, which clears the snap tool's
    // options.
    return enableSnapType(getSnapType(comboIndex, getComboBox(comboIndex) == null
        ? -1 : getComboBox(comboIndex).getSelectedIndex()));

  }

  /**
   * @param snapType short
   * @param phantomMode boolean
   * @param mask byte
   */
  protected boolean setSnapType(short snapType, boolean phantomMode, byte mask) {
    // entityType starts at 0; setSnapOptions2 replaces it for snap types 2 and 3.
    int entityType = 0;
    return setSnapOptions2(snapType, phantomMode, mask, entityType);
  }

  /**
   * Configures the snap tool for the given snap type.
   * @param snapType short
   * @param phantomMode boolean
   * @param mask byte
   * @param entityType passed on to the snap tool; replaced for the mid-edge and arc center types
   * @return false if the mouse tools are inactive or the snap type is not supported
   */
  protected boolean setSnapOptions2(short snapType, boolean phantomMode,
                                   byte mask, int entityType) {
    // Nothing is configured while the mouse tools are inactive.
    if (isMouseToolsActive()) {
      // The highlight uses the mapped snap type, while the switch below uses the raw type.
      setActiveSnapHighlight(mapSnapType(snapType));
      int tempEntityType;
      int[] entityPorts = null;
      switch (snapType) {
        case 0:
        case 9:
        case 10:
        case 11:
          tempEntityType = 9;
          break;
        case 1:
          tempEntityType = 8;
          break;
        case 2:
          entityType = 2;
          tempEntityType = 8;
          break;
        case 3:
          tempEntityType = 8;
          entityType = 3;
          entityPorts = new int[] {
              3};
          break;
        case 4:
          tempEntityType = 7;
          break;
        case 5:
          tempEntityType = 4;
          break;
        case 6:
          tempEntityType = 3;
          break;
        case 7:
          tempEntityType = 2;
          break;
        case 8:
          tempEntityType = 8;
          entityPorts = new int[] {
              3};
          break;
        case 12:
          tempEntityType = 8;
          entityPorts = new int[] {
              2};
          break;
        default:
          getSnapTool().setSnapOptions(null, false);
          return false;
      }
      // Bit 0 of mask sets the first flag and bit 1 sets the second; e.g. mask 3 sets both and 0
      // sets neither.
      getSnapTool().setSnapOptions(new RayTraceOptionsImpl(
          5.0,
          (mask & 1) > 0,
          (mask & 2) > 0,
          new int[] {
          tempEntityType},
          entityPorts), phantomMode, entityType);
      return true;
    }
    return false;
  }

  protected void setMouseToolsActive(boolean active) {
    synchronized (lock) {
      // Calls with an unchanged state do nothing, so the snap tool is never registered twice in
      // mouse slot 2.
      if (mouseToolsActive != active) {
        mouseToolsActive = active;
        int mouseIndex = 2;
        VueMouseToolManager mouseManager = getMouseToolManager();
        if (active) {
          mouseManager.setMouseListener(mouseIndex, getSnapTool());
          mouseManager.setMouseMotionListener(mouseIndex, getSnapTool());
        }
        else {
          mouseManager.removeMouseListener(mouseIndex, getSnapTool());
          mouseManager.removeMouseMotionListener(mouseIndex, getSnapTool());
        }
      }
    }
  }

  public VueMouseToolManager getMouseToolManager() {
    return getBean().getMouseToolManager();
  }

  protected boolean isMouseToolsActive() {
    return mouseToolsActive;
  }


  protected PAN_CtlPoint copySnapPoint(EntityInfo pair) {
    // Returns a new point built from the snap point, so callers can modify it without touching the
    // stored EntityInfo.
    return pair != null ?  new PAN_CtlPoint(pair.getSnapPoint()) : null;
  }

  protected Vue3DController get3DController() {
    return getBean().getController().get3DController();
  }

  public void snapPoint(MeasureInfo measInfo) {
    ;
  }

  public void updateOnRemoteEvent(MeasureInfo measInfo) {
    ;
  }


  public void reset() {
  }
}
