package com.melsanor.ecadaction;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.ecadaction.dialogs.CustomizeColumnsDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CResizer;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.jvue2d.Vue2DSelector;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.RMBTrigger;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.CompareInternalFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Represents a Navigation Panel.  This panel presents a table of components or
 * nets in the top and a table of associated pins for the selected component
 * or net in the bottom.
 */
public abstract class EcadActionBasicNavigationPanel extends VueActionMultiMenu implements RMBTrigger {

    protected static final int CONTEXT_ENTITY_TABLE = 0;
    protected static final int CONTEXT_PIN_TABLE = 1;
    protected static final int CONTEXT_OTHER = 2;


    protected static final String SEPARATOR = ";";

    protected static final int PANEL_WIDTH = 220;

    protected static final int DEFAULT_COLUMN_WIDTH = 50;

    private static final String TABLE_SELECT = "table_select";

	/**  The component that this action displays for nav panel in the tool bar */
    protected CPanel navigationPanel = null;

	/**  The tool bar */
    protected CToolBar toolBar = null;

	/** The top table in the navigation pane which displays components and nets */
    protected CTable entityTable = null;

    // Customize Menu
    private CPopupMenu popupMenu2;
    private CMenuItem customizeMenuItem = null;

    protected CTable activeTable = null;
    protected EntityTableModel activeModel = null;

    /** The bottom table in the navigation pane which displays pins */
    protected CTable pinTable = null;

    /** The parent panel of the pin table */
    protected CScrollPane pinScrollPane = null;

	/**  The model used for entity table */
    protected final EntityTableModel entityModel = new EntityTableModel();
    /**  The model used for pin table */
    protected final EntityTableModel pinModel = new EntityTableModel();

    /** The color used to display selected components and nets */
    protected static Color selectionColor = Color.blue;

    /** Indicates when tables are being updated */
    private boolean updatingTables = false;

    /** Indicates when a model event is being handled */
    private boolean handlingModelEvent = false;

    /** Entity cache, cleared when the display is refreshed. */
    private Hashtable entityCache = null;

    /** Attribute cache, cleared when the display is refreshed. */
    protected Hashtable attributeCache = null;

    /** The last page seen by this object */
    private int lastPage = -1;      

    /** Set once the entity table has been filled; further refreshes are skipped until it is reset */
    private boolean needsRefresh = false;

    /** Set when entities referenced by attributes were missing while the table was filled */
    private boolean layoutNeedsUpdate = false;

    public EcadActionBasicNavigationPanel(String[] items){
        super(null, null, items, null);
        // Builds the Customize popup item. actionPerformed checks for it first, before any table
        // event.
        setItemView((byte)0, 1);
        setCheckboxes(true);
        setViewListener(true);
        setModelListener(true);
        setCollaborationEventListener(true);

        setExclusion(false);

        popupMenu2 = com.melsanor.gui.GUIFactory.createPopupMenu();
        customizeMenuItem = com.melsanor.gui.GUIFactory.createMenuItem();
        customizeMenuItem.setName("Customize");
        customizeMenuItem.setText(Resources.loadDialogString("ECAD_COLUMNCUSTOMIZE"));
        popupMenu2.add(customizeMenuItem);
        customizeMenuItem.addActionListener(this);
    }



    /**
     * Returns the entity type of the top table.  This method is implemented
     * by subclasses and is called often to get the entity type from the
     * subclass.
     */
    protected abstract String getEntityType();

    /**
     * Returns the resource key used for the title of the top table.  Used by
     * subclasses to get the title.
     */
    protected abstract String getTitleKey();

    /**
     * Returns the resource key used for the title of the bottom table.  Used by
     * subclasses to get the title.
     */
    protected abstract String getPinTitleKey();


    /**
     * Updates the pin table to only display pins for the selected component or net.
     */
    protected abstract void doUpdate();

    /**
     * Updates the pin table while flagging that the tables are being updated,
     * so that the resulting selection changes are ignored.
     */
    protected void runUpdate() {
        // The flag is reset in finally, so an exception in doUpdate cannot leave all later table
        // selections ignored.
        updatingTables = true;
        try {
            doUpdate();
        } finally {
            updatingTables = false;
        }
    }

    /**
     * Refreshes the data in the entity table and reapplies the current selection.
     */
    protected void refreshTables() {
        // needsRefresh set means the table already holds this page's entities. Only a layout pass
        // is repeated, and only when referenced entities were missing, because they may have
        // become available since.
        if (needsRefresh) {
            if (layoutNeedsUpdate) {
                entityTable.updateLayout();
            }
            return;
        }
        Vector attributes = getAttributeDefinitions(getEntityType());
        Vector entities = getEntities(getEntityType());
        Vector colNames = new Vector();
        for (int i = 0; i < attributes.size(); i++) {
            colNames.addElement(((Vue2DEntityDefinitionAttribute)attributes.elementAt(i)).getName());
        }
        // An empty page leaves needsRefresh false, so the next call rebuilds the table again.
        if (entities.size() > 0) {
            needsRefresh = true;
            layoutNeedsUpdate = hasMissingEntities(attributes, entities);
        }
        try {
            // Set before loading, so the selection events that setModel and updateSelection fire
            // are ignored by actionPerformed.
            updatingTables = true;
            entityModel.initColumns(attributes, entities);
            int colCount = attributes.size();
            // A restored layout sets the model and widths itself. Otherwise all attributes are
            // shown with DEFAULT_COLUMN_WIDTH each.
            boolean restore = restoreComponentColumn(entityTable, entityModel);
            if (!restore) {
                entityTable.setModel(entityModel);
                for (int i = 0; i < colCount; i++) {
                    entityTable.setPreferredColumnWidth(i, DEFAULT_COLUMN_WIDTH);
                }
            }
            // The 2D selector is read again after the model is reloaded, so rows are reselected
            // for entities that still exist.
            Vue2DEntity[] entsToSelect = getPerformer().getController().get2DController().getSelector().get();
            entsToSelect = getPerformer().getController().get2DController().getSelector().get();
            updateSelection(entsToSelect);
        } finally {
            updatingTables = false;
        }
        entityTable.updateLayout();
    }

