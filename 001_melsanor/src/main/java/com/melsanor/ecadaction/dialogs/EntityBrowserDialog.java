/*
 * Shows a non-modal, two-tab browser over the entities held by the bean's 2D controller. The
 * attributes tab lists entities that have a chosen searchable attribute and can narrow them with
 * owner and value wildcard filters. The types tab lists entities of a chosen type and can narrow
 * them with attribute/value pairs collected in a small filter table. buildDialog builds both tabs
 * and registers for model events, then fills the attribute side (refreshFilters) and the type side
 * (initTables). Every lookup goes to either the regular or the design definitions and entities,
 * depending on designMode. Each user step is recorded in one shared EntitySearchInfo and passed to
 * the browser, and applySearchInfo replays such a record through the same handlers.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.EntitySearchInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.ecadaction.EcadActionViewEntityBrowser;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class EntityBrowserDialog
    extends VueBasicDialog
    implements ActionListener, VueModelListener, CChangeListener
{

  // ///////////// INSTANCE VARIABLES ///////////////
  private static final int FIRST_INDEX = 0;
  /**
   * Tab positions follow the add order in buildDialog: the types tab is added first (index 0) and
   * the attributes tab second (index 1). setTitleAt and notifySearch both rely on that order.
   */
  private static final int SECOND_INDEX = 1;
  /**
   * Preferred width of the types-tab scroll pane.
   */
  private static final int LIST_WIDTH = 250;
  private static final int LIST_HEIGHT = 300;
  /**
   * Preferred height shared by the attribute, type and filter-table combos.
   */
  private static final int ROW_HEIGHT = 20;
  /**
   * The position of each name is the index buttonAction receives: 0 closes the dialog and 1 shows
   * help.
   */
  private static final String[] BUTTON_NAMES = { "CLOSE", "HELP" };
  private static final String PIN_LIST_TITLE = "Pin List";
 
  /**
   * Both the entity table and the definition table get the same pair of listener classes. Those
   * listeners reach the tables and models through the static accessors at the end of the class.
   */
  private CTable entityTable = null;
  private CTable definitionTable = null;
  private CTable pinTable = null;
  private CScrollPane entityScrollPane = null;
  private CScrollPane definitionScrollPane = null;
  /**
   * Replaced by every successful updateEntityTable. It is null until the first one succeeds, which
   * is why both refresh*Filter methods check for null.
   */
  private EntityTableModel entityModel = null;
  /**
   * Declared as the package's table model, but it holds a NetTableModel while the selected type is
   * "Net". updatePartTable replaces it on every call.
   */
  private com.melsanor.ecadaction.EntityTableModel partModel = null;
  /**
   * Holds the filter pairs for the types tab: column 0 is an attribute name and column 1 is the
   * value text, including any suffix, exactly as shown in pinValueCombo.
   */
  private AttributeTableModel pinModel = null;
  private CTabbedPane tabbedPane = null;
  private CPanel attributesTab = null;
  private CPanel typesTab = null;
  private CComboBox attributeCombo = null;
  private CComboBox ownerFilterCombo = null;
  private CComboBox valueFilterCombo = null;
  private CButton exportEntitiesButton = null;
  private CButton applyEntityFilterButton = null;
  private CComboBox typeCombo = null;
  private CComboBox pinAttributeCombo = null;
  private CComboBox pinValueCombo = null;
  private CButton addPinFilterButton = null;
  private CButton removePinFilterButton = null;
  private CButton exportPartsButton = null;
  private CButton applyPartFilterButton = null;
  
  /**
   * Maps an attribute name to a Vector of definitions that declare it, with at most one definition
   * per type. getSearchableAttributes fills it, and getSearchTypes and updateEntityTable read it,
   * so it must be built first.
   */
  private Hashtable definitionsByName = new Hashtable();
  /**
   * Built on the first call and kept from then on, so it reflects the designMode in effect at that
   * time.
   */
  private Vector searchableTypes = null;
  /**
   * Sorted attribute names, cached like searchableTypes. Computing it is also what fills
   * definitionsByName.
   */
  private Vector searchableAttributes = null;
  /**
   * Type whose definition and entities populatePinValues and filterByPins use. populateTypeCombo
   * and onTypeChanged keep it equal to the typeCombo selection.
   */
  private String currentType = null;
  /**
   * Last attribute shown. onAttributeChanged compares against it so that repeated action events
   * for the same selection do not rebuild the table.
   */
  private String lastAttribute = null;
  /**
   * Until built is set, setLocked only records the flag; buildDialog applies it once the widgets
   * exist.
   */
  private boolean built = false;
  private boolean locked = false;
  private boolean designMode = false;
  /**
   * -1 when design mode was never entered. onFileEvent closes the dialog on any page change while
   * it is -1.
   */
  private int savedPage = -1;
  private EcadActionViewEntityBrowser browser = null;
  /**
   * Keys used by notifySearch and applySearchInfo: 1 attribute name, 2 type name, 3 owner/value
   * filter pair, 4 flattened pin filter pairs, 5 selected tab index.
   */
  private EntitySearchInfo searchInfo = new EntitySearchInfo(3);
  
  // ///////////////// METHODS //////////////////////
  /**
   * Constructor
   */
  public EntityBrowserDialog(VueFrame frame, EcadActionViewEntityBrowser browser)
  {
    super(frame, "ECAD_ENTITY_BROWSER", null, BUTTON_NAMES, false);
    this.setModal(false);
    this.setResizable(true);
    this.setDefaultCloseOperation(2);
    // The browser receives every search record from notifySearch.
    this.browser = browser;
    addComponentListener(new MinimumSizeEnforcer(this));
  }
  
  /**
   * Build the UI.
   */
  protected void buildDialog()
  {
    super.buildDialog();
    
    tabbedPane = GUIFactory.createTabbedPane();
    tabbedPane.addChangeListener(this);
    attributesTab = buildAttributesTab();
    typesTab = buildTypesTab();    
    // Adding the types tab first makes it index FIRST_INDEX; the titles set below depend on this
    // order.
    tabbedPane.add(typesTab);
    tabbedPane.add(attributesTab);
    
    tabbedPane.setTitleAt(SECOND_INDEX, getBundleString("ECAD_ATTRIBUTES"));
    tabbedPane.setTitleAt(FIRST_INDEX, getBundleString("ECAD_ENTITYTYPES"));
    addCenterComponent(tabbedPane);
   
    // built must be true before setLocked runs, or the lock recorded before building would be
    // ignored.
    built = true;
    if(locked)
    {
      setLocked(locked);
    }
    
    // Paired with the removal in close, so a closed dialog stops receiving entity-change events.
    getFrame().getVueBroadcaster().addModelListener(this);
    // Fills the attribute combo and entity table; initTables then fills the type combo, part table
    // and pin filter combos.
    refreshFilters();
    initTables();
  }
  
  /**
   * Get the controller.
   */
  private Vue2DController get2DController()
  {
    // Every definition and entity lookup in this class goes through this controller.
    return this.getBean().getController().get2DController();
  }
  
  /**
   * Build the attributes tab.
   */
  private CPanel buildAttributesTab()
  {
    CPanel panel = GUIFactory.createPanel();
    panel.setLayout(new GridBagLayout());
    
    GridBagConstraints gbc = new GridBagConstraints();
    
    CPanel tablePanel = buildAttributeTable();
    gbc.insets.top = 10;
    gbc.insets.left = 10;
    gbc.insets.bottom = 10;
    gbc.insets.right = 5;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    // The table panel fills column 0 across six rows and takes all spare space. The filter panel
    // (rows 0–4) and the buttons (row 5) share column 1 at their preferred size.
    gbc.gridheight = 6;
    gbc.fill = GridBagConstraints.BOTH;
    panel.add(tablePanel, gbc);
    
    CPanel filterPanel = buildOwnerFilterPanel();
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.gridheight = 5;
    gbc.insets.left = 5;
    gbc.insets.right = 10;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    panel.add(filterPanel, gbc);
    
    CPanel buttonPanel = buildAttributeButtons();
    gbc.gridx = 1;
    gbc.gridy = 5;
    gbc.gridheight = 1;
    panel.add(buttonPanel, gbc);
    return panel;
  }
  
  /**
   * Build the export and filter buttons of the attributes tab.
   */
  private CPanel buildAttributeButtons()
  {
    CPanel panel = GUIFactory.createPanel(new GridBagLayout());
    panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 0, 0)));
    
    exportEntitiesButton = createButton("ECAD_EXPORT_RESULT");
    exportEntitiesButton.addActionListener(this);
    
    applyEntityFilterButton = createButton("ECAD_APPLYFILTER");
    applyEntityFilterButton.addActionListener(this);

    GridBagConstraints gbc = new GridBagConstraints();
    // Only the export button gets a right inset, which spaces the two buttons apart.
    gbc.insets.right = 10;
    panel.add(exportEntitiesButton, gbc);
    
    gbc.insets.right = 0;
    panel.add(applyEntityFilterButton, gbc);
    
    return panel;
  }
  
  /**
   * Build the filter panels.
   */
  private CPanel buildOwnerFilterPanel()
  {
    CPanel mainPanel = GUIFactory.createPanel(new GridBagLayout());
    mainPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 0, 0)));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets.top = 5;
    gbc.insets.left = 5;
    gbc.insets.bottom = 5;
    gbc.insets.right = 5;
    
    CPanel ownerPanel = createTitledPanel("ECAD_OWNERFILTER");
    ownerPanel.setLayout(new GridBagLayout());
    ownerFilterCombo = GUIFactory.createComboBox();
    // Editable so the user can type a wildcard pattern; filterEntities matches it with '*' and '?'
    // through matchesWildcard.
    ownerFilterCombo.setEditable(true);
    ownerFilterCombo.setPreferredSize(new Dimension(160, 22));
    ownerFilterCombo.addActionListener(this);
    
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    ownerPanel.add(ownerFilterCombo, gbc);
    
    CPanel valuePanel = createTitledPanel("ECAD_VALUEFILTER");
    valuePanel.setLayout(new GridBagLayout());
    valueFilterCombo = GUIFactory.createComboBox();
    valueFilterCombo.setEditable(true);
    // The value combo has no listener of its own; its text is read only when the apply button is
    // pressed.
    valueFilterCombo.setPreferredSize(new Dimension(160, 22));
    
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    valuePanel.add(valueFilterCombo, gbc);
    
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    mainPanel.add(ownerPanel, gbc);
    
    gbc.gridy = 1;
    mainPanel.add(valuePanel, gbc);
    
    return mainPanel;
  }
  
  /**
   * Build the table.
   */
  private CPanel buildAttributeTable()
  {
    CPanel panel = GUIFactory.createPanel(new GridBagLayout());
    panel.setBorder(GUIFactory.createEtchedBorder());
    GridBagConstraints gbc = new GridBagConstraints();
    
    CLabel label = GUIFactory.createLabel(getBundleString("ECAD_ATTRIBUTES"));
    gbc.insets.top = 10;
    gbc.insets.left = 5;
    gbc.insets.bottom = 10;
    gbc.insets.right = 5;
    gbc.gridx = 0;
    gbc.gridy = 0;
    panel.add(label, gbc);
    
    attributeCombo = GUIFactory.createComboBox();
    attributeCombo.addActionListener(this);
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    attributeCombo.setPreferredSize(new Dimension(140, ROW_HEIGHT));
    panel.add(attributeCombo, gbc);
    
    entityTable = GUIFactory.createTable();
    // Both table listeners get the dialog and this table, so a click or selection can be mapped
    // back to the entity model.
    entityTable.setAutoResizeMode(0);
    entityTable.setSelectionMode(2);
    entityTable.addMouseListener(new EntityAttributeApplyJob(
      this, entityTable));
    entityTable.addActionListener(new EntitySelectionListener(
      this, entityTable));
    // The scroll pane's viewport alternates between this table and the loading label, depending on
    // updateEntityTable.
    entityScrollPane = GUIFactory.createScrollPane();
    entityScrollPane.setPreferredSize(new Dimension(300, 200));
    entityScrollPane.setViewportView(entityTable);
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    panel.add(entityScrollPane, gbc);
    
    return panel;
  }
  
  /**
   * Refresh the attribute combo box and the filter combo box.
   */
  private void refreshFilters()
  {
    // Fills the combo, selecting "RefDes" when present, and sets lastAttribute before the table is
    // built for that selection.
    populateAttributeCombo();
    // The filter combos are refilled only when entity enumeration reported success; otherwise they
    // stay as they were.
    if(updateEntityTable((String)attributeCombo.getCSelectedItem(), false))
    {
      refreshOwnerFilter();
      refreshValueFilter();
    }
  }
  
  /**
   * Get a list of all types for which results can be shown.
   */
  public String[] getSearchTypes()
  {
    Vector schematicVector = new Vector();
    Vector searchSchTypes = getSearchableTypes();
    
    // Searchable types are deduplicated by getSearchableTypes, so "Net" is added at most once
    // here.
    boolean containsNet = false;
    for(int i = 0; i < searchSchTypes.size(); i++)
    {
      if(((String)searchSchTypes.elementAt(i)).equals("Net"))
      {
        containsNet = true;
        schematicVector.addElement("Net");
      }
    }
         
    // Without "Net", the alphabetically first searchable type heads the list instead.
    if(!containsNet && searchSchTypes.size() > 0)
    {
      schematicVector.addElement(searchSchTypes.elementAt(0));
    }
    
    // Calling this also fills definitionsByName, which the lookup below depends on.
    Vector attributes = getSearchableAttributes();
    if(attributes.size() > 0)
    {
      // Prefers "RefDes" and falls back to the first sorted attribute. For example, with
      // attributes [Name, RefDes] and RefDes declared by Part and Net, the result after "Net" gets
      // only "Part".
      String attr = (String)attributes.elementAt(0);
            
      for(int i = 0; i < attributes.size(); i++)
      {
        if(((String)attributes.elementAt(i)).equals("RefDes"))
        {
          attr = "RefDes";
        }
      }
      // Every name in the attribute list was registered by addAttributeEntry, so this lookup finds
      // a vector.
      Vector defs = (Vector)definitionsByName.get(attr);
      for(int i = 0; i < defs.size(); i++)
      {
        Vue2DEntityDefinition def = (Vue2DEntityDefinition)defs.elementAt(i);
        String type = def.getType();
        if(type.equals("Net"))
        {
          // "Net" was handled above, so it is skipped here to avoid listing it twice.
          continue;
        }
        schematicVector.addElement(type);
      }
    }
    
    String[] list = new String[schematicVector.size()];
    schematicVector.copyInto(list);
    
    return list;
  }
  
  /**
   * Get a list of all attributes.
   */
  private Vector getSearchableAttributes()
  {
    if(searchableAttributes != null)
    {
      return searchableAttributes;
    }
    
    // Uses the regular or design definitions, depending on designMode at the time of the first
    // call.
    Enumeration definitions = getDefinitions();
    Vector attributeNames = new Vector();
    
    while(definitions.hasMoreElements())
    {
      Vue2DEntityDefinition def = 
        (Vue2DEntityDefinition)definitions.nextElement();
      
      if(!def.isSearchable())
      {
        continue;
      }
      
      Enumeration attributes = def.getAttributes();
      
      while(attributes.hasMoreElements())
      {
        Vue2DEntityDefinitionAttribute attribute = 
          (Vue2DEntityDefinitionAttribute)attributes.nextElement();
        
        if(!attribute.isSearchable())
        {
          continue;
        }
        
        String name = attribute.getName();
        // Registers the definition under the name first; the size check below then tells whether
        // this is the first definition seen for this name.
        this.addAttributeEntry(attribute.getName(), def);
        
        // A size of 1 means only one type declares the name so far. Later types make the vector
        // longer and skip insertion, and a repeat from the same type falls into the equality
        // branch below.
        if(((Vector)definitionsByName.get(name)).size() == 1)
        {
          boolean found = false;
          int i = 0;
          // Insertion into a sorted list: insert before the first larger name, stop on an equal
          // name, append when none is larger. For example, "Value", "Name", "RefDes" arriving in
          // that order give [Name, RefDes, Value].
          for(; i < attributeNames.size(); i++)
          {
            int comparison = 
              name.compareTo((String)attributeNames.elementAt(i));
            if(comparison < 0)
            {
              attributeNames.insertElementAt(name, i);
              found = true;
              break;
            }
            if(comparison == 0)
            {
              found = true;
              break;
            }
          }
          if(!found)
          {
            attributeNames.insertElementAt(name, i);
          }
        }
      }
    }
    
    this.searchableAttributes = attributeNames;
    return attributeNames;
  }
  
  /**
   * Populate the contents of the attribute combo box.
   */
  private void populateAttributeCombo()
  {
    Vector attributeNames = getSearchableAttributes();
    // Defaults to the first entry when "RefDes" is absent.
    int indexToSelect = 0;
    for(int i = 0; i < attributeNames.size(); i++)
    {
      String attName = (String)attributeNames.elementAt(i);
      attributeCombo.addItem(attName);
      if(attName.equals("RefDes"))
      {
        indexToSelect = i;
      }
    }
    
    attributeCombo.setSelectedIndex(indexToSelect);
    // Recording the selection here keeps onAttributeChanged from treating the initial selection as
    // a user change.
    lastAttribute = (String)attributeCombo.getCSelectedItem();
  }
  
  /**
   * Register a definition under an attribute name, once per type.
   */
  private void addAttributeEntry(
    String attributeName, Vue2DEntityDefinition def)
  {
    // A null name is not registered at all.
    if(attributeName == null)
    {
      return;
    }
    
    Vector defaultEntryVector = null;
    
    if(definitionsByName.containsKey(attributeName))
    {
      defaultEntryVector = (Vector)definitionsByName.get(attributeName);
    }
    else
    {
      defaultEntryVector = new Vector();
      definitionsByName.put(attributeName, defaultEntryVector);
    }
    
    boolean found = false;
    // Matches by type string, so two definitions of the same type keep only the first one
    // registered.
    for(int j = 0; j < defaultEntryVector.size(); j++)
    {
      if(((Vue2DEntityDefinition)defaultEntryVector.elementAt(j)).getType().
        equals(def.getType()))
      {
        found = true;
        break;
      }
    }
    if(!found)
    {
      defaultEntryVector.addElement(def);
    }
  }
  
  /**
   * Update the entity table.
   * @param attributeName
   * @param applyFilter - 
   * apply the filters from the filter combo boxes when true. 
   * @return true if an update was performed, false otherwise.
   */
  private boolean updateEntityTable(String attributeName, boolean applyFilter)
  {  
    // The definitions that declare the attribute determine which entity types are collected.
    Vector defaultEntries = (Vector)definitionsByName.get(attributeName);
    EntityCollector2 ec = new EntityCollector2(this);
        
    for(int i = 0; i < defaultEntries.size(); i++)
    {
      ec.addType(((Vue2DEntityDefinition)defaultEntries.elementAt(i)).getType());
    }
    
    // On failure, returns before the table, viewport or model are touched, so the previous
    // contents stay visible.
    boolean entitiesFound = enumEntities(ec);
    
    if(!entitiesFound)
    {
      return false;
    }
    
    Vector entities = ec.getEntities(); // The results
    int entityCount = entities.size();
    // Removes collected entities whose resolved attribute is null. Stepping i and entityCount back
    // keeps the loop on the element that shifted into the removed slot.
    for(int i = 0; i < entityCount; i++)
    {
      if(((Vue2DEntity)entities.elementAt(i)).getResolvedAttribute(
        attributeName) == null)
      {
        entities.removeElementAt(i);
        i--;
        entityCount--;
      }
    }
    
    // Built before filtering because filterEntities compares values with their suffix attached.
    HashMap typeToSuffix = buildSuffixMap(defaultEntries, attributeName);
    
    if(applyFilter)
    {
      entities = filterEntities(entities, typeToSuffix);
    }
    
    // Selection is cleared before the model is swapped, because old row indices do not carry over
    // to the new model.
    entityTable.clearSelection();
    entityModel = new EntityTableModel(
      this, entities, attributeName, typeToSuffix, designMode);
    entityTable.setModel(entityModel);
    int columns = entityModel.getColumnCount();
    // Splits 280 pixels evenly over the columns, for example 4 columns get 70 each.
    int width = 280 / columns;
    for(int i = 0; i < columns; i++)
    {
      entityTable.setPreferredColumnWidth(i, width);
    }
   
    if(ec.getEntities().size() <= 0 && !entitiesFound)
    {
      entityScrollPane.setViewportView(createLoadingLabel());
      entityScrollPane.invalidate();
      entityScrollPane.validate();
    }
    else
    {
      // Puts the table back in the viewport in case the loading label was showing there.
      entityScrollPane.setViewportView(entityTable);
      entityScrollPane.invalidate();
      entityScrollPane.validate();
      entityTable.invalidate();
      entityTable.validate();
      entityTable.updateLayout();
    }
    
    return true;
  }
  
  /**
   * Build a map from type names to suffixes for an attribute.
   */
  private HashMap buildSuffixMap(Vector defaultEntries, String attributeName)
  {
    HashMap suffixMap = new HashMap();
    int entryCount = defaultEntries.size();
    // Looks up each type once. The suffix comes from findDefinition(type), which prefers the
    // controller's regular definition over the design one.
    for(int i = 0; i < entryCount; i++)
    {
      String type = 
        ((Vue2DEntityDefinition)defaultEntries.elementAt(i)).getType();
      String suffix = (String)suffixMap.get(type);
      if(suffix == null)
      {
        suffix = findSuffix(findDefinition(type), attributeName);
        // A missing suffix is stored as "", which joinValueSuffix treats the same as having no
        // suffix.
        if(suffix == null)
        {
          suffix = "";
        }
        suffixMap.put(type, suffix);
      }
    }
    
    return suffixMap;
  }
  
  /**
   * Create the temporary body for the table.
   */
  private CLabel createLoadingLabel()
  {
    // Shown in place of a table whose source had no entities.
    return GUIFactory.createLabel(getBundleString("ECAD_LOADING_WAIT"));
  }
    
  /**
   * Refresh the value filter combo.
   */
  private void refreshValueFilter()
  {
    valueFilterCombo.removeAllItems();
    if(entityModel == null)
    {
      return;
    }
    int numRows = entityModel.getRowCount();
    // The value column is chosen by the model. Values are taken from the rows currently shown, so
    // after a filter only the remaining values are offered.
    int column = entityModel.getValueColumn();
    Vector values = new Vector(numRows);
    
    for(int i = 0; i < numRows; i++)
    {
      values.addElement(entityModel.getValueAt(i, column));
    }
    // Sorts and collapses equal entries, so the combo lists each distinct value once in sorted
    // order.
    this.removeDuplicates(values);
    
    int numValues = values.size();
    for(int i = 0; i < numValues; i++)
    {
      valueFilterCombo.addItem(values.elementAt(i).toString());
    }
    // Starts with nothing selected, so no value filter is in effect until the user picks or types
    // one.
    valueFilterCombo.setSelectedIndex(-1);
  }
  
  /**
   * Refresh the owner filter combo.
   */
  private void refreshOwnerFilter()
  {
    ownerFilterCombo.removeAllItems();
    if(entityModel == null)
    {
      return;
    }
    int numRows = entityModel.getRowCount();
    // The owner column index comes from the model's getOffset.
    int column = entityModel.getOffset();
    Vector values = new Vector(numRows);
    
    for(int i = 0; i < numRows; i++)
    {
      values.addElement(entityModel.getValueAt(i, column));
    }
    // Same treatment as the value combo: sorted and distinct.
    this.removeDuplicates(values);
    
    int numValues = values.size();
    for(int i = 0; i < numValues; i++)
    {
      ownerFilterCombo.addItem(values.elementAt(i).toString());
    }
    // Starts with nothing selected, so no owner filter is in effect until the user picks or types
    // one.
    ownerFilterCombo.setSelectedIndex(-1);
  }
  
  /**
   * Build the types panel.
   */
  private CPanel buildTypesTab()
  {
    CPanel panel = GUIFactory.createPanel();
    panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 0, 0)));
    panel.setLayout(new GridBagLayout());
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets.top = 5;
    gbc.insets.left = 5;
    gbc.insets.bottom = 5;
    gbc.insets.right = 3;
    
    // Same grid as the attributes tab: the table panel fills column 0, and the filter and button
    // panels share column 1.
    CPanel typeOptionsPanel = buildTypesPanel();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.gridheight = 6;
    gbc.fill = GridBagConstraints.BOTH;
    panel.add(typeOptionsPanel, gbc);
    
    
    gbc.insets.left = 2;
    gbc.insets.right = 5;
    
    CPanel pinFilterPanel = buildPinFilterPanel();
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.gridheight = 5;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    panel.add(pinFilterPanel, gbc);
    
    CPanel typeButtons = buildTypesButtons();
    gbc.gridx = 1;
    gbc.gridy = 5;
    gbc.gridheight = 1;
    panel.add(typeButtons, gbc);
    
    return panel;
  }
  
  /**
   * Build the buttons.
   */
  private CPanel buildTypesButtons()
  {
    CPanel panel = GUIFactory.createPanel(new GridBagLayout());
    panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 0, 0)));
    
    exportPartsButton = createButton("ECAD_EXPORT_RESULT");
    exportPartsButton.addActionListener(this);
    
    applyPartFilterButton = createButton("ECAD_APPLYFILTER");
    applyPartFilterButton.addActionListener(this);
    
    GridBagConstraints gbc = new GridBagConstraints();
    // Only the export button gets a right inset, which spaces the two buttons apart.
    gbc.insets.right = 10;
    panel.add(exportPartsButton, gbc);
    
    gbc.insets.right = 0;
    panel.add(applyPartFilterButton, gbc);
    return panel;
  }
  
  /**
   * Build the table.
   */
  private CPanel buildTypesPanel()
  {
    CPanel panel = GUIFactory.createPanel(new GridBagLayout());
    panel.setBorder(GUIFactory.createEtchedBorder());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets.top = 10;
    gbc.insets.left = 5;
    gbc.insets.bottom = 10;
    gbc.insets.right = 5;
    
    CLabel label = GUIFactory.createLabel(getBundleString("ECAD_ENTITYTYPES"));
    gbc.gridx = 0;
    gbc.gridy = 0;
    panel.add(label, gbc);
    
    typeCombo = GUIFactory.createComboBox();
    typeCombo.addActionListener(this);
    typeCombo.setPreferredSize(new Dimension(140, ROW_HEIGHT));
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    panel.add(typeCombo, gbc);
    
    definitionScrollPane = GUIFactory.createScrollPane();
    definitionScrollPane.setPreferredSize(new Dimension(LIST_WIDTH, 200));
    definitionTable = GUIFactory.createTable();
    // Configured like the entity table, with the same listener classes, so both tabs behave alike
    // for selection and clicks.
    definitionTable.setAutoResizeMode(0);
    definitionTable.setSelectionMode(2);
    definitionTable.addMouseListener(new EntityAttributeApplyJob(this, definitionTable));
    definitionTable.addActionListener(new EntitySelectionListener(this, definitionTable));
    
    definitionScrollPane.setViewportView(definitionTable);
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    panel.add(definitionScrollPane, gbc);
      
    return panel;
  }
  
  /**
   * Build the pin filter panel.
   */
  private CPanel buildPinFilterPanel()
  {
    CPanel panel = GUIFactory.createPanel(new GridBagLayout());
    panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 0, 0)));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets.top = 5;
    gbc.insets.left = 2;
    gbc.insets.bottom = 5;
    gbc.insets.right = 2;
        
    CLabel attributeLabel = 
      GUIFactory.createLabel(getBundleString("ECAD_ATTRIBUTE"));
    pinAttributeCombo = GUIFactory.createComboBox();
    // Changing the attribute refills pinValueCombo with that attribute's values through
    // onPinAttributeChanged.
    pinAttributeCombo.addActionListener(this);
    pinAttributeCombo.setPreferredSize(new Dimension(140, ROW_HEIGHT));
    
    CLabel valueLabel = 
      GUIFactory.createLabel(getBundleString("ECAD_VALUE"));
    pinValueCombo = GUIFactory.createComboBox();
    pinValueCombo.addActionListener(this);
    pinValueCombo.setPreferredSize(new Dimension(140, ROW_HEIGHT));
    
    
    addPinFilterButton = createButton("ECAD_ADDFILTER");
    addPinFilterButton.addActionListener(this);
    
    removePinFilterButton = createButton("ECAD_REMOVEFILTER");
    // Stays disabled until a filter row is selected; updateRemovePinEnabled decides this.
    removePinFilterButton.setEnabled(false);
    removePinFilterButton.addActionListener(this);
    
    pinTable = GUIFactory.createTable();
    // Selection events from the filter table reach dialogAction and toggle the remove button.
    pinTable.addActionListener(this);
    CScrollPane scrollPane = GUIFactory.createScrollPane();
    scrollPane.setViewportView(pinTable);
    // Must follow setViewportView: the table's parent is only set by that call, and it then paints
    // the area below the rows white.
    pinTable.getParent().setBackground(Color.white);
    scrollPane.setPreferredSize(new Dimension(150, 100));
    
    gbc.gridx = 0;
    gbc.gridy = 0;
    panel.add(attributeLabel, gbc);
    
    gbc.gridy = 1;
    panel.add(valueLabel, gbc);
    
    gbc.gridx = 1;
    gbc.gridy = 0;
    panel.add(pinAttributeCombo, gbc);
    
    gbc.gridy = 1;
    panel.add(pinValueCombo, gbc);
    
    gbc.gridx = 2;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    panel.add(addPinFilterButton, gbc);
    
    gbc.gridy = 1;
    panel.add(removePinFilterButton, gbc);
    
    gbc.gridx = 0;
    gbc.gridy = 2;
    // The filter table spans all three columns under the combos and buttons.
    gbc.gridwidth = 3;
    gbc.gridheight = 3;
    panel.add(scrollPane, gbc);
    
    return panel;
  }
  
  /**
   * Initialize the tables.
   */
  private void initTables()
  {
    this.pinModel = new AttributeTableModel(this);
    pinTable.setModel(pinModel);
    pinTable.setSelectionMode(0);
    // Fixed widths for the two columns, attribute name and value.
    pinTable.setPreferredColumnWidth(0, 140);
    pinTable.setPreferredColumnWidth(1, 140);
    pinTable.setAutoResizeMode(0);
    
    
    // An empty placeholder model; updatePartTable replaces it for the selected type a few lines
    // down.
    partModel = new com.melsanor.ecadaction.EntityTableModel();
    
    // Sets currentType, which both populatePinValues calls and filterByPins read.
    populateTypeCombo();
    updatePartTable((String)typeCombo.getCSelectedItem(), false);
    
    populatePinAttributes((String)typeCombo.getCSelectedItem());
    // Uses the first item rather than the selection, so the value combo matches the top attribute
    // in the sorted list.
    populatePinValues((String)pinAttributeCombo.getItemAt(0));    
  }
  
  /**
   * Get the list of searchable types.
   */
  private Vector getSearchableTypes()
  {
    if(searchableTypes != null)
    {
      return searchableTypes;
    }
    
    // Unlike getSearchableAttributes, this collects definitions through the enumerator interface.
    EntityDefinitionCollector edc = new EntityDefinitionCollector(this);
    enumDefinitions(edc);
    Vector definitions = edc.getDefinitions();
    
    Vector entityTypes = new Vector();
    
    for(int i = 0; i < definitions.size(); i++)
    {
      Vue2DEntityDefinition definition = 
        (Vue2DEntityDefinition)definitions.elementAt(i);
      
      if(!definition.isSearchable())
      {
        continue;
      }
      
      String type = definition.getType();
      boolean found = false;
      int j = 0;
      // Same sorted insertion as for attribute names: equal types are skipped and larger ones are
      // pushed back, so the result is sorted and distinct.
      for(; j < entityTypes.size(); j++)
      {
        int comparison = type.compareTo((String)entityTypes.elementAt(j));
        if(comparison < 0)
        {
          entityTypes.insertElementAt(type, j);
          found = true;
          break;
        }
        if(comparison == 0)
        {
          found = true;
          break;
        }
      }
      if(!found)
      {
        entityTypes.insertElementAt(type, j);
      }
    }
    this.searchableTypes = entityTypes;
    return entityTypes;
  }
  
  /**
   * Populate the contents of the type combo box.
   */
  private void populateTypeCombo()
  {
    Vector entityTypes = getSearchableTypes();
    int indexToSelect = 0;
    for(int i = 0; i < entityTypes.size(); i++)
    {
      String type = (String)entityTypes.elementAt(i);
      typeCombo.addItem(type);
      
      // "Net" is preferred as the starting type; otherwise index 0 is used.
      if(type.equals("Net"))
      {
        indexToSelect = i;
      }
    }
    
    typeCombo.setSelectedIndex(indexToSelect);
    // currentType is read from the same index, so it matches the combo selection.
    currentType = (String)entityTypes.elementAt(indexToSelect);
  }
  
  /**
   * Get the attributes to show.
   */
  private Vector getDisplayAttributes(String type)
  {
    // In design mode, attributes are merged from every design definition of the type. The first
    // attribute seen with a given name wins, and definition order is kept.
    if(designMode)
    {
      Enumeration designDefs = get2DController().getDesignEntityDefinitions();
      Vector attributes = new Vector();
      while(designDefs.hasMoreElements())
      {
        Vue2DEntityDefinition def = (Vue2DEntityDefinition)designDefs.nextElement();
        if(def.getType().equals(type))
        {
          Enumeration defAtts = def.getAttributes();
          while(defAtts.hasMoreElements())
          {
            Vue2DEntityDefinitionAttribute att = 
              (Vue2DEntityDefinitionAttribute)defAtts.nextElement();
            if(att.isDisplayable())
            {
              boolean found = false;
              for(int i = 0; i < attributes.size(); i++)
              {
                Vue2DEntityDefinitionAttribute otherAtt = 
                  ((Vue2DEntityDefinitionAttribute)attributes.elementAt(i));
                if(otherAtt.getName().equals(att.getName()))
                { 
                  found = true;
                  break;
                }
              }
              if(!found)
              {
                attributes.addElement(att);
              }
            }
          }
        }
      }
      
      return attributes;  // Don't bother sorting
    }
    else
    {
      // Outside design mode, a single definition is used, looked up in the regular definitions
      // first.
      Vue2DEntityDefinition def = findDefinition(type);
      Enumeration atts = def.getAttributes();
      
      // A new Vector on each call, so addBlankRow can insert into it without affecting other
      // callers.
      Vector attributes = new Vector();
      
      while(atts.hasMoreElements())
      {
        Vue2DEntityDefinitionAttribute att = (Vue2DEntityDefinitionAttribute)atts.nextElement();
        if(att.isDisplayable())
        {
          attributes.addElement(att);
        }
      }
      return attributes;  // Don't bother sorting
    }
  }
  
  /**
   * Update the part table.
   */
  private void updatePartTable(String type, boolean applyFilter)
  {
    if(type == null)
    {
      return;
    }
    
    Vector entities = getEntitiesOfType(type);
    // Counted before the pin filter, so a filter that leaves no rows still shows the empty table
    // rather than the loading label.
    int entityCount = entities.size();
    
    if(applyFilter)
    {
      // Keeps only entities that match every row of the pin filter table.
      entities = filterByPins(entities);
    }
    
    int nullCount = 0;
    for(int i = 0; i < entities.size(); i++)
    {
      if(entities.elementAt(i) == null)
      {
        nullCount++;
      }
    }
    
    Vector attributes = getDisplayAttributes(type);
    // In design mode this puts a page entry in front of the attributes before the model is built.
    addBlankRow(attributes);
    
    if(type.equals("Net"))
    {
      // Get the pins
      EntityCollector2 ec = new EntityCollector2(this);
      ec.addType("Pin");
      enumEntities(ec);
      Vector pins = ec.getEntities();
      
      partModel = new NetTableModel(this, attributes, entities, pins);
    }
    else
    {
      partModel = new com.melsanor.ecadaction.EntityTableModel(attributes, entities);
    }
    
    if(designMode)
    {
      // Design-mode tables span pages, so the model is told which key holds the page.
      partModel.setPageColumnKey("Page");
    }
    
    definitionTable.clearSelection();
    definitionTable.setModel(partModel);    
    int numColumns = partModel.getColumnCount();
    // Spreads 230 pixels over the columns with a 60-pixel floor; for example, 5 columns give 46,
    // which is raised to 60.
    int width = 230 / numColumns;
    if (width < 60)
      width = 60;
    for(int i = 0; i < partModel.getColumnCount(); i++)
    {
      definitionTable.setPreferredColumnWidth(i, width);
    }
    
    if(entityCount <= 0)
    {
      definitionScrollPane.setViewportView(createLoadingLabel());
      definitionScrollPane.invalidate();
      definitionScrollPane.validate();
    }
    else
    {
      definitionScrollPane.setViewportView(definitionTable);
      definitionScrollPane.invalidate();
      definitionScrollPane.validate();
      definitionTable.invalidate();
      definitionTable.validate();
      definitionTable.updateLayout();
    }
  }
  
  /**
   * Get the definition by type.
   */
  private Vue2DEntityDefinition findDefinition(String type)
  {
    // Checks the regular definitions first and falls back to design definitions, whatever
    // designMode is.
    Vue2DEntityDefinition def = get2DController().getEntityDefinition(type);
    if(def == null)
    {
      def = get2DController().getDesignEntityDefinition(type);
    }
    return def;
  }
  
  /**
   * Get all the definitions.
   */
  private Enumeration getDefinitions()
  {
    if(designMode)
    {
      // The getDefinitions, enumDefinitions, getEntitiesOfType and enumEntities helpers are the
      // points where designMode selects the regular or design source.
      return get2DController().getDesignEntityDefinitions();
    }
    else
    {
      return get2DController().getEntityDefinitions();
    }
  }
  
  /**
   * Enumerate the entity definitions.
   */
  private boolean enumDefinitions(Vue2DEntityDefinitionEnumerator enumerator)
  {
    if(designMode)
    {
      return get2DController().enumDesignEntityDefinitions(enumerator);
    }
    else
    {
      return get2DController().enumEntityDefinitions(enumerator);
    }
  }
  
  /**
   * Get entities of a type.
   */
  private Vector getEntitiesOfType(String type)
  {
    Vector entities = new Vector();
    Enumeration entityEnum = null;
    
    if(designMode)
    {
      entityEnum = get2DController().getDesignEntities(type);
    }
    else
    {
      entityEnum = get2DController().getEntities(type);
    }
    
    // A null enumeration from the controller becomes an empty list, so callers can rely on a
    // non-null Vector.
    if(entityEnum == null)
    {
      return entities;
    }
    
    while(entityEnum.hasMoreElements())
    {
      entities.addElement(entityEnum.nextElement());
    }
    return entities;
  }
  
  /**
   * Enum entities.
   */
  private boolean enumEntities(Vue2DEntityEnumerator ve)
  {
    if(designMode)
    {
      return get2DController().enumDesignEntities(ve);
    }
    else
    {
      return get2DController().enumEntities(ve);
    }
  }
  
  /**
   * In design mode, put the page attribute first.
   */
  private void addBlankRow(Vector rows)
  {
    if(designMode)
    {
      // Inserts at index 0 so the page entry precedes the definition's attributes. Outside design
      // mode the vector is left unchanged.
      rows.insertElementAt(new PageAttribute(this), 0);
    }
  }
  
  /**
   * Populate the pin attributes combo.
   */
  private void populatePinAttributes(String type)
  {
    pinAttributeCombo.removeAllItems();
    
    Vector attributes = getDisplayAttributes(type);
    Vector attributeNames = new Vector(attributes.size());
    
    for(int i = 0; i < attributes.size(); i++)
    {
      Vue2DEntityDefinitionAttribute att = 
        (Vue2DEntityDefinitionAttribute)attributes.elementAt(i);
      attributeNames.addElement(att.getName());
    }
    // The names are strings, so sortVector sorts them alphabetically.
    sortVector(attributeNames);
    for(int i = 0; i < attributeNames.size(); i++)
    {
      pinAttributeCombo.addItem(attributeNames.elementAt(i).toString());
    }
  }
  
  /**
   * Populate the pin value combo.
   */
  private void populatePinValues(String attribute)
  {
    pinValueCombo.removeAllItems();
    
    if(attribute == null)
    {
      return;
    }
    
    // The suffix comes from currentType's definition; it must already be set to the type whose
    // values are wanted.
    String suffix = findSuffix(findDefinition(this.currentType), attribute);
    Vector entities = getEntitiesOfType(this.currentType);
    int size = entities.size();
    if(size <= 0)
    {
      return;
    }
    boolean numeric = false;
    // Only the first entity decides the kind. If its value is a Number, the values are kept as
    // objects and sort numerically; otherwise they are converted to strings and sort
    // alphabetically.
    Object obj = ((Vue2DEntity)entities.elementAt(0)).getResolvedAttribute(
      attribute);
    if(obj instanceof Number)
    {
      numeric = true;
    }
    Vector values = new Vector(size);

    for(int i = 0; i < size; i++)
    {
      Object value = ((Vue2DEntity)entities.elementAt(i)).
          getResolvedAttribute(attribute);
      // Entities without the attribute contribute no value.
      if(value == null)
      {
        continue;
      }
      
      if(numeric)
      {
        values.addElement(value);
      }
      else
      {
        values.addElement(value.toString());
      }
    }
    this.removeDuplicates(values);
    
    int size2 = values.size();
    for(int i = 0; i < size2; i++)
    {
      // The displayed text includes the suffix. filterByPins rebuilds the same text for
      // comparison, for example 10 with suffix "k" becomes "10 k" in both places.
      pinValueCombo.addItem(this.joinValueSuffix(
        values.elementAt(i).toString(), suffix));
    }
  }
  
  /**
   * Append a suffix to the value if one exists.
   */
  String joinValueSuffix(String value, String suffix)
  {
    // A null or empty suffix returns the value unchanged; otherwise a single space joins the value
    // and the suffix.
    if(value == null || suffix == null || suffix.equals(""))
    {
      return value;
    }
    
    return value + " " + suffix;
  }
  
  /**
   * Get the suffix for an attribute.
   */
  private String findSuffix(Vue2DEntityDefinition def, String name)
  {
    if(def == null || name == null)
    {
      return null;
    }
    
    Enumeration atts = def.getAttributes();
    if(atts == null)
    {
      return null;
    }
    
    String suffix = null;
    Vue2DEntityDefinitionAttribute att = null;
    // Only the first attribute with the name is considered; without a declared suffix, the result
    // stays null.
    while(atts.hasMoreElements())
    {
      att = (Vue2DEntityDefinitionAttribute)atts.nextElement();
      if(att.getName().equals(name))
      {
        if(att.hasSuffix())
        {
          suffix = att.getSuffix();
        }
        break;
      }
    }
    return suffix;
  }
  
  /**
   * Remove any values which appear twice.
   */
  private void removeDuplicates(Vector values)
  {
    if(values == null || values.size() <= 0)
    {
      return;
    }
    
    // Sorting first puts equal entries next to each other, so one forward pass with adjacent
    // comparisons finds every duplicate.
    sortVector(values);
    
    int size = values.size();
    String val = null;
    
    for(int i = 0; i < size; i++)
    {
      Object obj = values.elementAt(i);
      boolean dups = true;
      
      val = obj.toString();
      // Removes following entries while their text equals the current one. Comparison is by
      // toString, so [b, a, b, a] becomes [a, a, b, b] and then [a, b].
      while(dups && i + 1 < size)
      {
        if(values.elementAt(i + 1).toString().equals(val))
        {
          values.removeElementAt(i + 1);
          size--;
        }
        else
        {
          dups = false;
        }
      }
    }
  }
  
  /**
   * Sort a vector.
   */
  private void sortVector(Vector v)
  {
    if(v == null || v.size() <= 0)
    {
      return;
    }
    
    int size = v.size();
    // The first element's class picks numeric or string merge sort for the whole vector.
    if(v.elementAt(0) instanceof Number)
    {
      Util.mergeSortNumber(v, 0, v.size() - 1);
    }
    else
    {
      Util.mergeSortString(v, 0, v.size() - 1);
    }
  }
  
  /**
   * Apply the pin list to the vector of entities.
   */
  private Vector filterByPins(Vector entities)
  {
    Vector ret = new Vector();
    
    if(pinModel == null)
    {
      return ret;
    }
    
    int numFilters = pinModel.getRowCount();
    // Looks up each filter attribute's suffix once, up front, from currentType's definition.
    String[] suffixes = new String[numFilters];
    Vue2DEntityDefinition def = this.findDefinition(currentType);
    
    for(int i = 0; i < numFilters; i++)
    {
      suffixes[i] = findSuffix(
        def, (String)pinModel.getValueAt(i, 0));
    }
    
    for(int i = 0; i < entities.size(); i++)
    {
      Vue2DEntity e = (Vue2DEntity)entities.elementAt(i);
      boolean match = true;
      
      // Every filter row must match (logical AND), and an entity missing any filtered attribute is
      // dropped. With no rows, every entity passes.
      for(int j = 0; j < numFilters; j++)
      {
        Object value = 
          e.getResolvedAttribute((String)pinModel.getValueAt(j, 0));
        if(value == null)
        {
          match = false;
          break;
        }
        else
        {
          // Compares exact text: the entity value joined with its suffix must equal the stored
          // value, for example 10 with "k" must equal "10 k".
          if(!joinValueSuffix(
            value.toString(), suffixes[j]).
            equals((String)pinModel.getValueAt(j, 1)))
          {
            match = false;
            break;
          }
        }
      }
      
      if(match)
      {
        ret.addElement(e);
      }
    }
    return ret;
  }
  
  /**
   * Called when the attribute combo has been changed.
   */
  private void onAttributeChanged(ActionEvent e)
  { 
    String attributeName = (String)attributeCombo.getCSelectedItem();
    // Repeated events for the same selection do nothing. This also covers applySearchInfo calling
    // here after setSelectedIndex may already have fired an action event.
    if(attributeName.equals(this.lastAttribute))
    {
      return;
    }
    // Recorded before lastAttribute changes; notifySearch also drops the stored owner/value
    // filter, since it belonged to the old attribute.
    this.notifySearch(attributeCombo);
    lastAttribute = attributeName;
    // Rebuilt unfiltered, then both filter combos are refilled from the new rows.
    updateEntityTable(attributeName, false);
    refreshOwnerFilter();
    refreshValueFilter();
  }
  
  /**
   * Called when the owner filter combo has been changed.
   */
  private void onOwnerFilterChanged(ActionEvent e)
  {
  }
  
  /**
   * Called to export the entity table.
   */
  private void exportEntities(ActionEvent e)
  {
    String filePath = this.chooseExportFile();
    
    // A null path means no file was chosen, so nothing is written.
    if(filePath == null)
    {
      return;
    }
    
    try
    {
      writeCsv(entityModel, filePath);
    }
    catch(IOException ioe)
    {
      Messages.error("Error while export data to file", ioe);
    }
  }
  
  /**
   * Choose a location and name for the file.
   */
  private String chooseExportFile()
  {
    CFileChooser fileChooser = GUIFactory.createFileChooser();
    
    //Limit the possible file types.
    fileChooser.addExtensionFilter(".csv", "CSV files");
    // Pre-fills the file name with "export.csv".
    fileChooser.setFile("export.csv");
    
    int returnVal = fileChooser.showSaveDialog(
      getFrame().getOwnerFrame(), Resources.loadFrameString("ECAD_SAVE_AS"));
    String ret = null;
    
    if(returnVal == 0)
    {
      File file = fileChooser.getSelectedFile();
      if(file != null)
      {
        // Only a return value of 0 with a non-null selected file yields a path; anything else
        // yields null.
        ret = file.getPath();
      }
    }
    return ret;
  }
  
  /**
   * Write a table to the CSV file.
   */
  private void writeCsv(CTableModel tableModel, String path) throws IOException
  {
    // The writer chain uses the platform default charset, because OutputStreamWriter is created
    // without one.
    FileOutputStream fileOut = new FileOutputStream(path);
    OutputStreamWriter outWriter = new OutputStreamWriter(fileOut);
    BufferedWriter buffWriter  = new BufferedWriter(outWriter);
    PrintWriter printWriter = new PrintWriter(buffWriter);
    
    int rows = tableModel.getRowCount();
    int cols = tableModel.getColumnCount();
    String line = "";
    if(cols <= 0)
    {
      return;
    }
    
    // The header line is the column names joined by commas, with no quoting.
    for(int i = 0; i < cols - 1; i++)
    {
      line = line + tableModel.getColumnName(i) + ",";
    }
    line += tableModel.getColumnName(cols - 1);
    printWriter.println(line);
    
    for(int i = 0; i < rows; i++)
    {
      line = "";
      Object obj = null;
      for(int j = 0; j < cols - 1; j++)
      {
        // A null cell becomes an empty field; other cells have commas turned into spaces, so
        // ("A,B", 3) is written as "A B,3".
        if(tableModel.getValueAt(i, j) == null)
        {
          line = line + ",";
        }
        else
        {
          // Make sure that there are no commas in the string.
          line = line + tableModel.getValueAt(i, j).
          toString().replace(',', ' ') + ",";
        }
      }
      obj = tableModel.getValueAt(i, cols - 1);
      if(obj != null)
      {
        line += obj.toString();
      }
      printWriter.println(line);
    }
    printWriter.close();
  }
  
  /**
   * Called to apply the entity filter.
   */
  private void applyEntityFilter(ActionEvent e)
  {
    // Stores the current owner/value pair in searchInfo before rebuilding.
    this.notifySearch(applyEntityFilterButton);
    // The filter combos are not refilled here, so their choices stay based on the previous rows.
    updateEntityTable((String)attributeCombo.getCSelectedItem(), true);
  }
  
  /**
   * Filter a vector of entities.
   */
  private Vector filterEntities(Vector entities, HashMap suffixMap)
  {
    Vector ret = new Vector();
    String owner = (String)ownerFilterCombo.getCSelectedItem();
    String value = (String)valueFilterCombo.getCSelectedItem();
    
    // With both filters blank, the input vector is returned as is.
    if((owner == null || owner.equals("")) &&
       (value == null || value.equals("")))
    {
      return entities;
    }
    
    String attName = (String)attributeCombo.getCSelectedItem();
    
    for(int i = 0; i < entities.size(); i++)
    {
      Vue2DEntity entity = (Vue2DEntity)entities.elementAt(i);
      
      // The owner pattern is matched against the entity's display name.
      if(!matchesWildcard(owner, entity.getDisplayName()))
      {
        continue;
      }
      
      Object attribute = entity.getResolvedAttribute(attName);
      if(attribute == null)
      {
        continue;
      }
      
      String valStr = null;
      // Control points are turned into text by formatPoint; other values use their toString.
      if(attribute instanceof PAN_CtlPoint)
      {
        valStr = this.formatPoint((PAN_CtlPoint)attribute);
      }
      else
      {
        valStr = attribute.toString();
      }
      // The type's suffix is appended, so a value pattern like "1? k" can match "10 k".
      valStr = joinValueSuffix(valStr, (String)suffixMap.get(entity.getType()));
      
      if(matchesWildcard(value, valStr))
      {
        ret.addElement(entity);
      } 
    }
    return ret;
  }
  
  /**
   * Format a PAN_CtlPoint for display.
   */
  String formatPoint(PAN_CtlPoint pt)
  {
    if(pt == null)
    {
      return "";
    }
    // For example, x = 3 and y = 4 give "(3)(4)".
    return "(" + pt.x + ")" + "(" + pt.y + ")";
  }
  
  /**
   * Determine whether the string matches the wildcard pattern.
   * This is a very basic implementation.
   * It checks for the characters '?' and '*'.
   */
  public boolean matchesWildcard(String regex, String string)
  {
    // A null or empty pattern matches anything, while a null string matches no non-empty pattern.
    if(regex == null || regex.equals(""))
    {
      return true;
    }
    if(string == null)
    {
      return false;
    }
    
    int regexLength = regex.length();
    int stringLength = string.length();
    
    int i = 0;
    int j = 0;
    
    // First pass: until the first '*', every pattern character must equal the string character or
    // be '?'. Matching is case-sensitive.
    while(i < regexLength && 
          j < stringLength &&
          regex.charAt(i) != '*')
    {    
      char regexChar = regex.charAt(i);
      if(regexChar != string.charAt(j) &&
         regexChar != '?')
      {
        return false;
      }
      i++;
      j++;
    }
    
    int i2 = 0;
    int j2 = 0;
    
    while(j < stringLength && i < regexLength)
    {
      char stringChar = string.charAt(j);
      char regexChar = regex.charAt(i);
      
      // On '*': a trailing star matches the rest. Otherwise i2 and j2 record the pattern position
      // after the star and the next string position to retry, and the star first tries to match
      // nothing.
      if(regexChar == '*')
      {
        if(i == regexLength - 1)
        {
          return true;
        }
        i2 = i + 1;
        j2 = j + 1;
        i++;
      }
      else
      {
        if(stringChar == regexChar ||
           regexChar == '?')
        {
          i++;
          j++;
        }
        else
        {
          // On mismatch, restart the pattern after the last star and let the star absorb one more
          // character. For "a*c" on "abc", 'c' fails against 'b', so the retry at j = 2 matches
          // 'c'.
          i = i2;
          j = j2++;
        }
      }
    }
    
    // Trailing stars match the empty remainder; the result is true only when both pattern and
    // string are fully consumed.
    while(i < regexLength && regex.charAt(i) == '*')
    {
      i++;
    }
    
    return (i == regexLength && j == stringLength);
  }
  
  /**
   * Called when the type combo has been changed.
   */
  private void onTypeChanged(ActionEvent e)
  {
    String selected = (String)typeCombo.getCSelectedItem();
    this.notifySearch(typeCombo);

    // currentType must change before the table and pin combos are rebuilt, because they read it.
    currentType = selected;
    updatePartTable(currentType, false);
    // Existing pin filters belonged to the old type, so they are cleared, just as notifySearch
    // drops the stored pin filter.
    pinModel.clearRows();
    pinTable.invalidate();
    pinTable.validate();
    pinTable.updateLayout();
    populatePinAttributes(currentType);
    populatePinValues((String)pinAttributeCombo.getCSelectedItem());
  }
  
  /**
   * Called when the attribute in the pin combo has been changed.
   */
  private void onPinAttributeChanged(ActionEvent e)
  {
    populatePinValues((String)pinAttributeCombo.getCSelectedItem());
  }
  
  /**
   * Add a pin filter.
   */
  private void addPinFilter(ActionEvent e)
  {
    String attr = (String)pinAttributeCombo.getCSelectedItem();
    String val = (String)pinValueCombo.getCSelectedItem();
    
    // A missing value or an already listed pair adds nothing, so each attribute/value pair appears
    // at most once.
    if(val == null || containsRow(attr, val))
    {
      return;
    }
    
    pinModel.addRow(attr, val);
    // The model is set again so the table picks up the new row.
    pinTable.setModel(pinModel);
    pinTable.invalidate();
    pinTable.validate();
    pinTable.updateLayout();
  }
  
  /**
   * Returns true if the pin table contains a row with the 
   * same attribute name and value.
   */
  private boolean containsRow(String attr, String val)
  {
    boolean contains = false;
    int numRows = pinModel.getRowCount();
    for(int i = 0; i < numRows; i++)
    {
      // Both the attribute and the value must match exactly for a row to count.
      if(
         ((String)pinModel.getValueAt(i, 0)).equals(attr) &&
         ((String)pinModel.getValueAt(i, 1)).equals(val)
         )
      {
        contains = true;
        break;
      }
    }
    return contains;
  }
  
  /**
   * Export the part table to a CSV file.
   */
  private void exportParts(ActionEvent e)
  {
    // The same save dialog as the entity export; the part model is exported with all its current
    // columns.
    String path = this.chooseExportFile();
    if(path == null)
    {
      return;
    }
    try
    {
      writeCsv(partModel, path);
    }
    catch(IOException ioe)
    {
      Messages.error("Error while export data to file", ioe);
    }
  }
  
  /**
   * Called to apply the part filter.
   */
  private void applyPartFilter(ActionEvent e)
  {
    this.notifySearch(applyPartFilterButton);
    // Rebuilds the part table with filterByPins applied to the type's entities.
    updatePartTable((String)typeCombo.getCSelectedItem(), true);
  }
  
  /**
   * Remove the selected pin filter.
   */
  private void removePinFilter(ActionEvent e)
  {
    // The button is enabled only while a valid row is selected.
    int selected = pinTable.getSelectedRow();
    pinModel.removeRow(selected);
    pinTable.updateLayout();
    // Rechecked after removal because the old selection index may now be past the last row.
    updateRemovePinEnabled();
  }
  
  /**
   * Disable/enable the remove pin filter button depending on 
   * whether a row in the pin table is selected.
   */
  private void updateRemovePinEnabled()
  {
    int selected = pinTable.getSelectedRow();
    // Requires a selected row whose index is still within the model's row count.
    boolean enabled = selected >= 0 && pinModel.getRowCount() > 0 &&
        selected < pinModel.getRowCount();
    
    removePinFilterButton.setEnabled(enabled);
  }
  
  /**
   * Set whether to allow user input.
   */
  public void setLocked(boolean locked)
  {
    this.locked = locked;
    // Unlocking enables the remove button outright, without the selection check in
    // updateRemovePinEnabled.
    boolean enabled = !locked;
    
    if(built)
    {
      tabbedPane.setEnabled(enabled);
      entityTable.setEnabled(enabled);
      definitionTable.setEnabled(enabled);
      pinTable.setEnabled(enabled);
      attributeCombo.setEnabled(enabled);
      ownerFilterCombo.setEnabled(enabled);
      valueFilterCombo.setEnabled(enabled);
      exportEntitiesButton.setEnabled(enabled);
      applyEntityFilterButton.setEnabled(enabled);
      typeCombo.setEnabled(enabled);
      pinAttributeCombo.setEnabled(enabled);
      pinValueCombo.setEnabled(enabled);
      addPinFilterButton.setEnabled(enabled);
      removePinFilterButton.setEnabled(enabled);
      exportPartsButton.setEnabled(enabled);
      applyPartFilterButton.setEnabled(enabled);
    }
  }
  
  /**
   * Set whether in design mode.
   */
  public void setDesignMode(boolean designMode)
  {
    // Only the flag and page are stored; tables and cached lists change only when later calls read
    // designMode.
    this.designMode = designMode;
    
    if(designMode)
    {
      // The page in view when design mode starts. onFileEvent later uses it to decide whether a
      // page change keeps the dialog open.
      savedPage = getBean().getPage();
    }
  }
  
  /**
   * Performs application specific dialog actions
   * @param event is the action event that triggered this method to be called
   */
  protected void dialogAction(ActionEvent event)
  {
    // Routing compares the event source by identity with each widget. Events from other sources
    // are ignored.
    Object source = event.getSource();
    
    if(source == attributeCombo)
    {
      onAttributeChanged(event);
    }
    else if(source == ownerFilterCombo)
    {
      onOwnerFilterChanged(event);
    }
    else if(source == exportEntitiesButton)
    {
      exportEntities(event);
    }
    else if(source == applyEntityFilterButton)
    {
      applyEntityFilter(event);
    }
    else if(source == typeCombo)
    {
      onTypeChanged(event);
    }
    else if(source == pinAttributeCombo)
    {
      onPinAttributeChanged(event);
    }
    else if(source == addPinFilterButton)
    {
      addPinFilter(event);
    }
    else if(source == exportPartsButton)
    {
      exportParts(event);
    }
    else if(source == applyPartFilterButton)
    {
      applyPartFilter(event);
    }
    else if(source == removePinFilterButton)
    {
      removePinFilter(event);
    }
    else if(source == pinTable)
    {
      updateRemovePinEnabled();
    }
  }
  
  /**
   * Handle tab changes.
   */
  public void stateChanged(EventObject e)
  {
    // A tab switch is recorded as key 5 and sent to the browser.
    this.notifySearch(tabbedPane);
  }
  
  /**
   * Sort a vector of Strings.
   */
  private Vector sortStrings(Vector values)
  {
    Vector newVec = new Vector(values.size());
    for(int i = 0; i < values.size(); i++)
    {
      String value = (String)values.elementAt(i);
      boolean found = false;
      int j = 0;
      // Inserts each value before the first larger one, so equal values keep their input order,
      // for example [b, a, b] becomes [a, b, b].
      for( ; j < newVec.size(); j++)
      {
        int comp = value.compareTo((String)newVec.elementAt(j));
        if(comp < 0)
        {
          newVec.insertElementAt(value, j);
          found = true;
          break;
        }
      }
      if(!found)
      {
        newVec.insertElementAt(value, j);
      }
    }
    return newVec;
  }
  
  /**
   * If close is called, stop listening to model events first.
   */
  public void close()
  {
    VueFrame frame = this.getFrame();
    if(frame != null)
    {
      // Removes the listener registered in buildDialog before the dialog closes.
      frame.getVueBroadcaster().removeModelListener(this);
    }
    
    super.close();
  }
  
  /**
   * Close if the close button was clicked.
   */
  protected void buttonAction(int buttonIndex)
  {
    // The indices follow BUTTON_NAMES: 0 is CLOSE and 1 is HELP.
    switch(buttonIndex)
    {
      //Close 
      case 0:
      {
        close();
        break;
      }
      
      //Help
      case 1:
      {
        getFrame().showHelp();
        break;
      }
    }
  }

  /**
   * Called when the board model has changed.
   */
  public void onModelEvent(VueModelEvent evt)
  {
    // Only entity changes trigger a rebuild; other model events are ignored.
    if(evt.getType() == VueModelEvent.ONENTITYCHANGED)
    {
      // Selections are captured as entity objects, because row indices change when the model is
      // rebuilt.
      int[] selectedEntityRows = entityTable.getSelectedRows();
      Vue2DEntity[] selectedEntities = null;
      
      if(selectedEntityRows != null && selectedEntityRows.length > 0)
      {
        selectedEntities = new Vue2DEntity[selectedEntityRows.length];
        for(int i = 0; i < selectedEntities.length; i++)
        {
          selectedEntities[i] = entityModel.getEntity(selectedEntityRows[i]);
        }
      }
      
      // Selection updates are marked as adjusting while rows are reselected, so listeners can
      // treat them as one change.
      entityTable.setValueIsAdjusting(true);
      // Rebuilds without the owner/value filters, so a model change drops any filter the user had
      // applied.
      boolean success = updateEntityTable(
        (String)attributeCombo.getCSelectedItem(), false);
      if(success && selectedEntities != null
        && selectedEntities.length > 0)
      {
        for(int i = 0; i < selectedEntities.length; i++)
        {
          int rowCount = entityModel.getRowCount();
          for(int j = 0; j < rowCount; j++)
          {
            // Rows are matched by object identity (==), so only entities that are still the same
            // instances are reselected.
            if(entityModel.getEntity(j) == selectedEntities[i])
            {
              entityTable.select(j);
              break;
            }
          }
        }
      }
      // The adjusting flag and filter combos are reset only when the rebuild succeeded.
      if(success)
      {
        entityTable.setValueIsAdjusting(false);
        refreshOwnerFilter();
        refreshValueFilter();
      }
      
      int[] selectedRows = definitionTable.getSelectedRows();
      Vue2DEntity[] selected = null;
      
      if(selectedRows != null && selectedRows.length > 0)
      {
        selected = new Vue2DEntity[selectedRows.length];
        for(int i = 0; i < selected.length; i++)
        {
          selected[i] = partModel.getEntity(selectedRows[i]);
        }
      }
      
      definitionTable.setValueIsAdjusting(true);
      // The part table is also rebuilt unfiltered; its selection is restored the same way, by
      // identity.
      updatePartTable((String)typeCombo.getCSelectedItem(), false);
      if(selected != null && selected.length > 0)
      {
        for(int i = 0; i < selected.length; i++)
        {
          int rowCount = partModel.getRowCount();
          for(int j = 0; j < rowCount; j++)
          {
            if(partModel.getEntity(j) == selected[i])
            {
              definitionTable.select(j);
              break;
            }
          }
        }
      }
      
      definitionTable.setValueIsAdjusting(false);
      
      // The pin combos are refilled because the type's attributes or values may have changed.
      populatePinAttributes((String)typeCombo.getCSelectedItem());
      populatePinValues((String)pinAttributeCombo.getCSelectedItem());
    }
  }
  
  /**
   *  Called when a file event occurs. On a page change, close unless
   *  the saved page belongs to the current schematic design.
   */
  public void onFileEvent(VueEvent evt)
  {
    switch(evt.getEvent())
    {
      case VueEvent.ONSETPAGE:
        boolean canContinue = false;
        // Without a saved page (design mode never entered), any page change closes the dialog.
        if(savedPage != -1)
        {
          int curPage = getBean().getPage();
          canContinue = isPageInSchematic(savedPage, curPage);
          if(canContinue)
          {
            // Moving the saved page along means the next page change is checked against the page
            // now in view.
            savedPage = curPage;
          }
        }
        
        if(!canContinue)
        {
          close();
        }
        break;
    }
    
    // Passed on to the base class in every case, including after close.
    super.onFileEvent(evt);
  }
  
  private boolean isPageInSchematic(int savedPage, int curPage)
  {
    // True only when the controller returns a page list that contains savedPage.
    int[] pages = get2DController().getCurrDesignSchPages();
    if(pages == null)
    {
      return false;
    }
    
    boolean found = false;
    for(int i = 0; i < pages.length; i++)
    {
      if(pages[i] == savedPage)
      {
        found = true;
        break;
      }
    }
    
    return found;
  }
  
  public void applySearchInfo(EntitySearchInfo info)
  {
    //Attribute
    Object attObj = info.getInfo(1);
    if(attObj != null && attObj instanceof String)
    {
      String att = (String)attObj;
      // A value missing from the combo is skipped, so entries that no longer exist are ignored.
      int index = indexOfItem(att, attributeCombo);
      if(index >= 0)
      {
        attributeCombo.setSelectedIndex(index);
        // Goes through the same handler as a user change, so the browser is notified and the
        // filter combos are refilled.
        onAttributeChanged(null);
      }
    }
    
    //Type
    Object typeObj = info.getInfo(2);
    if(typeObj != null && typeObj instanceof String)
    {
      String type = (String)typeObj;
      int index = indexOfItem(type, typeCombo);
      if(index >= 0)
      {
        typeCombo.setSelectedIndex(index);
        // This also clears the pin filter table, before key 4 refills it below.
        onTypeChanged(null);
      }
    }
    
    //Entity filter
    Object entityFilterObj = info.getInfo(3);
    if(entityFilterObj != null && entityFilterObj instanceof String[])
    {
      String[] filters = (String[])entityFilterObj;
      // The pair is stored as [owner, value] by notifySearch; each one is applied only if the
      // combo lists it.
      int index = indexOfItem(filters[0], ownerFilterCombo);
      if(index >= 0)
      {
        ownerFilterCombo.setSelectedIndex(index);
      }
      
      index = indexOfItem(filters[1], valueFilterCombo);
      if(index >= 0)
      {
        valueFilterCombo.setSelectedIndex(index);
      }
      
      applyEntityFilter(null);
    }
    
    //Pin filter
    Object partFilterObj = info.getInfo(4);
    if(partFilterObj != null && partFilterObj instanceof String[])
    {
      String[] filters = (String[])partFilterObj;
      
      pinModel.clearRows();
      
      // Pairs are stored flattened as attribute, value, attribute, value…; any odd trailing entry
      // is ignored.
      for(int i = 0; i < filters.length/2; i++)
      {
        pinModel.addRow(filters[2*i], filters[2*i + 1]);
      }
      
      pinTable.setModel(pinModel);
      pinTable.invalidate();
      pinTable.validate();
      pinTable.updateLayout();
      applyPartFilter(null);
    }
    
    //Tab
    Object tabObj = info.getInfo(5);
    if(tabObj != null && tabObj instanceof Integer)
    {
      // The index refers to tab positions: 0 is the types tab and 1 is the attributes tab.
      tabbedPane.setSelectedIndex(((Integer)tabObj).intValue());
    }
  }
  
  /**
   * Find the index of a String in a combo box.
   */
  private int indexOfItem(String item, CComboBox box)
  {
    int count = box.getItemCount();
    int idx = -1;
    
    // Exact, case-sensitive string comparison; returns -1 when no item matches.
    for(int i = 0; i < count; i++)
    {
      if(((String)box.getItemAt(i)).equals(item))
      {
        idx = i;
        break;
      }
    }
    return idx;
  }
  
  /**
   * Notify the browser to perform a search.
   */
  private void notifySearch(Object source)
  {
    // Updates one key of the shared searchInfo for the given source. The same instance, with all
    // earlier keys, is sent to the browser each time.
    if(source == attributeCombo)
    {
      searchInfo.addInfo(1, 
          attributeCombo.getCSelectedItem());
      // Owner/value filter will not be current.
      searchInfo.removeInfo(3);
    }
    else if(source == applyEntityFilterButton)
    {
      String[] filters = new String[2];
      filters[0] = (String)ownerFilterCombo.getCSelectedItem();
      filters[1] = (String)valueFilterCombo.getCSelectedItem();
      searchInfo.addInfo(3, filters);
    }
    else if(source == typeCombo)
    {
      searchInfo.addInfo(2, 
          typeCombo.getCSelectedItem());
      // Pin filter will not be current.
      searchInfo.removeInfo(4);
    }
    else if(source == applyPartFilterButton)
    {
      int rowCount = pinModel.getRowCount();
      // Flattened as attribute, value pairs: two rows become four entries.
      String[] filters = new String[rowCount*2];
      for(int i = 0; i < rowCount; i++)
      {
        filters[2*i] = (String)pinModel.getValueAt(i, 0); 
        filters[2*i + 1] = (String)pinModel.getValueAt(i, 1);
      }
      searchInfo.addInfo(4, filters);
    }
    else if(source == tabbedPane)
    {
      Component c = tabbedPane.getSelectedComponent();
      int index = -1;
      // Maps the selected component back to its index, so the recorded value matches the add order
      // in buildDialog.
      if(c == attributesTab)
      {
        index = SECOND_INDEX;
      }
      else if(c == typesTab)
      {
        index = FIRST_INDEX;
      }
      if(index != -1)
      {
        searchInfo.addInfo(5, 
          new Integer(index));
      }
    }
    else 
    {
      // Sources other than the recognised widgets update no key and send nothing to the browser.
      return;
    }

    browser.notifyEntitySearchEvent(searchInfo);
  }
  
  /**
   * Show a warning message.
   */
  void showMessageText(String message)
  {
    GUIFactory.createOptionPane().showMessageDialog(
      getClientArea(), message, Resources.loadFrameString("JVUE_SHORTNAME"), 2);
  }
  
  public void setSize(Dimension size)
  {
    // Enforces a minimum of 400 by 200, for example a request for 300 by 500 becomes 400 by 500.
    if(size.width < 400 || size.height < 200)
    {
      size = new Dimension(Math.max(400, size.width), 
        Math.max(200, size.height));
    }
    
    super.setSize(size);
  }

  /**
   * These package accessors let the table listeners reach the current tables and models. The
   * models are replaced on every rebuild, so each call returns whichever model is current.
   */
  static CTable getEntityTable(EntityBrowserDialog dialog)
  {
    return dialog.entityTable;
  }

  static EntityTableModel getEntityModel(EntityBrowserDialog dialog)
  {
    return dialog.entityModel;
  }

  static CTable getDefinitionTable(EntityBrowserDialog dialog)
  {
    return dialog.definitionTable;
  }

  static com.melsanor.ecadaction.EntityTableModel getPartModel(EntityBrowserDialog dialog)
  {
    return dialog.partModel;
  }

  /** Entities of other pages are shown (and switched to) only in design mode. */
  static boolean isPageSwitchAllowed(EntityBrowserDialog dialog)
  {
    return dialog.designMode;
  }

  /** The bean that runs the dialog's jobs and shows the current page. */
  static VueBean getTaskRunner(EntityBrowserDialog dialog)
  {
    return dialog.getBean();
  }

  /** The 2D controller that holds the selection and highlight of the bean. */
  static Vue2DController getVueBean(EntityBrowserDialog dialog)
  {
    return dialog.get2DController();
  }

  static Vue2DEntityDefinition findDefinition(EntityBrowserDialog dialog, String type)
  {
    // Same lookup order as the instance method: regular definitions first, design definitions as
    // fallback.
    return dialog.findDefinition(type);
  }
}