    /**
     * Checks whether any attribute whose name matches an existing entity definition
     * has a value that does not reference an existing entity.
     * @param attributes attribute definitions to check
     * @param entities entities whose attribute values are checked
     * @return true if at least one referenced entity is missing
     */
    private boolean hasMissingEntities(Vector attributes, Vector entities) {
        // Null or empty input counts as nothing missing.
        if (attributes == null || attributes.size() == 0 || entities == null || entities.size() == 0) {
            return false;
        }
        String[] names = new String[attributes.size()];
        for (int i=0;i<names.length;i++){
            names[i] = ((Vue2DEntityDefinitionAttribute)attributes.elementAt(i)).getName();
        }
        Vue2DController controller = getPerformer().getController().get2DController();
        for (int i=0;i<names.length;i++) {
            // Only attributes whose name is also an entity definition name are treated as
            // references. The attribute value is looked up as the key of an entity of that type.
            if (controller.getEntityDefinition(names[i])!=null){
                for (int j=0;j<entities.size();j++){
                    Object val = ((Vue2DEntity)entities.elementAt(j)).getAttribute(names[i]);
                    if(val!=null){
                        Vue2DEntity entity = controller.getEntity(names[i], val.toString());
                        if (entity==null){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public void addViewToContext(Object obj, String parms) {
        // Only toolbars are handled. The panel is built once and moved from any earlier toolbar,
        // so it sits in only one toolbar at a time.
        if (obj instanceof CToolBar) {
            if (navigationPanel == null){
                createComponents();
            }
            if (toolBar != null){
                toolBar.remove((Component)navigationPanel);
            }
            toolBar = (CToolBar)obj;
            toolBar.add((Component)navigationPanel);
        }
    }

    private void initTab(CToolBar tabBar, java.awt.Component comp){
        String entityType = getEntityType();
        // Component panels and types without a definition reapply the tab saved under the
        // "SelectedTab" profile key. The toolBar field is used, not the tabBar argument.
        if(entityType.equals("Component Instance")){
            restoreSelectedTab(toolBar, comp);
        }else if(getPerformer().getController().get2DController().getEntityDefinition(entityType) == null){
            restoreSelectedTab(toolBar, comp);
        }
    }

    private void restoreSelectedTab(CToolBar tabBar, java.awt.Component comp){
        if(tabBar instanceof CTabbedPane){
            CTabbedPane pane = (CTabbedPane)tabBar;
            java.awt.Component selectedComp = pane.getSelectedComponent();
            String selectedTab =  getProfile().getString("Options_Bars", "SelectedTab", "");
            // Selects this tab only when its component name equals the trimmed saved tab name.
            if(selectedTab.trim().equals(comp.getName())){
                pane.setSelectedComponent(comp);
            }
        }
    }

    /**
     * Returns the attribute definitions for entities of a particular type.
     * @param entityType type of entities to use
     * @return vector of attribute definitions with names like Name, Description, etc
     */
    protected Vector getAttributeDefinitions(String entityType) {
        Vector attPairs = new Vector();
        AttributeCollector collector = new AttributeCollector(this, entityType, attPairs);
        getPerformer().getController().get2DController().enumEntityDefinitions(collector);
        return attPairs;
    }

    /**
     * Returns all entities of a particular type that are in the current page
     * of the current vuebase.
     * @param entityType type of entities to use
     * @return vector of Vue2DEntitys of entityType type
     */
    protected Vector getEntities(String entityType) {
        Vector ents = new Vector();
        EntityCollector collector = new EntityCollector(this, entityType, ents);
        getPerformer().getController().get2DController().enumEntities(collector);
        return ents;
    }

    /**
     * Returns all the attributes of a given type that have been marked as being
     * visible to the end user.
     * @param entityType type of entities to use
     * @return vector of Vue2DEntityDefinitionAttributes
     */
    protected Vector getDisplayableAttributes(String entityType) {
        Vector displayables = new Vector();
        Vue2DEntityDefinition def = getPerformer().getController().get2DController().getEntityDefinition(entityType);
        if (def != null) {
            Enumeration enumm = def.getAttributes();
            while (enumm.hasMoreElements()) {
                Vue2DEntityDefinitionAttribute att = (Vue2DEntityDefinitionAttribute)enumm.nextElement();
                if (att.isDisplayable()) {
                    displayables.addElement(att);
                }
            }
        }
        return displayables;
    }

    /**
     * Creates the JFC components to display this navigation panel.
     */
    protected void createComponents() {
        // Create table to display components or nets in current page
        //
        entityTable = com.melsanor.gui.GUIFactory.createTable();
        // The table's own selection color is saved so that actionPerformed can restore it after
        // greying it out.
        selectionColor = entityTable.getSelectionBackground();
        entityTable.setSelectionMode(2);
        entityTable.addTableHeaderMouseListener(new NavigationPopupListener(this, entityTable));
        entityTable.setModel(entityModel);
        entityTable.setAutoResizeMode(0);

        // Create main navigation panel
        //
        navigationPanel = com.melsanor.gui.GUIFactory.createPanel(new BorderLayout());
        // The tab uses the title key as its component name, which updatePanelVisibility compares
        // against the components title.
        navigationPanel.setBorder(null);
        ((Component)navigationPanel).setName(loadResourceStringBuffer(getTitleKey()).toString());
        navigationPanel.setPreferredSize(new Dimension(PANEL_WIDTH, 440));

        // Create panel to hold top table and a title label
        //
        CPanel topPanel = com.melsanor.gui.GUIFactory.createPanel(new GridBagLayout());
        topPanel.setBorder(null);
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 0;
        c.insets.left = 0;
        c.insets.bottom = 0;
        c.insets.right = 0;
        c.gridx = 0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.BOTH;
        CLabel topLabel = com.melsanor.gui.GUIFactory.createLabel(loadResourceString(getTitleKey()));

        topLabel.setPreferredSize(new Dimension(PANEL_WIDTH, 20));
        c.weighty = 0.0;     // do not use extra space
        c.gridy = 0;
        topPanel.add((Component)topLabel, c);

        CScrollPane topScroll = com.melsanor.gui.GUIFactory.createScrollPane();
        topScroll.setViewportView((Component)entityTable);
        ((Component)entityTable).getParent().setBackground(Color.white);
        entityTable.addActionListener(this);
        c.gridy = 1;
        c.weighty = 1.0;    // use extra space
        topPanel.add((Component)topScroll, c);
        navigationPanel.add((Component)topPanel, BorderLayout.CENTER);
        CPanel bottomPanel = com.melsanor.gui.GUIFactory.createPanel(new BorderLayout());
        bottomPanel.setBorder(null);

        // Create resizer between the two tables
        //
        CResizer resizer = com.melsanor.gui.GUIFactory.createResizer(0);
        resizer.addMouseListener(new NavigationRevalidateListener(this, topPanel, bottomPanel));
        resizer.setBorder(null);

        bottomPanel.add((Component)resizer, BorderLayout.NORTH);

        // Create panel to hold bottom table and a title label
        //
        CPanel lowerPanel = com.melsanor.gui.GUIFactory.createPanel(new GridBagLayout());
        lowerPanel.setBorder(null);
        CLabel bottomLabel = com.melsanor.gui.GUIFactory.createLabel(loadResourceString(getPinTitleKey()));
        c.gridy = 0;
        c.weighty = 0.0;     // do not use extra space
        bottomLabel.setPreferredSize(new Dimension(PANEL_WIDTH, 20));
        lowerPanel.add((Component)bottomLabel, c);

        pinTable = com.melsanor.gui.GUIFactory.createTable();
        pinTable.setSelectionMode(2);
        pinTable.addTableHeaderMouseListener(new NavigationPopupListener(this, pinTable));
        pinTable.addActionListener(this);
        pinTable.setBackground(Color.white);
        pinTable.setAutoResizeMode(0);
        pinTable.setModel(pinModel);
        pinScrollPane = com.melsanor.gui.GUIFactory.createScrollPane();
        pinScrollPane.setViewportView((Component)pinTable);
        ((Component)pinTable).getParent().setBackground(Color.white);
        c.gridy = 1;
        c.weighty = 1.0;    // use extra space
        lowerPanel.add((Component)pinScrollPane, c);

        bottomPanel.add((Component)lowerPanel, BorderLayout.CENTER);

        bottomPanel.setPreferredSize(new Dimension(PANEL_WIDTH, 220));
        navigationPanel.add((Component)bottomPanel, BorderLayout.SOUTH);
    }

    public void removeViewFromContext(Object obj) {
        super.removeViewFromContext(obj);
    }

    public String getContextName(java.awt.Component comp) {
        return "ECADENTITY";
    }

    public java.awt.Component getPopupComponent(int index) {
        if (index == CONTEXT_ENTITY_TABLE) {
            return (Component)entityTable;
        } else if (index == CONTEXT_PIN_TABLE) {
            return (Component)pinTable;
        }
        return null;
    }

    public int getNumContexts() {
        // Matches the two table context indexes. CONTEXT_OTHER is not included in the count.
        return 2;
    }

    public void setEnabled(boolean state) {
        super.setEnabled(state);
        if (navigationPanel != null) {
            navigationPanel.setEnabled(state);
       }
    }

    public void unrecognizedAction(ActionEvent actionEvent) {

        if(isInClbModeAndViewLocked()){
            return;
        }

        Object source = actionEvent.getSource();
        if (source instanceof CTableTree) {
        }
    }

    public void onFileEvent(VueEvent event) {
        VueBean currentPerformer = getPerformer();
        if (currentPerformer == null) {
            return;
        }
        if ( isCompareFrameActive() == true ) {
            return;
        }
        // Event 17 records the page and then falls through into case 1 to reload. The missing
        // break here is what makes it reload.
        switch (event.getEvent()) {
            case VueEvent.ONSETPAGE:
                entityModel.clear();
                pinModel.clear();
                lastPage = currentPerformer.getPage();
            case VueEvent.ONACTIVEVIEW:
                {
                    reloadPage();
                }
                break;

            // Caches are cleared before reloading. lastPage is recorded only after the reload,
            // unlike case 17.
            case VueEvent.ONSETFILE:
                if (entityCache != null) {
                    entityCache.clear();
                }
                if (attributeCache != null) {
                    attributeCache.clear();
                }
                entityModel.clear();
                pinModel.clear();
                reloadPage();
                lastPage = currentPerformer.getPage();
                break;

            case VueEvent.ONREGENERATE:
                {                   
                    // Only a parameter of false resets needsRefresh and visibility. The parameter
                    // must be a Boolean, or the cast throws.
                    boolean bFinished = ((Boolean)event.getParameter()).booleanValue();
                    if ( bFinished == false ) {
                        updatePanelVisibility();
                        needsRefresh = false;
                     }
                }
                break;

            case VueEvent.ONSETTINGFILE:
                entityTable.updateLayout();
                entityTable.resetSortingOrder();
                pinTable.updateLayout();
                pinTable.resetSortingOrder();
                // Clearing needsRefresh makes the next refreshTables rebuild fully, and the panel
                // stays disabled until enabled elsewhere.
                needsRefresh = false;
                setEnabled(false);
                break;
        }
    }

    private void reloadPage() {
        updatePanelVisibility();
        // Cleared before refreshTables, so the table is always rebuilt for the newly shown page.
        needsRefresh = false;
        if (getPerformer().isEcadPage()) {
            refreshTables();
            runUpdate();
        }
        // Assumes a toolbar was attached through addViewToContext, otherwise this throws
        // NullPointerException.
        toolBar.repaint();
    }


    /**
     * Indicates if the compare frame is currently active.
     * If so, the navigation palette should be un-available.
     */
    private boolean isCompareFrameActive(){
        if (getFrame().getActiveView() instanceof CompareInternalFrame){
            return true;
        }
        return false;
    }

    /**
     * Updates the visibility of the navigation palette.  If an entity definition with
     * attributes exists for the entity type on block 0, the navigation palette is
     * added as a tab.  Otherwise, the navigation palette is removed.
     */
    private void updatePanelVisibility() {
        VueBean currentPerformer = getPerformer();
        if (!currentPerformer.isEcadPage()) {
            return;
        }
        Vue2DEntityDefinition def = currentPerformer.getController().get2DController().getEntityDefinition(getEntityType());
        // The panel is shown only on block 0 and only when the type's definition has at least one
        // attribute. The cast below assumes the toolbar is a CTabbedPane.
        if (def == null || !def.getAttributes().hasMoreElements() || currentPerformer.getBlock() != 0) {
            // either no attributes are defined for this type, or this is not block 0
            toolBar.remove((Component)navigationPanel);
            getFrame().getContentPane().validate();
            return;
        }
        boolean found = false;
        int tabs = ((CTabbedPane)toolBar).getTabCount();
        for (int i=0;i<tabs;i++) {
            if (((CTabbedPane)toolBar).getComponentAt(i) == navigationPanel) {
                found = true;
                break;
            }
        }
        if (found == false) {
            int index = 0;
            // Non-component panels go after a leading Components tab, so that tab stays first.
            if(!"Component Instance".equals(getEntityType())){
                if(tabs>0){
                    Component comp = ((CTabbedPane)toolBar).getComponentAt(0);
                    if(comp instanceof CPanel){
                        String name = ((CPanel)comp).getName();
                        if(name != null && (name.equals(loadResourceString("ECAD_COMPONENTS")))){
                            index = 1;
                        }
                    }
                }
            }

            ((CTabbedPane)toolBar).add((Component)navigationPanel, index);
            initTab(toolBar, (Component)navigationPanel);
        }
    }

    public void onViewEvent(VueEvent event) {
        if (!getPerformer().isEcadPage()) {
            return;
        }
        if ( isCompareFrameActive() == true ) {
            return;
        }
        switch (event.getEvent()) {
            case VueEvent.ONVIEWCHANGED:
                updatePanelVisibility();
                break;
        }
    }

    public void onModelEvent(VueModelEvent event) {
        if (!getPerformer().isEcadPage()) {
            return;
        }
        if ( isCompareFrameActive() == true ) {
            return;
        }
        switch (event.getType()) {
            case VueModelEvent.ONENTITYADDED:
            case VueModelEvent.ONENTITYDELETED:
            case VueModelEvent.ONENTITYCHANGED:
                {
                    Vue2DEntity[] ents = getPerformer().getController().get2DController().getSelector().get();
                    // If the table holds data but has no selected row while the viewer has a
                    // selection, a full rebuild is forced so the rows can be reselected.
                    if (needsRefresh) {
                        if (ents != null) {
                            if (entityTable.getSelectedRow() == -1) {
                                needsRefresh = false;
                            }
                        }
                    }

                    refreshTables();

                    runUpdate();
                    toolBar.repaint();
                }
                break;

            case VueModelEvent.ONSELECTIONCHANGED:
                // Compares references, not equals. The event is ignored only when its argument is
                // this very type string object.
                if (getEntityType() == event.getArgument()) {
                    return;
                }
                Vue2DEntity[] entsToSelect = (Vue2DEntity[])event.getTarget();
                // Exceptions while selecting are swallowed. The flag is still reset, so later
                // table clicks are handled again.
                try {
                    handlingModelEvent = true;
                    updateSelection(entsToSelect);
                } catch (Exception exception) {
                } finally {
                    handlingModelEvent = false;
                }
                break;
        }
    }

    /**
     * Selects pins and entities of the given entities in the navigation table.
     * @param entsToSelect entities to be selected
     */
    private void updateSelection(Vue2DEntity[] entsToSelect) {
        // When top-table rows change, the pin table is rebuilt and the pins are selected later
        // through invokeLater, after the rebuilt rows exist. Otherwise only the pin table is
        // synchronized.
        if (selectEntities(entityTable, entityModel, entsToSelect, getEntityType())) {
            // if the selection has changed in the top table, then update the
            // pin table for the selected entities
            runUpdate();
            // This runnable is invoked once the pending events in the
            // event queue have been processed.
            GUIFactory.createUtilities().invokeLater(new PinSelectionTask(this, entsToSelect));
        } else {
            selectEntities(pinTable, pinModel, entsToSelect, "Pin");
        }
    }

    private void showColumnDialog() {

        String[] colNames = activeModel.getAttributeNames();
        String[] allCols = activeModel.getColumnNames();
        CustomizeColumnsDialog dialog = new CustomizeColumnsDialog(getFrame());

        String columnSettingKey = getColumnOrderSettingKey(activeModel);
        Profile prof = getPerformer().getProfile();
        String currentColumnOrder = prof.getString("ECAD", columnSettingKey, "");

        dialog.setColumnLists(colNames,
                              allCols,
                              splitTokens(currentColumnOrder, SEPARATOR));
        dialog.show();

        if (dialog.isConfirmed()) {

            // Row indices are captured before the model changes and reselected afterward by index,
            // so they assume the row order is unchanged.
            int[] rows = activeTable.getSelectedRows();
            String[] orderedAllCols = dialog.getColumnNames();
            String[] selectedCols = dialog.getSelectedColumnNames();

            prof.addString("ECAD", columnSettingKey, joinTokens(orderedAllCols, SEPARATOR));

            Vue2DEntityDefinitionAttribute att = null;
            Vector atts = null;
            if (activeTable == entityTable) {
                atts = getAttributeDefinitions(getEntityType());
            } else {
                atts = getAttributeDefinitions("Pin");
            }

            // The dialog result may be empty, so the first attribute definition is forced in. This
            // throws if the type defines no attributes.
            if ((selectedCols == null) || (selectedCols.length < 1)) {
                // Must include at least one selected column
                String name = ((Vue2DEntityDefinitionAttribute)atts.elementAt(0)).getName();
                selectedCols = new String[1];
                selectedCols[0] = name;
            }

            // Suffixes stay null for columns without a matching definition or without a suffix.
            String[] suffixes = new String[selectedCols.length];
            for (int i = 0; i < selectedCols.length; i++) {
                for (int j = 0; j < atts.size(); j++) {
                    att = (Vue2DEntityDefinitionAttribute)atts.elementAt(j);
                    if (att.getName().equals(selectedCols[i])) {
                        if (att.hasSuffix()) {
                            suffixes[i] = att.getSuffix();
                        }
                        break;
                    }
                }
            }

            // Set column widths and make them in their previous state
            HashMap colWidthMap = this.loadColumnWidths(activeTable, activeModel);
            activeModel.setColumnLists(orderedAllCols, selectedCols, suffixes);
            activeTable.setModel(activeModel);

            int colCount = selectedCols.length;
            Integer width = null;
            Object key = null;
            for (int i = 0; i < colCount; i++) {
                key = selectedCols[i];
                width = (Integer)colWidthMap.get(key);
                int prefWidth = width != null ?
                    width.intValue()
                    :
                    DEFAULT_COLUMN_WIDTH;
                activeTable.setPreferredColumnWidth(i, prefWidth);
            }

            activeTable.invalidate();
            activeTable.validate();
            activeTable.updateLayout();

            for (int i = 0; i < rows.length; i++) {
                activeTable.select(rows[i]);
            }

            if (activeTable == entityTable) {
                runUpdate();
            }
            // This runnable is invoked once the pending events in the
            // event queue have been processed.
            GUIFactory.createUtilities().invokeLater(new NavigationRefreshTask(this));
        }
    }

    /**
     * Load column widths for a given table.
     *
     * @param table Table component.
     * @param tabModel Table model.
     * @return Map of columns to column widths.
     */
    protected HashMap loadColumnWidths(CTable table, EntityTableModel tabModel){

        HashMap colWidthMap = new HashMap();

        if (tabModel == null || tabModel.getColumnNames() == null){
            return colWidthMap;
        }
    
        String keySetting = getColumnSettingKey(tabModel);
        
        String colSet  = getPerformer().getProfile().getString("ECAD", keySetting, "");        
        ArrayList colArray = new ArrayList();
        ArrayList widArray = new ArrayList();        

        parseColumnSettings(colSet, colArray, widArray);

        String[] columns = (String[])colArray.toArray(new String[colArray.size()]);
        Integer[] widths = (Integer[])widArray.toArray(new Integer[widArray.size()]);
        
        for (int i = 0; i < columns.length; i++) {
            colWidthMap.put(columns[i], widths[i]);
        }
        
        return colWidthMap;
    }
    
    private void parseColumnSettings(String colSet, ArrayList colArray, ArrayList widArray){
        
        // Parse and set the column widths
        //
        String[] allColSet = splitTokens(colSet, SEPARATOR);
        
        // Settings are stored as alternating name;width pairs. For example "Name;80;Value;60"
        // gives columns [Name, Value] and widths [80, 60]. A width that is not a number falls back
        // to DEFAULT_COLUMN_WIDTH, and the column keeps its place.
        for (int i = 0; i < allColSet.length; i++) {
            String columnName = allColSet[i];
            colArray.add(columnName);

            try {
                // The index is advanced inside the try so that the width token is consumed
                // together with its name. A trailing name with no width makes allColSet[i] throw
                // ArrayIndexOutOfBoundsException, which the NumberFormatException handler does not
                // catch.
                i++;
                String columnWidth = allColSet[i];
                int width = Integer.parseInt(columnWidth);
                widArray.add(new Integer(width));
            } catch (NumberFormatException e) {
                widArray.add(new Integer(DEFAULT_COLUMN_WIDTH));               
            }
        }            
    }    

    /**
     * Returns the names of all of the columns in a given table.
     * @param table table from which column names should be derived
     * @return string array of column names
     */
    private String[] getColumnNames(CTable table) {
        int count = table.getColumnCount();
        String[] names = new String[count];
        for (int ii=0;ii<count;ii++) {
            names[ii] = table.getColumnName(ii);
        }
        return names;
    }

    /**
     * Returns the aliases of all of the columns in a given table.
     * @param table table from which column aliases should be derived
     * @return string array of column aliases
     */
    private String[] getColumnAliases(CTable table, EntityTableModel tabModel) {
        String[] aliases = tabModel.getAliases();
        String[] allCols = tabModel.getColumnNames();
        String[] tableCols = getColumnNames(table);

        // Sized by the alias count but filled by table column position. A table column without a
        // matching model name leaves null.
        String[] result = new String[aliases.length];
        for (int i = 0; i < tableCols.length; i++) {
            for (int j = 0; j < allCols.length; j++) {
                if (tableCols[i].equals(allCols[j])) {
                    result[i] = aliases[j];
                    break;
                }
            }
        }

        return result;

    }

    /**
     * Returns arrays of column suffixes for a given table.
     * @param table table from which column suffixes should be derived
     * @return string array of column suffixes
     */
    private String[] getColumnSuffixes(CTable table, EntityTableModel tabModel) {
        String[] colNames = tabModel.getAttributeNames();

        Vector atts = null;
        if (table == entityTable) {
            atts = getAttributeDefinitions(getEntityType());
        } else {
            atts = getAttributeDefinitions("Pin");
        }

        String[] suffixes = new String[colNames.length];
        Vue2DEntityDefinitionAttribute att = null;
        for (int i = 0; i < colNames.length; i++) {
            for (int j = 0; j < atts.size(); j++) {
                att = (Vue2DEntityDefinitionAttribute)atts.elementAt(j);
                if (att.getName().equals(colNames[i])) {
                    if (att.hasSuffix()) {
                        suffixes[i] = att.getSuffix();
                    }
                    break;
                }
            }
        }
        return suffixes;
    }

    /**
     * Saves the column settings (column width and hidden columns) associated
     * with a given table.
     * @param table table for which column settings should be saved
     */
    private void saveColumnSettings(CTable table, EntityTableModel tabModel) {

        Profile prof = getPerformer().getProfile();

        if (tabModel == null || tabModel.getColumnNames() == null){
            return;
        }

        // Nothing is written unless the EDASAVECOLSETTINGS profile flag is set. This is the same
        // flag that restoreComponentColumn reads.
        boolean isSave =  prof.getBoolean("ECAD", "EDASAVECOLSETTINGS", false);
        if(!isSave){
            return;
        }
        
        String columnWidths;
        String keySetting = getColumnSettingKey(tabModel);

        // Save setting for all columns for later display
        //
        String[] allCols = tabModel.getColumnNames();
        if (allCols != null) {
            columnWidths = "";
            for (int i = 0; i < allCols.length; i++) {
                int columnWidth = table.getColumnWidth(i);
                // Writes name;width; for every model column, which leaves a trailing separator.
                // splitTokens drops the empty last token, so parsing still sees whole pairs. Width
                // is read by position i in the table, not by name.
                columnWidths+=allCols[i]+SEPARATOR+columnWidth+SEPARATOR;
            }
            prof.addString("ECAD", keySetting, columnWidths);
        }

        // Save setting for all hidden columns for later display
        //
        String hiddenKeySetting = getHiddenColumnSettingKey(tabModel);
        String prevHiddenCols = prof.getString("ECAD", hiddenKeySetting, "");
        String[] prevHiddenArry = splitTokens(prevHiddenCols, SEPARATOR);
        String[] hiddenCols = tabModel.getHiddenNames();
        // The previous hidden list minus every current column name keeps only hidden entries for
        // columns this model does not have. The model's own hidden names are then merged back in,
        // so names from other files are not lost. subtractNames returns null when either side is
        // empty, and mergeNames then takes the current hidden list as is.
        prevHiddenArry = subtractNames(prevHiddenArry, allCols);    // subtract out current columns
        hiddenCols = mergeNames(prevHiddenArry, hiddenCols);        // add in current hidden columns
        prevHiddenCols = joinTokens(hiddenCols, SEPARATOR);
        prof.addString("ECAD", hiddenKeySetting, prevHiddenCols);


    }

    /**
     * Bit 0x100000 of the file hints picks the PCB key over the schematic key. The top model and
     * the pin model of each entity type get separate keys.
     */
    private String getColumnSettingKey(EntityTableModel tabModel){

        String key = "";
        int hints = getPerformer().getFileInfo().getHints();

        if (tabModel == entityModel) {
            if (getEntityType().equals("Net")) {
                key =
                    ((hints & 0x100000) != 0) ?
                        "EDAPCBCOLNET"
                        :
                        "EDASCHCOLNET";
            } else {
                key =
                    ((hints & 0x100000) != 0) ?
                        "EDAPCBCOLCOMPINST"
                        :
                        "EDASCHCOLCOMPINST";
            }
        } else {
            if (getEntityType().equals("Net")) {
                key =
                    ((hints & 0x100000) != 0) ?
                        "EDAPCBCOLNETPIN"
                        :
                        "EDASCHCOLNETPIN";
            } else {
                key =
                    ((hints & 0x100000) != 0) ?
                        "EDAPCBCOLCOMPPIN"
                        :
                        "EDASCHCOLCOMPPIN";
            }
        }

        return key;
    }
    
    private String getHiddenColumnSettingKey(EntityTableModel tabModel){
        String key = "";
        int hints = getPerformer().getFileInfo().getHints();
        boolean isPCB = ((hints & 0x100000) != 0);

        if (tabModel == entityModel) {
            if (getEntityType().equals("Net")) {               
                key =
                    isPCB?
                        "EDAPCBCOLNETHIDDEN"
                        :
                        "EDASCHCOLNETHIDDEN";
            } else {
                key =
                    isPCB?                       
                        "EDAPCBCOLCOMPINSTHIDDEN"
                        :
                        "EDASCHCOLCOMPINSTHIDDEN";
            }
        } else {
            if (getEntityType().equals("Net")) {
                key =
                    isPCB ?
                        "EDAPCBCOLNETPINHIDDEN"
                        :
                        "EDASCHCOLNETPINHIDDEN";
            } else {
                key =
                    isPCB ?
                        "EDAPCBCOLCOMPPINHIDDEN"
                        :
                        "EDASCHCOLCOMPPINHIDDEN";
            }
        }  

        return key;        
    }    

    private String getColumnOrderSettingKey(EntityTableModel tabModel){
        String key = "";
        int hints = getPerformer().getFileInfo().getHints();
        boolean isPCB = ((hints & 0x100000) != 0);

        if (tabModel == entityModel) {
            if (getEntityType().equals("Net")) {
                key =
                    isPCB ?
                        "EDAPCBCOLNETORDERS"
                        :
                        "EDASCHCOLNETORDERS";
            } else {
                key =
                    isPCB ?
                        "EDAPCBCOLCOMPINSTORDERS"
                        :
                        "EDASCHCOLCOMPINSTORDERS";
            }
        } else {
            if (getEntityType().equals("Net")) {
                key =
                    isPCB ?
                        "EDAPCBCOLNETPINORDERS"
                        :
                        "EDASCHCOLNETPINORDERS";
            } else {
                key =
                    isPCB ?
                        "EDAPCBCOLCOMPPINORDERS"
                        :
                        "EDASCHCOLCOMPPINORDERS";
            }
        }

        return key;
        
    }
    
    /**
     * StringTokenizer treats runs of separators as one and drops empty tokens. Null or blank input
     * gives an empty array, never null.
     */
    private String[] splitTokens(String strValue, String tokenSeparator){
        
        if (strValue == null){
            return new String[0];
        }
        
        StringTokenizer st = new StringTokenizer(strValue, tokenSeparator);
        int numTokens = st.countTokens();
        if (numTokens > 0) {
            String[] actualTokens = new String[numTokens];

            for (int i = 0; i < numTokens; i++) {
                actualTokens[i] = st.nextToken();
            }

            return actualTokens;
        } else {
            return new String[0];
        }          
    }
    
    /**
     * Null or empty input gives "". There is no trailing separator, unlike the width string saved
     * in saveColumnSettings.
     */
    private String joinTokens(String[] tokens, String tokenSeparator){
        
        String returnValue = "";
        
        if (tokens == null || tokens.length <= 0) {
            return returnValue;
        }
        
        StringBuffer buff = new StringBuffer();
        int length = tokens.length - 1;
        
        int i = 0;
        for (i = 0; i < length; i++) {
            String str = tokens[i];
            buff.append(str);
            buff.append(tokenSeparator);
        }
        
        // This test is always true here, since the empty case returned above. After the loop, i
        // points at the last token.
        if (tokens.length >= 1){
            buff.append(tokens[i]);
        }
        
        returnValue = buff.toString();
        
        return returnValue;        
    }

    /**
     * Returns null, not an empty array, when either input is empty. Even with no names to exclude,
     * the result is null instead of srcNames.
     */
    private String[] subtractNames(String[] srcNames, String[] exclNames){

        if (srcNames == null || srcNames.length == 0 || exclNames == null || exclNames.length == 0){
            return null;
        }

        ArrayList resultNames = new ArrayList(srcNames.length);

        for (int i = 0; i < srcNames.length; i++) {
            if (!containsName(exclNames, srcNames[i])){
                resultNames.add(srcNames[i]);
            }
        }

        String[] results = {};
        results = (String[])resultNames.toArray(new String[resultNames.size()]);
        
        return results;
        
    }

    /**
     * Keeps set1 in order, then adds the set2 names not already in set1. Either side may be
     * returned as is when the other is empty.
     */
    private String[] mergeNames(String[] set1, String[] set2){

        if (set1 == null || set1.length == 0){
            return set2;
        }

        if (set2 == null || set2.length == 0){
            return set1;
        }

        ArrayList resultNames = new ArrayList(set1.length + set2.length);

        for (int i = 0; i < set1.length; i++) {
            resultNames.add(set1[i]);
        }

        for (int i = 0; i < set2.length; i++) {
            if (!containsName(set1, set2[i])){
                resultNames.add(set2[i]);
            }
        }

        String[] results = {};
        results = (String[])resultNames.toArray(new String[resultNames.size()]);

        return results;
    }


    private boolean containsName(String[] sets, String name){
        boolean found = false;
        found = (indexOfName(sets, name) >= 0);
        return found;
    }

    /**
     * Exact, case-sensitive match. A null entry in sets would throw.
     */
    private int indexOfName(String[] sets, String name){
        int index = -1;
        for (int i = 0; i < sets.length; i++) {
            if (sets[i].equals(name)) {
                index = i;
                break;
            }
        }

        return index;
    }


    public boolean restoreComponentColumn(CTable table, EntityTableModel model) {

        boolean restored = false;

        // Returns false, meaning nothing was restored, whenever saving column settings is switched
        // off in the profile. The caller then sets the model itself.
        if (model == null || model.getColumnNames() == null){
            return false;
        }

        Profile prof = getPerformer().getProfile();
        if(!prof.getBoolean("ECAD", "EDASAVECOLSETTINGS", false)){
            return false;
        }

        // Load saved column settings
        //

        String[] allCols = model.getAttributeNames();
        String[] allAliases = model.getAliases();
        String columnSettingKey = getColumnSettingKey(model);
        
        String colSet  = prof.getString("ECAD", columnSettingKey, "");
        ArrayList colArray = new ArrayList();
        ArrayList widArray = new ArrayList();

        parseColumnSettings(colSet, colArray, widArray);

        String[] columns = (String[]) colArray.toArray(new String[colArray.size()]);
        Integer[] widths = (Integer[])widArray.toArray(new Integer[widArray.size()]);

        String hiddenColsKey = getHiddenColumnSettingKey(model);
        String hiddenCols = prof.getString("ECAD", hiddenColsKey, "");
        String[] hiddenColParsed = splitTokens(hiddenCols, SEPARATOR);

        ArrayList sortedCols = new ArrayList(allCols.length);
        ArrayList sortedAliases = new ArrayList(allCols.length);
        ArrayList sortedColWidths = new ArrayList(allCols.length);

        // Saved columns keep their saved order and widths, but only if the model still has an
        // attribute of that name. Stale names are dropped, so sortedColWidths stays aligned with
        // sortedCols.
        for (int i = 0; i < columns.length; i++) {

            int index = indexOfName(allCols, columns[i]);
            if (index >= 0) {
                sortedCols.add(columns[i]);
                sortedColWidths.add(widths[i]);
                sortedAliases.add(allAliases[index]);
            }
        }

        // Add any newly added columns from the bottom
        //

        for (int i=0;i<allCols.length;i++) {
            
            boolean inSortedColumns = containsName(columns, allCols[i]);            
            boolean inHiddenColumns = containsName(hiddenColParsed, allCols[i]);
            
            if (!inSortedColumns && !inHiddenColumns) {
                sortedCols.add(allCols[i]);
                sortedColWidths.add(new Integer(DEFAULT_COLUMN_WIDTH));
                sortedAliases.add(allAliases[i]);
            }
        }

        // With nothing to show, false is returned, and refreshTables then falls back to the full
        // model with default widths.
        if (sortedCols.size() == 0){
            return false;
        }
        
        String[] colNames = (String[])sortedCols.toArray(new String[sortedCols.size()]);
        String[] aliases = (String[])sortedAliases.toArray(new String[sortedAliases.size()]);

        // The third argument here is aliases, while showColumnDialog passes suffixes in the same
        // position.
        model.setColumnLists(allCols, colNames, aliases);
        table.setModel(model);

        for (int i = 0; i < sortedColWidths.size(); i++) {
            Integer width = (Integer)sortedColWidths.get(i);
            table.setPreferredColumnWidth(i, width.intValue());
        }

        restored = true;
        
        return restored;
    }

    private void parseColumnWidths(String colSet, ArrayList colArray, ArrayList widArray){
        
        // Parse and set the column widths
        String[] allColSet = splitTokens(colSet, SEPARATOR);
        
        // Same name;width pair format and fallback as parseColumnSettings.
        for (int i = 0; i < allColSet.length; i++) {
            String columnName = allColSet[i];

            colArray.add(columnName);

            try {

                i++;
                String columnWidth = allColSet[i];
                int width = Integer.parseInt(columnWidth);

                widArray.add(new Integer(width));

            } catch (NumberFormatException e) {
                widArray.add(new Integer(DEFAULT_COLUMN_WIDTH));
            }
        }        
    }
    
    public void actionPerformed(ActionEvent actionEvent) {

        if (actionEvent.getSource() == customizeMenuItem) {
            this.showColumnDialog();
            return;
        }

        // Do not react to selection changes which occur during tables update
        if (updatingTables || handlingModelEvent) {
            return;
        }
        CTable table = (CTable)actionEvent.getSource();
        int[] selectedRows = table.getSelectedRows();
        // A click in the top table clears the pin selection and rebuilds the pins. A pin selection
        // greys the top selection to show that it is secondary.
        if (table == entityTable) {
            entityTable.setSelectionBackground(selectionColor);
            pinTable.clearSelection();
            runUpdate();
        } else {
            if (selectedRows!=null && selectedRows.length>0) {
                entityTable.setSelectionBackground(Color.gray.brighter());
            } else if (selectedRows == null || selectedRows.length == 0) {            
                entityTable.setSelectionBackground(selectionColor);
            }
        }
        if (selectedRows != null) {
            Vue2DEntity entToSelect = null;
            Vector entsToSelect = new Vector();
            for (int i = 0; i < selectedRows.length; i++) {
                if (table == entityTable) {
                    if (entityModel != null) {
                        entToSelect = entityModel.getEntity(selectedRows[i]);
                    }
                } else {
                    if (pinModel != null) {
                        entToSelect = pinModel.getEntity(selectedRows[i]);
                    }
                }
                if (entToSelect != null) {
                    entsToSelect.addElement(entToSelect);
                }
            }
            Vue2DSelector sel = getPerformer().getController().get2DController().getSelector();
            boolean needsUpdate = false;
            Vue2DEntity[] ents = null;
            Vue2DEntity[] existingEntities = sel.get();
            if(entsToSelect.size() > 0){
                ents = new Vue2DEntity[entsToSelect.size()];
                entsToSelect.copyInto(ents);
                // Compared by identity and position, as in selectionDiffers. The selector is reset
                // only on a real change.
                if (existingEntities == null || existingEntities.length != ents.length) {
                    needsUpdate = true;
                } else {
                    for (int i=0;i<existingEntities.length;i++){
                        if (existingEntities[i] != ents[i]) {
                            needsUpdate = true;
                            break;
                        }
                    }
                }
            } else {
            // If the pin table has been unselected, then get the owning entity of one of the pins in
            // existingEntities.  This owner will be used to select the owning entity instead
                needsUpdate = true;
                // Deselecting all pins falls back to selecting the owner of the first previously
                // selected pin. If none is found, ents stays null and the selection is cleared.
                if (table == pinTable) {
                    for (int i=0;existingEntities != null && i<existingEntities.length;i++) {
                        Vue2DEntity tempEnt = existingEntities[i];
                        if (tempEnt.getType().equals("Pin")) {
                            if (getEntityType().equals("Net")) {
                                tempEnt = findNetForPin(existingEntities[i]);
                            } else {
                                tempEnt = getOwningEntity(existingEntities[i]);
                            }
                            if (tempEnt!=null) {
                                ents=new Vue2DEntity[] {tempEnt};
                                break;
                            }
                        }
                    }
                }
            }

            if  (needsUpdate) {
                // Only update selection set and highlighting if the current tab is
                // set on navigation panel
                if(((CTabbedPane)toolBar).getSelectedComponent() == navigationPanel){
                    sel.set(ents, getEntityType());
                    getPerformer().getController().get2DController().getHighlight().set(ents);
                }
            }

            if (entsToSelect.size() > 0) {
                if (hasInvisibleEntities(entsToSelect)) {
                    showWarningMessage(loadResourceString("ERROR_ENTITYINVISIBLE"));
                }
            }
        }
    }

    private boolean hasInvisibleEntities(Vector v){
        Vue2DController controller = getPerformer().getController().get2DController();
        for (int i=0;i<v.size();i++){
            Vue2DEntity ent = (Vue2DEntity)v.elementAt(i);
            PAN_CtlRange extents = ent.getExtents();
            if (extents != null) {
                // A single entity with valid extents, min not past max, means something is
                // visible, so no warning is given.
                if (extents.min.x<=extents.max.x) {
                    return false;
                }
            }
        }
        for (int i=0;i<v.size();i++){
            Vue2DEntity ent = (Vue2DEntity)v.elementAt(i);
            // Reached only when every entity lacks valid extents. Warns if any is of a
            // non-abstract type. Assumes every type has a definition.
            if (!controller.getEntityDefinition(ent.getType()).isAbstract()) {
                return true;
            }
        }
        return false;
    }

    private boolean selectEntities(CTable table, EntityTableModel model, Vue2DEntity[] entsToSelect, String entityType) {
        entsToSelect = filterEntitiesByType(entsToSelect, entityType);
        if (selectionDiffers(entsToSelect, table.getSelectedRows(), model)) {
            selectRows(table, model, entsToSelect, entityType);
            return true;
        }
        return false;
    }

    private void selectRows(CTable table, EntityTableModel model, Vue2DEntity[] entsToSelect, String entityType) {
        try {
            // Do not react to selection changes which now occur during tables update.
            updatingTables = true;

            // Rows are cleared, then entities not in the model are skipped silently. The flag
            // stops the resulting events from reaching actionPerformed.
            table.clearSelection();
            int rowToSelect = -1;
            int size = entsToSelect == null ? 0 : entsToSelect.length;
            for (int i = 0; i < size; i++) {
                if (entsToSelect[i] != null) {
                    rowToSelect = model.indexOfEntity(entsToSelect[i]);
                    if (rowToSelect != -1) {
                        table.select(rowToSelect);
                    }
                }
            }
        } catch (Exception e) {
            Messages.debugMsg("Exception while updating selection.", e);
        } finally {
            updatingTables = false;
        }
    }

    /**
     * Filters the given set of entities for pin and entity types.  The operation is as follows:
     * <pre>
     * <p>(1) If <code> entityType </code> is not a pin type and a pin is among the entities,
     * then the owning net or component of the first such pin is returned.</p>
     * <p>(2) Otherwise, if there is at least one entity of type <code> entityType </code>,
     * then only the entities of the type <code> entityType </code> are returned.  </p>
     * <p>(3) If there is no match of either, then null is returned. </p>
     * </pre>
     *
     * @param ents entities to filter
     * @param entityType type entities must match in order to be returned
     * @return vue 2d entities to select based on the supplied entity type
     */
    private Vue2DEntity[] filterEntitiesByType(Vue2DEntity[] ents, String entityType) {
        // Rule order: a pin anywhere in the list wins over matching entities, and only the first
        // pin is used. Counting stops at that pin, so entityCount may be partial, but it is then
        // unused. Returns null when nothing matches, which selectRows treats as an empty
        // selection.
        Vue2DEntity[] entsToSelect = null;
        int pinIndex = -1;
        int entityCount = 0;

        for (int i = 0; ents != null && i < ents.length; i++) {
            if (ents[i].getType().equals(entityType)) {
                entityCount++;
            }
            // When entityType is "Pin" this test never fires, so pins are simply kept as matching
            // entities.
            if (!entityType.equals("Pin") && ents[i].getType().equals("Pin")) {
                pinIndex = i;
                break;
            }
        }
        if (pinIndex != -1) {
            // The owner is chosen by this panel's own entity type, not by the entityType argument.
            // A net owner comes from a full entity scan, a component owner from walking parents.
            if (getEntityType().equals("Net")) {
                // findNetForPin may return null, which yields a one-element array holding null.
                // selectRows skips null entries, and selectionDiffers counts the null as one
                // entity.
                entsToSelect = new Vue2DEntity[] { findNetForPin(ents[pinIndex]) };
            } else {
                entsToSelect = new Vue2DEntity[] { getOwningEntity(ents[pinIndex]) };
            }
        } else if (entityCount > 0) {
            entsToSelect = new Vue2DEntity[entityCount];

            int currentEntity = 0;
            for (int i = 0; ents != null && i < ents.length; i++) {
                if (ents[i].getType().equals(entityType)) {
                    entsToSelect[currentEntity++] = ents[i];
                }
            }
        }
        return entsToSelect;
    }

    private boolean selectionDiffers(Vue2DEntity[] entsToSelect, int[] existingSelection, EntityTableModel model) {
        // Comparison is positional. The i-th selected row must hold the i-th entity, so the same
        // set in a different order counts as different and forces a reselect.
        int size1 = entsToSelect == null ? 0 : entsToSelect.length;
        int size2 = existingSelection == null ? 0 : existingSelection.length;
        if (size1 != size2) {
            return true;
        }
        // Both sizes are equal here, so zero on both sides, including null against an empty
        // selection, means no change.
        if (size1 != 0) {
            for (int i = 0; i < size2; i++) {
                if (model.getEntity(existingSelection[i]) != entsToSelect[i]) {
                    return true;
                }
            }
        }
        return false;
    }

    private Vue2DEntity getOwningEntity(Vue2DEntity ent) {
        Vue2DEntity currentEnt = ent;
        // Walks up to the first Component Instance or Net ancestor. If there is none, the topmost
        // ancestor is returned, or the entity itself when it has no parent.
        while (currentEnt.getParent() != null) {
            currentEnt = currentEnt.getParent();
            if (currentEnt.getType().equals("Component Instance") || currentEnt.getType().equals("Net")) {
                break;
            }
        }
        return currentEnt;
    }

    private Vue2DEntity findNetForPin(Vue2DEntity entity) {
        Vector nets = new Vector();
        NetEntityCollector collector = new NetEntityCollector(this, entity, nets);
        getPerformer().getController().get2DController().enumEntities(collector);
        // Only the first collected net is used. Returns null when no net is found.
        if (nets.size() > 0) {
            return (Vue2DEntity)nets.elementAt(0);
        }
        return null;
    }

    protected void setEnabledByCurrentState(){

        boolean bEnable = true;
        
        if(isInClbModeAndViewLocked()){
            bEnable = false;
        }
        
        if (entityTable != null) {
            entityTable.setEnabled(bEnable);
        }
        if (pinTable != null) {
            pinTable.setEnabled(bEnable);
        }

    }

    // Accessors used by the helper classes of this package

    static Vue2DEntity[] filterEntitiesByType(EcadActionBasicNavigationPanel panel, Vue2DEntity[] ents, String entityType) {
        return panel.filterEntitiesByType(ents, entityType);
    }

    static void selectRows(EcadActionBasicNavigationPanel panel, CTable table, EntityTableModel model, Vue2DEntity[] entsToSelect, String entityType) {
        panel.selectRows(table, model, entsToSelect, entityType);
    }

    static void saveColumnSettings(EcadActionBasicNavigationPanel panel, CTable table, EntityTableModel tabModel) {
        panel.saveColumnSettings(table, tabModel);
    }

    static CPopupMenu getPopupMenu(EcadActionBasicNavigationPanel panel) {
        return panel.popupMenu2;
    }
}
