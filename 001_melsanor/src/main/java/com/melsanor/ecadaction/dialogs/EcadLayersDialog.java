package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.LayerSet;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.dialogs.ColorChooser;
import com.melsanor.dialogs.ColorDialog;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.ecadaction.EcadActionViewLayers;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBoxMenuItem;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSplitPane;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.mrkaction.ColorSwatchIcon;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.WindowConstants;

/**
 *
 * A modeless dialog that allows the user to select which layers in an ECAD
 * image are visible or hidden.
 *
 */
public class EcadLayersDialog extends VueBasicDialog
        implements VueModelListener, CChangeListener
{

    ////////////////////////////////////////////////////////////////////////////
    // Static Fields
    ////////////////////////////////////////////////////////////////////////////

    private static final String rowDefsKey = "PLMATRIX_ROWDEFS";
    private static final String columnDefsKey = "PLMATRIX_COLUMNDEFS";
    private static final String plMatrixRowKey = "PLMATRIXROW";
    private static final String plMatrixColumnKey = "PLMATRIXCOLUMN";

    private static final String[] buttonLabels =
            new String[]{"APPLY", "CLOSE", "HELP"};

    public static final String visibilityKey = "VISIBILITY";
    public static final String printableKey = "PRINTABLE";
    public static final String colourKey = "COLOUR";
    public static final String userDefinedName = "User Defined";

    private static final String moveUpAction = "MOVE_UP";
    private static final String moveDownAction = "MOVE_DOWN";
    private static final String bringToFrontAction = "BRING_TO_FRONT";
    private static final String selectAllAction = "SELECT_ALL";
    private static final String selectNoneAction = "SELECT_NONE";
    private static final String visibilityOnAction = "VISIBILITY_ON";
    private static final String visibilityOffAction = "VISIBILITY_OFF";
    private static final String modifyColorAction = "MODIFY_COLOR";
    private static final int firstColumnWidth = 120;

    private static Dimension lastDialogSize = null;


    ////////////////////////////////////////////////////////////////////////////
    // Member Fields
    ////////////////////////////////////////////////////////////////////////////

    private CTabbedPane tabbedPane;
    // The logical layers section/panel.
    private CPanel logicalPanel;
    // Status label shown below the split pane.
    private CLabel statusLabel;
    // Table and model for the layer table.
    private CTable layersTable;
    private LayerTableModel layersTableModel;
    // The physical layers section/panel.
    private CPanel physicalPanel;
    private CTable physicalTable;
    private PhysicalLayerTableModel physicalTableModel;
    private Object[] columnTitles;
    private String[] rowNames;
    private String[] columnNames;
    // Combo box listing the layer sets, including the user defined one.
    private CComboBox layerSetCombo;
    // Buttons. Some of these can be toggle buttons.
    private CButton addButton;
    private CButton deleteButton;
    // Vertical toolbar buttons acting on the layers table.
    private CPanel togglePanel;
    private CButton bringToFrontButton;
    private CButton moveUpButton;
    private CButton moveDownButton;
    private CButton visibilityButton;
    private CButton colorButton;
    private CPopupMenu popupMenu = null;
    private CTable activeTable = null;
    private CSplitPane splitPane = null;

    private double dividerRatio = .5;

    private EcadActionViewLayers ecadLayers;
    // The user selected layer set name.
    private String selectedLayerSet = null;
    private Vector layerSetNames = new Vector();
    private Vector customLayerSetNames = new Vector();
    // Entity describing layers that can be drawn.
    private Vue2DEntity[] entities = null;
    // Table of cached layer states for each layer set;
    // used to preserve current states at all times.
    private Hashtable layerStatesBySet = null;
    // True when layer sets have been loaded successfully.
    private boolean layerSetsLoaded = false;
    // True when graphical user interface is built; specifically
    // Used to delay applying locked state.
    private boolean built = false;
    // True while the dialog is locked (controls disabled).
    private boolean locked = false;
    // Flip value and extents to apply using layer set. The value
    // is -1 if nothing is to be applied.
    private int flip = -1;
    private PAN_CtlRange extents = null;
    // Resource names of the icons loaded for this dialog; released when
    // the dialog is closed.
    private Vector loadedIcons = new Vector();
    // Allow reordering of the layer table.
    private boolean reorderAllowed = true;

    private boolean selectionPending = false;


    ////////////////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new ECAD layers dialog object.
     *
     * @param frame        the parent frame.
     * @param ecadLayers   the vue ECAD action.
     */
    public EcadLayersDialog(VueFrame frame, EcadActionViewLayers ecadLayers) {
        super(frame, "LAYERS", null, buttonLabels, false);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        getFrame().getVueBroadcaster().addModelListener(this);
        setModal(false);
        setResizable(true);
        setEcadLayers(ecadLayers);
        setLocation(frame.getActiveBean().getClientArea().getLocationOnScreen());
        addComponentListener(new LayerDialogSizeGuard(this));
    }


    ////////////////////////////////////////////////////////////////////////////
    // Member Methods
    ////////////////////////////////////////////////////////////////////////////

    protected void buildDialog() {
        super.buildDialog();
        loadLayerEntities();
        loadPhysicalMatrix();
        // Toolbar is built once.
        togglePanel = buildToolbar();
        statusLabel = GUIFactory.createLabel("   ");
        // Panel arrangement is hard-coded.
        // Note that the physical section is only present when the model
        // defines a physical layer matrix.
        logicalPanel = buildLogicalPanel();
        boolean logicalVisible = getBean().getProfile().getBoolean("ECAD", "LogicalLayers", false);
        logicalPanel.setVisible(logicalVisible);
        statusLabel.setVisible(false);
        CPanel logicalSection =
                buildCollapsibleSection(logicalPanel, getBundleString("LOGICAL_LAYERS"));
        CPanel panel = null;

        // The split pane exists only when a physical matrix was loaded; later code uses a null
        // splitPane to mean a logical section only.
        if (hasPhysicalLayers()) {
            physicalPanel = buildPhysicalPanel();
            boolean physicalVisible = getBean().getProfile().getBoolean("ECAD", "PhysicalLayers", true);
            physicalPanel.setVisible(physicalVisible);
            // The status label shows only when the physical section is open and the logical one is
            // closed.
            statusLabel.setVisible(physicalVisible && !logicalVisible);
            splitPane =
                    GUIFactory.createSplitPane(
                            1,
                            buildCollapsibleSection(physicalPanel, getBundleString("PHYSICAL_LAYERS")),
                            logicalSection);
            splitPane.setResizeWeight(0.5);
            splitPane.setDividerSize(6);
            splitPane.setDividerBorder(null);
            panel = GUIFactory.createPanel(new GridLayout());
            panel.add(splitPane);
        } else {
            panel = logicalSection;
        }

        updateTogglePanel();

        // Wrapper panel with the layer set panel above and the toolbar on the right.
        CPanel mainPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
        mainPanel.add(buildLayerSetPanel(), BorderLayout.NORTH);
        mainPanel.add(panel, BorderLayout.CENTER);
        mainPanel.add(togglePanel, BorderLayout.EAST);

        if (splitPane != null) {
            mainPanel.add(statusLabel, BorderLayout.SOUTH);
        }

        // Lay out the dialog.
        addCenterComponent(mainPanel);
        // The built flag is set before a locked state is applied, because setLocked only touches
        // controls once they exist.
        built = true;
        if (locked) {
            setLocked(locked);
        }
        // Reload everything from layer model if necessary.
        refreshLayerSets();
    }


    /**
     * Shows the dialog.
     */
    public void show() {
        super.show();
        if (lastDialogSize != null) {
            setSize(lastDialogSize);
        }

        // The resize weight sends all extra height to the only open section, or splits it evenly
        // when both are open.
        if (splitPane != null) {
            double weight = .5;
            if (logicalPanel.isVisible() && physicalPanel.isVisible()) {
                weight = .5;
            } else if (physicalPanel.isVisible()) {
                weight = 1.0;
            } else if (logicalPanel.isVisible()) {
                weight = 0.0;
            }
            splitPane.setResizeWeight(weight);
            splitPane.resetToPreferredSizes();
        }

        // pack runs only on the first showing; later showings reuse the size saved when the dialog
        // was last closed.
        if (lastDialogSize == null) {
            pack();
        }
    }

    public void setSize(Dimension size) {
        // The dialog is never smaller than 400 by 200, so a saved size below that is enlarged.
        if (size.width < 400 || size.height < 200) {
            size = new Dimension(
                    Math.max(400, size.width),
                    Math.max(200, size.height));
        }
        super.setSize(size);
    }

    private CPanel buildLogicalPanel() {
        layersTable = GUIFactory.createTable();
        layersTable.setAutoResizeMode(0);
        layersTable.setColumnReorderingAllowed(false);
        layersTable.addActionListener(this);
        layersTable.setNonEditableCellEnabled(false);
        layersTable.setDeselectionEnabled(false);
        layersTable.setTransferHandler(new LayerRowTransferHandler(this));
        layersTable.setDragEnabled(true);

        // Wrap table in a scroll pane.
        CScrollPane scrollPane = GUIFactory.createScrollPane();
        scrollPane.setOpaque(true);
        scrollPane.setMinimumSize(new Dimension(50, 100));
        scrollPane.setPreferredSize(new Dimension(200, 100));
        scrollPane.setViewportView(layersTable);

        // Final panel.
        CPanel mainPanel = GUIFactory.createPanel(new BorderLayout());
        mainPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 0, 0, 0)));
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        // Add popup menu.
        addTableMenu(layersTable);
        return mainPanel;
    }

    /**
     * Builds the panel containing the physical layer matrix table.
     */
    private CPanel buildPhysicalPanel() {
        physicalTable = GUIFactory.createTable();
        physicalTable.setAutoResizeMode(0);
        physicalTable.setColumnReorderingAllowed(false);
        physicalTable.setColumnReorderingAllowed(false);
        physicalTable.addActionListener(this);
        physicalTable.addTableHeaderMouseListener(new HeaderMouseListener(this));
        physicalTable.setNonEditableCellEnabled(false);
        physicalTable.setDeselectionEnabled(false);
        physicalTable.setSelectionMode(0);

        // Wrap table in a scroll pane.
        CScrollPane scrollPane = GUIFactory.createScrollPane();
        scrollPane.setOpaque(true);
        scrollPane.setMinimumSize(new Dimension(50, 100));
        scrollPane.setPreferredSize(new Dimension(200, 100));
        scrollPane.setViewportView(physicalTable);

        // Final panel.
        CPanel mainPanel = GUIFactory.createPanel(new BorderLayout());
        mainPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 5, 0)));
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        // Add popup menu.
        addTableMenu(physicalTable);
        return mainPanel;
    }

    /**
     * Builds the panel with the layer set combo box and the add/remove buttons.
     */
    private CPanel buildLayerSetPanel() {
        CLabel selectLabel = GUIFactory.createLabel(getBundleString("ECAD_LAYER_SET"));
        layerSetCombo = GUIFactory.createComboBox();
        layerSetCombo.setPreferredSize(new Dimension(80, 20));
        layerSetCombo.addActionListener(this);
        // Label in the west, combo in the center.
        CPanel comboPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
        comboPanel.add(selectLabel, BorderLayout.WEST);
        comboPanel.add(layerSetCombo, BorderLayout.CENTER);
        // Wrap add/delete buttons in another panel so they're the same size.
        CPanel addDelPanel = GUIFactory.createPanel(new GridLayout());
        addButton = createButton("ECAD_ADD");
        addButton.addActionListener(this);
        deleteButton = createButton("ECAD_DELETE");
        deleteButton.addActionListener(this);
        addDelPanel.add(addButton);
        addDelPanel.add(deleteButton);
        // Final panel.
        CPanel layerSetPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
        layerSetPanel.add(comboPanel, BorderLayout.CENTER);
        layerSetPanel.add(addDelPanel, BorderLayout.EAST);


        return layerSetPanel;
    }

    // Buttons
    private CPanel buildToolbar() {
        bringToFrontButton = createButton("");
        moveUpButton = createButton("");
        moveDownButton = createButton("");
        visibilityButton = createButton("");
        colorButton = createButton("");
        bringToFrontButton.setBorder(null);
        moveUpButton.setBorder(null);
        moveDownButton.setBorder(null);
        colorButton.setBorder(null);
        bringToFrontButton.setIcon(loadIcon("BRING_TO_FRONT_BUTTON"));
        moveUpButton.setIcon(loadIcon("UP_ARROW_BUTTON"));
        moveDownButton.setIcon(loadIcon("DOWN_ARROW_BUTTON"));
        visibilityButton.setIcon(loadIcon("ECAD_TITLE_VISIBLE"));
        colorButton.setIcon(loadIcon("ECAD_TITLE_COLOR"));
        bringToFrontButton.setToolTipText(getBundleString("BRING_TO_FRONT"));
        moveUpButton.setToolTipText(getBundleString("MOVE_UP"));
        moveDownButton.setToolTipText(getBundleString("MOVE_DOWN"));
        visibilityButton.setToolTipText(getBundleString("TOGGLE_VISIBILITY"));
        colorButton.setToolTipText(getBundleString("MODIFY_COLOR"));
        bringToFrontButton.setPreferredSize(new Dimension(25, 25));
        moveUpButton.setPreferredSize(new Dimension(25, 25));
        moveDownButton.setPreferredSize(new Dimension(25, 25));
        visibilityButton.setPreferredSize(new Dimension(25, 25));
        colorButton.setPreferredSize(new Dimension(25, 25));
        bringToFrontButton.addActionListener(this);
        moveUpButton.addActionListener(this);
        moveDownButton.addActionListener(this);
        visibilityButton.addActionListener(this);
        colorButton.addActionListener(this);
        // Toolbar panel.
        CPanel mainPanel = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
        mainPanel.add(bringToFrontButton);
        mainPanel.add(moveUpButton);
        mainPanel.add(moveDownButton);
        mainPanel.add(visibilityButton);
        mainPanel.add(colorButton);
        return mainPanel;
    }

    /**
     * Returns the vue ECAD action.
     *
     * @return the ECAD action.
     */
    private EcadActionViewLayers getEcadLayers() {
        return ecadLayers;
    }

    /**
     * Sets the vue ECAD action.
     *
     * @param ecadLayers   a vue ECAD action.
     */
    public void setEcadLayers(EcadActionViewLayers ecadLayers) {
        this.ecadLayers = ecadLayers;
    }


    public void setSelectedLayerSet(String selectedLayerSet) {
        this.selectedLayerSet = selectedLayerSet;
    }


    /**
     * Synchronizes the table-related data members associated with layer states.
     * This includes the layer set defs (names), entities (layer map), and
     * layer states (table of cached layer states by layer set).
     */
    private synchronized void refreshLayerSets() {
        // Nothing is loaded when the model has no layer entities, and layerSetsLoaded stays false
        // so a later model event can retry.
        if (entities != null) {
            layerStatesBySet = new Hashtable(5);

            // Load all layer sets and the custom layer sets,
            // then reload the combo and rebuild the tables.
            if (loadLayerSets() && loadUserDefinedStates()) {
                loadCustomLayerSets();
                layerSetsLoaded = true;
                refreshLayerSetCombo();
                refreshTables();
            }

            updateButtonStates();
        }
    }

    /**
     * Loads and sets the layer entities from the model.
     *
     * @return true upon success.
     */
    private boolean loadLayerEntities() {
        SingleTypeEntityCollector ec = new SingleTypeEntityCollector(this);
        ec.setType("LAYER");
        get2DController().enumEntities(ec);
        Vector layerEntities = ec.getEntities();

        if (layerEntities.size() > 0) {
            entities = new Vue2DEntity[layerEntities.size()];
            layerEntities.copyInto(entities);
        } else {
            entities = null;
        }
        return entities != null;
    }

    /**
     * Loads the physical layer matrix from the model.
     *
     * @return true upon success.
     */
    private boolean loadPhysicalMatrix() {
        SingleTypeEntityCollector ec = new SingleTypeEntityCollector(this);
        ec.setType("PHYSICALLAYERMATRIX");
        get2DController().enumEntities(ec);
        Vector entities = ec.getEntities();
        if (entities.size() > 0) {
            Vue2DEntity entity = (Vue2DEntity) entities.elementAt(0);
            rowNames = (String[]) entity.getAttribute(rowDefsKey);
            columnNames = (String[]) entity.getAttribute(columnDefsKey);
        } else {
            rowNames = null;
            columnNames = null;
        }

        // Use an empty column array when rows are defined without columns.
        if (rowNames != null && columnNames == null)
            columnNames = new String[0];
        return (rowNames != null);
    }

    /**
     * Refreshes the logical and physical tables.
     */
    private void refreshTables() {
        buildLogicalModel();
        buildPhysicalModel();
    }

    /**
     * Determines whether the dialog (entity-driven) includes the physical layers section.
     *
     * @return true if the physical layers section is to be shown.
     */
    private boolean hasPhysicalLayers() {
        return rowNames != null;
    }

    /**
     * Builds the physical matrix table (from built-in matrix definition).
     */
    private void buildPhysicalModel() {
        // Shortcut if no physical layers.
        if (!hasPhysicalLayers())
            return;

        // Row and column names from the matrix definition.
        String[] rows = rowNames;
        String[] columns = columnNames;

        // Add "<all>" column to the column array.
        String[] cols = new String[columns.length + 1];
        cols[0] = getBundleString("ALL");
        System.arraycopy(columns, 0, cols, 1, columns.length);

        // Set model, titles and column widths.
        physicalTableModel = new PhysicalLayerTableModel(this, rows, cols);
        physicalTable.setModel(physicalTableModel);
        columnTitles = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            CTriStateCheckBox columnTitle = GUIFactory.createTriStateCheckBox();
            columnTitle.setText(cols[i]);
            columnTitles[i] = columnTitle;
        }
        physicalTable.setColumnTitles(columnTitles);
        physicalTable.setPreferredColumnWidth(0, firstColumnWidth);

        // Refresh model.
        physicalTableModel.refresh();
    }

    /**
     * Builds the logical layers table.
     */
    private void buildLogicalModel() {
        String[] columns = getLayerAttributeNames();

        // Build table model, change table model and set fixed selection mode.
        layersTableModel = new LayerTableModel(this, columns, entities, getCurrentLayerStates());
        layersTable.setModel(layersTableModel);
        layersTable.setSelectionMode(2);
        layersTable.setAutoResizeMode(0);

        // (Re-)set column titles and column widths.
        // Use images for visibility and colour column(s).
        if (columns != null && columns.length > 0) {
            int[] dragColumns = new int[columns.length];
            Object[] columnIds = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                columnIds[i] = null;
                String columnName = columns[i];
                if (columnName.equals(visibilityKey)) {
                    columnIds[i] = loadIcon("ECAD_TITLE_VISIBLE");
                } else if (columnName.equals(colourKey)) {
                    columnIds[i] = loadIcon("ECAD_TITLE_COLOR");
                }

                // Icon columns are 25 wide; text columns are 70, the first 75 and the second 160.
                int width = 25;
                if (columnIds[i] == null) {
                    width = 70;
                    columnIds[i] = columnName;
                    if (i == 0)
                        width = 75;
                    else if (i == 1)
                        width = 160;
                }
                layersTable.setPreferredColumnWidth(i, width);
                // Boolean columns get -1 in the drag column list.
                dragColumns[i] = Boolean.class.equals(layersTableModel.getColumnClass(i)) ? -1 : i;
            }
            layersTable.setColumnTitles(columnIds);
            layersTable.setDragEnabledColumns(dragColumns);
        }
    }

    /**
     * Loads an icon from the given resource name.
     *
     * @param name     the icon resource name.
     * @return the loaded CIcon object.
     */
    private final CIcon loadIcon(String name) {
        StringBuffer line = Resources.loadDialogStringBuffer(name);
        // Skip button text.
        Resources.nextPart(line);
        // Pick icon path and load icon from path.
        String path = Resources.nextPart(line);
        CIcon icon = IconCache.loadIcon(path);
        // Remember which icons were loaded.
        if (icon != null)
            loadedIcons.addElement(path);
        return icon;
    }

    /**
     * Releases any loaded icons when closing the dialog.
     */
    private void releaseLoadedIcons() {
        for (Enumeration e = loadedIcons.elements(); e.hasMoreElements();) {
            IconCache.releaseIcon((String) e.nextElement());
        }
        loadedIcons.removeAllElements();
    }

    /**
     * Returns the column names (attribute names) for the entity description
     * in the entity.
     *
     * @return the column names.
     */
    private String[] getLayerAttributeNames() {
        // Add default column for icon.
        Vector attrVector = new Vector();
        int index = 0;

        // Fetch attribute names.
        Vue2DEntityDefinition ed =
                get2DController().getEntityDefinition("LAYER");
        if (ed != null) {
            for (Enumeration e = ed.getAttributes(); e.hasMoreElements();) {
                Vue2DEntityDefinitionAttribute attr =
                        (Vue2DEntityDefinitionAttribute) e.nextElement();
                String attrName = attr.getName();
                // Skip identifier, matrix and printable attributes.
                if (!"IDENTIFIER".equals(attrName) &&
                        !plMatrixRowKey.equals(attrName) &&
                        !plMatrixColumnKey.equals(attrName) &&
                        !printableKey.equals(attrName)) {
                    attrVector.addElement(attrName);
                    index++;
                }
            }
        }

        // Insert leading blank column (for icon).
        attrVector.insertElementAt("  ", 0);
        String[] columns = new String[attrVector.size()];
        attrVector.copyInto(columns);
        return columns;
    }

    /**
     * Returns the stored layer states of the layer set selected in the combo.
     *
     * @return the layer states of the selected layer set.
     */
    private LayerInfo[] getCurrentLayerStates() {
        String selectedLayerSet = (String)
                layerSetCombo.getCSelectedItem();
        return (LayerInfo[]) layerStatesBySet.get(selectedLayerSet);
    }

    /**
     * Places the layer states in the currently selected layer set.
     *
     * @param infos   the layer states to store.
     */
    private void putCurrentLayerStates(LayerInfo[] infos) {
        String selectedLayerSet = (String)
                layerSetCombo.getCSelectedItem();
        layerStatesBySet.put(selectedLayerSet, infos);
    }

    /**
     * Reloads all strings in the layer set combo box.
     */
    private void refreshLayerSetCombo() {
        // The listener is detached while the combo is refilled so clearing and adding items do not
        // apply a layer set.
        layerSetCombo.removeActionListener(this);
        layerSetCombo.removeAllItems();

        // Add the named layer sets.
        for (int i = 0; i < layerSetNames.size(); i++)
            layerSetCombo.addItem(layerSetNames.elementAt(i));

        // Add the user defined entry.
        layerSetCombo.addItem(userDefinedName);

        // Add the custom layer sets if there are any.
        for (int i = 0; i < customLayerSetNames.size(); i++)
            layerSetCombo.addItem(customLayerSetNames.elementAt(i));

        layerSetCombo.addActionListener(this);
        if (selectedLayerSet != null)
            layerSetCombo.setSelectedItem(selectedLayerSet);
    }

    /**
     * Loads the bean's current layer states as the user defined layer set.
     *
     * @return true upon success.
     */
    private boolean loadUserDefinedStates() {
        PAN_LAYER[] layers = getBean().getLayersState();
        LayerInfo[] userDefinedInfo = new LayerInfo[layers.length];
        for (int i = 0; i < userDefinedInfo.length; i++) {
            // Every layer reported by the bean must match a loaded layer entity by name; one
            // unknown name makes the whole load fail and leaves the layer sets unloaded.
            if (indexOfLayer(layers[i].getName()) < 0) {
                return false;
            }
            userDefinedInfo[i] =
                    new LayerInfo(
                            this,
                            layers[i].getID(),
                            layers[i].getName(),
                            layers[i].getState() != 0,
                            layers[i].isPrintable(),
                            winColorToColor((int) layers[i].getColor()),
                            indexOfLayer(layers[i].getName()));
        }

        layerStatesBySet.put(userDefinedName, userDefinedInfo);
        return true;
    }

    /**
     * Loads the named layer sets from the model (excludes custom layer sets).
     *
     * @return true upon success.
     */
    private boolean loadLayerSets() {
        boolean success = false;
        SingleTypeEntityCollector ec = new SingleTypeEntityCollector(this);
        ec.setType("LAYERSET");
        get2DController().enumEntities(ec);
        Vector entities = ec.getEntities();

        // A single built-in layer set that cannot be read aborts the load and returns false,
        // though names read before it stay in layerSetNames.
        if (entities != null) {
            for (int i = 0; i < entities.size(); i++) {
                Vue2DEntity entity = (Vue2DEntity) entities.elementAt(i);
                String name = entity.getName();
                LayerInfo[] layerInfos = readLayerStates(entity, true);
                if (layerInfos != null) {
                    layerSetNames.addElement(name);
                    layerStatesBySet.put(name, layerInfos);
                } else {
                    return false;
                }
            }
            success = true;
        }
        return success;
    }

    /**
     * Loads all custom layer sets from the model.
     */
    private void loadCustomLayerSets() {
        SingleTypeEntityCollector ec = new SingleTypeEntityCollector(this);
        LayerInfo[] layerInfos = null;
        String name = null;
        ec.setType("LAYERSET");
        get2DController().getCustomEntities().enumEntities(ec);
        Vector entities = ec.getEntities();

        // Some custom layer sets may have been removed meanwhile.
        // First, remove states for any previously loaded custom layer sets.
        for (int i = 0; i < customLayerSetNames.size(); i++)
            layerStatesBySet.remove(customLayerSetNames.elementAt(i));
        customLayerSetNames.removeAllElements();

        // Now load back all entity defs that are still present in the model.
        if (entities != null) {
            for (int i = 0; i < entities.size(); i++) {
                Vue2DEntity entity = (Vue2DEntity) entities.elementAt(i);
                name = entity.getName();
                layerInfos = readLayerStates(entity, false);
                // Unlike built-in sets, a custom set that cannot be read is skipped without
                // failing the load.
                if (layerInfos != null) {
                    customLayerSetNames.addElement(name);
                    layerStatesBySet.put(name, layerInfos);
                }
            }
        }
    }

    /**
     * Reads the layer states from the entity and translates to LayerInfo format.
     *
     * @param layerSet       the layer set (entity) to read.
     * @param builtInLayer   indicates builtin or not.
     * @return the layer infos.
     */
    private LayerInfo[] readLayerStates(
            Vue2DEntity layerSet, boolean builtInLayer) {
        PAN_LAYER[] layers;
        LayerSet set;
        String name = layerSet.getName();

        // Read layer states differently depending upon whether this is a
        // built-in layer or a custom layer.
        if (builtInLayer) {
            set = get2DController().getLayerSet(name);
            layers = set.getLayers();
        } else {
            set = get2DController().getCustomLayerSet(name);
            if (set == null)
                return null;
            layers = set.getLayers();
        }
        return fromPanLayers(layers);
    }

    /**
     * Finds and returns the index of the layer with the given layer name.
     *
     * @param layerName   the layer name.
     * @return the index of the layer.
     */
    private int indexOfLayer(String layerName) {
        for (int i = 0; i < entities.length; i++) {
            if (entities[i].getName().equals(layerName))
                return i;
        }
        return -1;
    }

    /**
     * Sets the value of the selected layers for the given table column to
     * the specified value.
     *
     * @param column   the column to set.
     * @param value    the value to set (on or off; true or false).
     */
    private void setLayerColumnValue(int column, Boolean value) {
        int[] rows = layersTable.getSelectedRows();
        if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
                layersTableModel.setValueAt(value, rows[i], column);
            }
        }
        // Only visibility changes affect the physical matrix, so only they refresh it.
        if (column == layersTableModel.getVisibilityColumn()) {
            // Update in physical matrix.
            refreshPhysicalTable();
        }
        refreshSelectionViews();
    }

    /**
     * Refreshes the physical layer matrix from the current layer states.
     */
    private void refreshPhysicalTable() {
        if (physicalTableModel != null) {
            physicalTableModel.updateFromLayers();
            physicalTableModel.refresh();
            physicalTable.updateLayout();
            repaint();
        }
    }

    /**
     * Moves up the selected layers.
     */
    private void moveSelectedUp() {
        int rows[] = layersTable.getSelectedRows();

        // Nothing moves when the topmost selected row is already the first row, so the selection
        // moves as one block.
        if (rows != null && rows.length > 0 && rows[0] > 0) {
            layersTable.clearSelection();
            // Rows are moved from the top down so each move leaves the positions of the rows not
            // yet moved unchanged; moveSelectedDown goes bottom up for the same reason.
            for (int i = 0; i < rows.length; i++) {
                int row = rows[i];
                LayerTableModel.moveLayerUp(layersTableModel, row, 1);
            }
            refreshSelectionViews();

            for (int i = 0; i < rows.length; i++)
                rows[i]--;
            layersTable.setSelectedRows(rows);
        }
    }

    /**
     * Moves down the selected layers.
     */
    private void moveSelectedDown() {
        int rows[] = layersTable.getSelectedRows();

        // Nothing moves when the lowest selected row is already the last row.
        if (rows != null && rows.length > 0 &&
                rows[rows.length - 1] < layersTableModel.getRowCount() - 1) {
            layersTable.clearSelection();
            for (int i = rows.length - 1; i >= 0; i--) {
                int row = rows[i];
                LayerTableModel.moveLayerDown(layersTableModel, row, 1);
            }
            refreshSelectionViews();

            for (int i = 0; i < rows.length; i++)
                rows[i]++;
            layersTable.setSelectedRows(rows);
        }
    }

    /**
     * Finds and returns the color of the first selected layer.
     *
     * @return the first selected color in a selection of layers.
     */
    private Color getSelectedColor() {
        int row = layersTable.getSelectedRow();
        if (row != -1) {
            return LayerTableModel.getLayers(layersTableModel)[row].getColour();
        }
        return null;
    }

    /**
     * Applies the given color to the selected entities (layers).
     *
     * @param color   the new color to apply.
     */
    private void applyColorToSelection(Color color) {
        int rows[] = layersTable.getSelectedRows();
        if (rows != null && color != null) {
            int column = layersTableModel.getColourColumn();
            for (int i = 0; i < rows.length; i++) {
                layersTableModel.setValueAt(color, rows[i], column);
            }

            refreshSelectionViews();
        }
    }

    /**
     * Switches current layer set to the selected layer set.
     */
    private void applyLayerSetSelection() {
        // Shortcut if layer sets not loaded.
        if (!layerSetsLoaded || layersTableModel == null)
            return;

        String newLayerSetName = (String) layerSetCombo.getCSelectedItem();
        LayerSet newLayerSet =
                get2DController().getLayerSet(newLayerSetName);
        // A partial layer set only overrides some layers, so it is applied on top of the states
        // now shown in the table, the result is moved to User Defined, and the set's flip and
        // extents are kept for Apply.
        if (newLayerSet != null && newLayerSet.isPartial()) {
            PAN_LAYER[] layers = toPanLayers(layersTableModel.getLayers());
            if (newLayerSet.applyPartialSettings(layers))
                layersTableModel.setLayers(fromPanLayers(layers));
            stashCurrentLayerSet();
            flip = newLayerSet.getFlip();
            extents = newLayerSet.getExtents();
        } else {
            // Complete layer sets replace the table with their stored states and clear any pending
            // flip and extents.
            layersTableModel.setLayers(getCurrentLayerStates());
            flip = -1;
            extents = null;
        }

        layersTable.clearSelection();
        layersTable.updateLayout();
        refreshPhysicalTable();
    }

    /**
     * Shows the color chooser popup for the selected layers.
     *
     * @param component   the parent component.
     * @param point       the location of the popup.
     */
    private void showPopupMenu(Component component, Point point) {
        int rows[] = layersTable.getSelectedRows();
        if (rows != null && rows.length != 0) {
            ColorChooser colorChooser =
                    new ColorChooser(getFrame(), component);
            colorChooser.setInitialColor(getSelectedColor());
            colorChooser.setColorApplier(new LayerColourChooserListener(this));
            colorChooser.showAt(point.x, point.y);
        }
    }

    /**
     * Shows an input dialog box to ask the user for the layerset name.
     *
     * @return the user inputted layer set name.
     */
    private String promptNewLayerSetName() {
        return GUIFactory.createOptionPane()
                .showInputDialog(
                        getClientArea(),
                        getBundleString("ECAD_LAYERSET_NAME"),
                        getBundleString("ECAD_ADDLAYERSET"),
                        3);
    }

    /**
     * Checks if the user defined layer set name exists in the list of loaded
     * layer sets.
     *
     * @param layerSetName   the user-defined layer set name.
     *
     * @return true if the layer set name exists.
     */
    private boolean hasLayerSetNamed(String layerSetName) {

        for (int i = 0, count = layerSetCombo.getItemCount(); i < count; i++) {
            if (layerSetName.equals((String) layerSetCombo.getItemAt(i)))
                return true;
        }

        return false;
    }

    /**
     * Adds the current layer set to the list, using the name provided by
     * the user.
     */
    private void addLayerSet() {
        String layerSetName = promptNewLayerSetName();

        // Null means the prompt was cancelled; a blank name is ignored as well.
        if (layerSetName == null || layerSetName.trim().equals(""))
            return;
        layerSetName = layerSetName.trim();
        if (!hasLayerSetNamed(layerSetName)) {
            // Copy the current layer states into the new layer set.
            LayerInfo[] layerInfos = getCurrentLayerStates();
            PAN_LAYER[] layerSet = toPanLayers(layerInfos);

            // Add to list of customs and activate.
            layerStatesBySet.put(layerSetName, copyLayerStates(layerInfos));
            layerSetCombo.addItem(layerSetName);
            int index = layerSetCombo.getItemCount() - 1;
            layerSetCombo.setSelectedIndex(index);
            applyLayerSetSelection();

            // Register the custom layer set and notify listeners.
            get2DController().addCustomLayerSet(layerSetName, layerSet);
            getEcadLayers().notifyLayersEvent();
            customLayerSetNames.addElement(layerSetName);
        } else {
            showErrorMessage(
                    getBundleString("ERROR_LAYERSETNAMEEXISTED"));
            addLayerSet();
        }
    }

    private PAN_LAYER[] toPanLayers(LayerInfo[] layerInfos) {
        PAN_LAYER[] panLayers = null;
        if (layerInfos != null) {
            panLayers = new PAN_LAYER[layerInfos.length];
            for (int i = 0; i < panLayers.length; i++) {
                panLayers[i] = new PAN_LAYER(0, null, 0, 0, 0);
                panLayers[i].setID(layerInfos[i].getLayerId());
                panLayers[i].setName(layerInfos[i].getName());
                panLayers[i].setState(layerInfos[i].isVisible() ? 1 : 0);
                panLayers[i].setColor(Util.jToWinRGB(layerInfos[i].getColour()));
                panLayers[i].setPrintable(layerInfos[i].isPrintable());
            }
        }
        return panLayers;
    }

    private LayerInfo[] fromPanLayers(PAN_LAYER[] panLayers) {
        LayerInfo[] layerInfos = null;
        // Layers whose names match no loaded entity are left as null entries, so the returned
        // array can contain nulls at those positions.
        if (panLayers != null && panLayers.length >= 0) {
            layerInfos = new LayerInfo[panLayers.length];
            for (int i = 0; i < layerInfos.length; i++) {
                int indexOfLayer = indexOfLayer(panLayers[i].getName());
                if (indexOfLayer >= 0)
                    layerInfos[i] =
                            new LayerInfo(
                                    this,
                                    panLayers[i].getID(),
                                    panLayers[i].getName(),
                                    panLayers[i].getState() == 1,
                                    panLayers[i].isPrintable(),
                                    winColorToColor((int) panLayers[i].getColor()),
                                    indexOfLayer);
            }
        }
        return layerInfos;
    }

    private LayerInfo[] copyLayerStates(LayerInfo[] infos) {
        LayerInfo[] copyInfos = new LayerInfo[infos.length];

        for (int i = 0; i < infos.length; i++) {
            copyInfos[i] = new LayerInfo(this, infos[i]);
        }
        return copyInfos;
    }

    /**
     * Removes the named custom layer set from the combo box and the model;
     * names that are not custom layer sets are ignored.
     */
    private void deleteLayerSet(String name) {
        // Verify that the name exists to a custom layer set; exit if not.
        boolean deleteConfirmed = false;
        // Only custom layer set names are removed; built-in names and User Defined fall through
        // without any change.
        for (int i = 0; i < customLayerSetNames.size(); i++) {
            if (name.equals((String) customLayerSetNames.elementAt(i))) {
                layerSetCombo.removeItem(name);
                customLayerSetNames.removeElement(name);
                deleteConfirmed = true;
                break;
            }
        }
        if (deleteConfirmed) {
            Vue2DController controller = get2DController();
            controller.removeCustomLayerSet(name);
            layerStatesBySet.remove(name);
            layerSetCombo.setSelectedItem(userDefinedName);

            // Make sure the current layer set is updated to user defined.
            if (name.equals(controller.getCurrentLayerSet())) {
                selectedLayerSet = userDefinedName;
                controller.setCurrentLayerSet(userDefinedName);
            }

            applyLayerSetSelection();
            getEcadLayers().notifyLayersEvent();
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    // Methods From VueBasicDialog Class
    ////////////////////////////////////////////////////////////////////////////

    protected void buttonAction(int buttonIndex) {
        switch (buttonIndex) {
        case 0:
            // Apply selection.
            saveLayerSelection();
            repaint();
            clearStatus();
            break;
        case 1:
            // Close.
            close();
            break;
        case 2:
            // Help.
            getFrame().showHelp();
            break;
        }
    }

    // Puts the dialog in a "closed" state (can't do anything) or open up (to
    // awaiting user input).
    public void setLocked(boolean locked) {
        this.locked = locked;
        boolean enabled = !locked;
        if (built) {
            layersTable.setEnabled(enabled);
            layerSetCombo.setEnabled(enabled);
            getButtons()[0].setEnabled(enabled);
            addButton.setEnabled(enabled);
            deleteButton.setEnabled(enabled);
            moveUpButton.setEnabled(enabled);
            moveDownButton.setEnabled(enabled);
            visibilityButton.setEnabled(enabled);
            colorButton.setEnabled(enabled);
        }
    }

    protected void dialogAction(ActionEvent e) {
        Object source = e.getSource();
        if (source == layersTable) {
        } else if (source == physicalTable) {
            // A physical table event that arrives while a selection is pending and no row is
            // selected leaves the logical selection untouched; every other event mirrors the
            // physical selection into the logical table, and the pending flag is cleared either
            // way.
            if (selectionPending && physicalTable.getSelectedRow() == -1)
                ;
            else
                selectMatchingRows();
            selectionPending = false;
            clearStatus();
        } else if (source == layerSetCombo) {
            if (physicalTable != null)
                physicalTable.clearSelection();
            applyLayerSetSelection();
            clearStatus();
        } else if (source == addButton) {
            addLayerSet();
            clearStatus();
        } else if (source == deleteButton) {
            if (physicalTable != null)
                physicalTable.clearSelection();
            deleteLayerSet((String) layerSetCombo.getCSelectedItem());
            clearStatus();
        } else if (source == bringToFrontButton) {
            bringSelectionToFront();
            showStatusMessage(
                    "ECAD_BRING_TO_FRONT_MSG",
                    bringToFrontButton.getCIcon());
            bringToFrontButton.requestFocus();
        } else if (source == moveUpButton) {
            moveSelectedUp();
            showStatusMessage("ECAD_MOVE_UP_MSG",
                    moveUpButton.getCIcon());
            moveUpButton.requestFocus();
        } else if (source == moveDownButton) {
            moveSelectedDown();
            showStatusMessage("ECAD_MOVE_DOWN_MSG",
                    moveDownButton.getCIcon());
            moveDownButton.requestFocus();
        } else if (source == visibilityButton) {
            boolean newState = !visibilityButton.isSelected();
            setToggleState(visibilityButton, newState);
            setLayerColumnValue(
                    layersTableModel.getVisibilityColumn(),
                    newState ? Boolean.TRUE : Boolean.FALSE);
            showStatusMessage(
                    newState
                            ? "ECAD_VISIBILITY_ON_MSG"
                            : "ECAD_VISIBILITY_OFF_MSG",
                    visibilityButton.getCIcon());
            visibilityButton.requestFocus();
        } else if (source == colorButton) {
            Point loc = new Point(0, colorButton.getBounds().height);
            showPopupMenu((Component) colorButton, loc);
            colorButton.requestFocus();
        } else if (source instanceof CMenuItem) {
            handleMenuAction((CMenuItem) source);
        }
        updateButtonStates();
    }

    /**
     * Applies the selected layer set: stores the table states, activates the
     * layer set in the controller and calls
     * {@link EcadActionViewLayers#notifyLayersEvent()}.
     */
    private void saveLayerSelection() {
        // Before going anywhere, store current user-defined selection.
        stashUserDefined();
        selectedLayerSet =
                (String) layerSetCombo.getCSelectedItem();

        // Store the table states unless the layer set is built-in.
        PAN_LAYER[] panLayers = null;
        // Built-in layer sets are never overwritten; panLayers stays null for them, and
        // notifyIfLayersChanged and notifyLayersEvent receive null in that case.
        if (!isBuiltInLayerSet()) {
            LayerInfo[] infos = layersTableModel.getOrderedLayers();
            putCurrentLayerStates(infos);
            panLayers = toPanLayers(infos);
            if (isCustomLayerSet())
                get2DController().addCustomLayerSet(selectedLayerSet, panLayers);
        }

        // Detect changes and mark for save, if necessary.
        notifyIfLayersChanged(selectedLayerSet, panLayers);

        // Activate layer set.
        get2DController().setCurrentLayerSet(selectedLayerSet);
        if (extents != null)
            getBean().setViewExtents(extents);
        if (flip != -1)
            getBean().setFlip(flip);

        // Notify the ECAD action of the new layers.
        getEcadLayers().notifyLayersEvent(panLayers);

        // Always resync bean on apply to capture possible change
        // in layer states.
        getBean().getRootJobGroup().add(new SetLayersJob(this, "Set Layers"));
    }

    /**
     * Marks the active markup as modified when the layers have changed.
     */
    private void notifyIfLayersChanged(
            String layerSetName, PAN_LAYER[] panLayers) {
        Vue2DController controller = get2DController();
        String currentName = controller.getCurrentLayerSet();
        boolean layersChanged = false;

        // Switching to a different layer set always counts as a change, whatever the layer states
        // are.
        if (!currentName.equals(layerSetName)) {
            layersChanged = true;
        }

        // Compare the layer states with the stored layer set states, if the
        // layer set name is unchanged.
        if (!layersChanged) {
            PAN_LAYER[] beanLayers = null;
            if (isCustomLayerSet()) {
                LayerSet layerSet =
                        controller.getCustomLayerSet(currentName);
                beanLayers = layerSet.getLayers();
            } else {
                LayerSet layerSet =
                        controller.getLayerSet(currentName);
                if (layerSet != null) {
                    beanLayers = layerSet.getLayers();
                }
            }
            // A null panLayers, as given for built-in layer sets, never counts as a change here;
            // for other sets a missing stored set or a different length does.
            if ((beanLayers == null && panLayers != null) ||
                    (panLayers != null &&
                            beanLayers.length != panLayers.length)) {
                layersChanged = true;
            }

            else if (panLayers != null && beanLayers.length == panLayers.length) {
                for (int i = 0; i < panLayers.length; i++) {
                    if (!panLayers[i].equals(beanLayers[i])) {
                        layersChanged = true;
                        break;
                    }
                }
            }
        }

        if (layersChanged && getBean().isMarkupModeEnabled() &&
                getBean().getMarkupBean() != null) {
            getBean().getMarkupBean().getActiveMarkup()
                    .setModified(true);
        }
    }

    /**
     * Backs up the table's layer states as the user defined layer set when
     * another layer set is selected.
     */
    private void stashUserDefined() {
        // When User Defined is already selected the table already holds its states, so nothing is
        // copied; otherwise a deep copy is stored so later table edits do not alter the backup.
        if (!((String) layerSetCombo.getCSelectedItem()).equals(userDefinedName)) {
            LayerInfo[] currentInfos = layersTableModel.getOrderedLayers();
            LayerInfo[] backupInfos = new LayerInfo[currentInfos.length];
            for (int i = 0; i < backupInfos.length; i++)
                backupInfos[i] = new LayerInfo(this, currentInfos[i]);
            layerStatesBySet.put(userDefinedName, backupInfos);
        }
    }

    /**
     * Keeps a copy of the selected layer set's stored states under its name
     * and moves the original states to the user-defined layer set, which is
     * then selected in the combo without firing combo events.
     */
    private void stashCurrentLayerSet() {
        String currentName = (String) layerSetCombo.getCSelectedItem();
        // The selected set keeps an independent copy under its own name, while the original array
        // becomes the User Defined states, so edits after a partial layer set is applied change
        // User Defined and not the named set.
        if (!currentName.equals(userDefinedName)) {
            LayerInfo[] currentInfos = getCurrentLayerStates();
            LayerInfo[] stashCurrent = new LayerInfo[currentInfos.length];
            for (int i = 0; i < stashCurrent.length; i++)
                stashCurrent[i] = new LayerInfo(this, currentInfos[i]);
            layerStatesBySet.put(currentName, stashCurrent);
            layerStatesBySet.put(userDefinedName, currentInfos);
            try {
                // The listener is removed around setSelectedItem so switching the combo does not
                // fire dialogAction and re-apply a layer set; finally re-adds it even if the
                // selection fails.
                layerSetCombo.removeActionListener(this);
                layerSetCombo.setSelectedItem(userDefinedName);
            } finally {
                layerSetCombo.addActionListener(this);
            }
        }
    }

    /**
     * Determines whether the layer set in the layer set combo is custom
     * or not.
     *
     * @return true if layer set is custom.
     */
    private boolean isCustomLayerSet() {
        String selectedName =
                (String) layerSetCombo.getCSelectedItem();

        boolean customLayerSet = false;
        for (int i = 0; i < customLayerSetNames.size(); i++) {
            if (selectedName.equals(
                    (String) customLayerSetNames.elementAt(i))) {
                customLayerSet = true;
                break;
            }
        }
        return customLayerSet;
    }

    /**
     * Determines whether the layer set in the layer set combo is built-in
     * or not.
     *
     * @return true if layer set is built-in.
     */
    private boolean isBuiltInLayerSet() {
        String selectedName =
                (String) layerSetCombo.getCSelectedItem();

        return !isCustomLayerSet() && !selectedName.equals(userDefinedName);
    }

    /**
     * Checks whether the layer state needs to be synched up with the bean
     * and updates it if necessary.
     */
    private void syncLayersState() {
        // Build layer info set from current layer table and build
        // PAN layer set from bean layer information.
        LayerInfo[] layerInfos = getCurrentLayerStates();
        PAN_LAYER[] beanLayers = getBean().getLayersState();
        boolean beanChanged = false;

        // Compare states, build final layer array.
        for (int i = 0; i < layerInfos.length; i++) {
            long id = layerInfos[i].getLayerId();
            String name = layerInfos[i].getName();
            int state = layerInfos[i].isVisible() ? 1 : 0;
            boolean printable = layerInfos[i].isPrintable();
            int color = Util.jToWinRGB(layerInfos[i].getColour());
            if (beanLayers[i].getID() != id ||
                    !beanLayers[i].getName().equals(name) ||
                    beanLayers[i].getState() != state ||
                    beanLayers[i].getColor() != color ||
                    beanLayers[i].isPrintable() != printable) {
                beanChanged = true;
                beanLayers[i].setID(id);
                beanLayers[i].setName(name);
                beanLayers[i].setState(state);
                beanLayers[i].setColor(color);
                beanLayers[i].setPrintable(printable);
            }
        }
        // The bean is updated only when at least one field differs, so an apply with no changes
        // leaves the bean alone.
        if (beanChanged) {
            getBean().setLayersState(beanLayers);
        }
    }

    /**
     * Forces the layer table to repaint the layers that have changed.
     */
    private void refreshSelectionViews() {
        if (hasPhysicalLayers())
            physicalTable.updateLayout();
        layersTable.updateLayout();
        repaint();
    }

    public void close() {
        // Save visible states for all panels.
        getBean().getProfile().addBoolean("ECAD", "LogicalLayers", logicalPanel.isVisible());
        // The physical panel state is saved only when a physical section was built.
        if (physicalPanel != null)
            getBean().getProfile().addBoolean("ECAD", "PhysicalLayers", physicalPanel.isVisible());

        // Close dialog and release any loaded icons.
        releaseLoadedIcons();
        getFrame().getVueBroadcaster().removeModelListener(this);
        super.close();
        // The size is kept in a static field so the next dialog in this session opens at the same
        // size.
        lastDialogSize = getSize();
    }


    ////////////////////////////////////////////////////////////////////////////
    // Methods From VueModelListener Interface
    ////////////////////////////////////////////////////////////////////////////

    public void onModelEvent(VueModelEvent event) {
        // Only model event type 3 triggers loading, and only until the layer sets have loaded
        // once.
        if (event.getType() == VueModelEvent.ONENTITYCHANGED) {
            if (!layerSetsLoaded) {
                // Load the layer entities and layer sets if not loaded yet.
                if (built)
                    loadLayerEntities();
                refreshLayerSets();
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Resets the dialog to the specified layer states.
     *
     * @param layerSetTable   table holding the user defined layers under
     *                        "User Defined" and the layer set to select under
     *                        "SELECTED_LAYERSET".
     */
    public void restoreLayerState(Hashtable layerSetTable) {
        Vue2DController controller = get2DController();
        loadCustomLayerSets();

        // Restore the currently activated layer set as user-defined layer set.
        String layerSet = controller.getCurrentLayerSet();
        // The active layer set is looked up as built-in first and then as custom; for User Defined
        // the layers come from the given table instead.
        if (layerSet != null) {
            PAN_LAYER[] layers = null;
            LayerSet set = controller.getLayerSet(layerSet);

            if (set != null)
                layers = set.getLayers();

            if (layers == null) {
                set = controller.getCustomLayerSet(layerSet);
                if (set != null)
                    layers = set.getLayers();
            }

            if (layerSet.equals(userDefinedName))
                layers = (PAN_LAYER[]) layerSetTable.get(userDefinedName);

            if (layers != null) {
                LayerInfo[] layerInfos = fromPanLayers(layers);
                layerStatesBySet.put(userDefinedName, layerInfos);
            }
            selectedLayerSet = layerSet;
        }

        // Reload combo and select user-selected layer set.
        refreshLayerSetCombo();
        // The combo is rebuilt first so the saved selection can be found among its items.
        String oldSet = (String) layerSetTable.get("SELECTED_LAYERSET");
        if (oldSet != null) {
            layerSetCombo.setSelectedItem(oldSet);
            applyLayerSetSelection();
        }
    }

    /**
     * Returns the name selected in the layer set combo.
     *
     * @return the selected layer set name, or null if the combo is not built
     */
    public String getSelectedLayerSetName() {
        String name = null;
        if (layerSetCombo != null)
            name = (String) layerSetCombo.getCSelectedItem();
        return name;
    }

    /**
     * Shows an error message.
     *
     * @param message   the error message to display.
     */
    private void showErrorMessage(String message) {
        GUIFactory.createOptionPane().showMessageDialog(
                getClientArea(),
                message,
                Resources.loadFrameString("JVUE_SHORTNAME"),
                2);
    }

    /**
     * Sets the visibility of all rows in the given column of the physical
     * layer matrix.
     *
     * @param columnId      The column of interest in the physical layer matrix
     * @param trueOrFalse   true for Visible and false for hidden
     */
    private void setColumnVisibility(int columnId, boolean trueOrFalse) {
        Boolean newState = trueOrFalse ? Boolean.TRUE : Boolean.FALSE;
        for (int i = 0, n = physicalTableModel.getRowCount();
             i < n; i++) {
            PhysicalLayerTableModel.setCellValue(physicalTableModel, newState, i, columnId, false);
        }
        refreshPhysicalTable();
    }


    ////////////////////////////////////////////////////////////////////////////
    // CChangeListener Methods...
    ////////////////////////////////////////////////////////////////////////////
    public void stateChanged(EventObject e) {
    }


    ////////////////////////////////////////////////////////////////////////////
    // Actions and pop up menus.
    ////////////////////////////////////////////////////////////////////////////
    private void addTableMenu(CTable table) {
        if (popupMenu == null) {
            CPopupMenu menu = GUIFactory.createPopupMenu();
            menu.add(createMenuItem(bringToFrontAction, "Bring to front", this));
            menu.add(GUIFactory.createPopupMenuSeparator());
            menu.add(createMenuItem(moveUpAction, "Up", this));
            menu.add(createMenuItem(moveDownAction, "Down", this));
            menu.add(GUIFactory.createPopupMenuSeparator());
            menu.add(createCheckBoxMenuItem("ECAD_LAYERS_VISIBILITY", "Visibility", this));
            menu.add(GUIFactory.createPopupMenuSeparator());
            menu.add(createMenuItem(modifyColorAction, "Modify Color", this));
            menu.add(GUIFactory.createPopupMenuSeparator());
            menu.add(createMenuItem(selectAllAction, "Select All", this));
            menu.add(createMenuItem(selectNoneAction, "Select None", this));
            popupMenu = menu;
        }

        table.addMouseListener(new PopupTriggerListener(this, popupMenu));
    }

    private CMenuItem createMenuItem(String name, String defaultText, ActionListener listener) {
        CMenuItem menuItem = GUIFactory.createMenuItem();
        String text = getBundleString(name);
        if (text == null)
            text = defaultText;
        menuItem.setText(Resources.getText(text));
        menuItem.setName(name);
        if (listener != null)
            menuItem.addActionListener(listener);
        return menuItem;
    }


    private CMenuItem createCheckBoxMenuItem(String name, String defaultText, ActionListener listener) {
        CMenuItem menuItem = GUIFactory.createCheckBoxMenuItem();
        String text = getBundleString(name);
        if (text == null)
            text = defaultText;
        menuItem.setText(Resources.getText(text));
        menuItem.setName(name);
        if (listener != null)
            menuItem.addActionListener(listener);
        return menuItem;
    }

    private void handleMenuAction(CMenuItem source) {
        String name = source.getName();
        if ("ECAD_LAYERS_VISIBILITY".equals(name)) {
            Boolean newState =
                    ((CCheckBoxMenuItem) source).isSelected() ?
                            Boolean.TRUE : Boolean.FALSE;
            setLayerColumnValue(layersTableModel.getVisibilityColumn(), newState);
            showStatusMessage(
                    newState.booleanValue() ? "ECAD_VISIBILITY_ON_MSG" :
                            "ECAD_VISIBILITY_OFF_MSG",
                    visibilityButton.getCIcon());
        } else if (moveUpAction.equals(name)) {
            moveSelectedUp();
            showStatusMessage("ECAD_MOVE_UP_MSG",
                    moveUpButton.getCIcon());
        } else if (moveDownAction.equals(name)) {
            moveSelectedDown();
            showStatusMessage("ECAD_MOVE_DOWN_MSG",
                    moveDownButton.getCIcon());
        } else if (selectAllAction.equals(name)) {
            if (activeTable != null)
                activeTable.selectAll();
        } else if (selectNoneAction.equals(name)) {
            if (activeTable != null) {
                activeTable.clearSelection();
                if (activeTable == layersTable)
                    activeTable.setSelectionMode(2);
            }
        } else if (modifyColorAction.equals(name)) {
            ColorDialog colorChooser = new ColorDialog(m_frame);
            colorChooser.setColor(getSelectedColor());
            colorChooser.show();
            if (colorChooser.isConfirmed()) {
                applyColorToSelection(colorChooser.getColor());
                int height = bringToFrontButton.
                        getCIcon().getIconHeight();
                showStatusMessage(
                        "ECAD_MODIFY_COLOR_MSG",
                        new ColorSwatchIcon(
                                colorChooser.getColor(),
                                Color.lightGray, height));
            }
        } else if (bringToFrontAction.equals(name)) {
            bringSelectionToFront();
            showStatusMessage("ECAD_BRING_TO_FRONT_MSG",
                    bringToFrontButton.getCIcon());
        }
    }

    /**
     * Moves selected layers to the top of the layer list.
     */
    private void bringSelectionToFront() {
        int selectedRows[] = layersTable.getSelectedRows();
        // With reordering allowed, the moved rows become selected rows 0 to n-1; otherwise the
        // model's layer order is also rewritten from the ordered infos.
        if (reorderAllowed) {
            layersTable.clearSelection();
            if (selectedRows != null && selectedRows.length > 0) {
                if (selectedRows[0] >= 0)
                    LayerTableModel.moveDisplayRowsToFront(layersTableModel, selectedRows);
            }
            for (int i = 0; (selectedRows != null && i < selectedRows.length); i++)
                selectedRows[i] = i;
            layersTable.setSelectedRows(selectedRows);
            layersTable.updateLayout();
        } else {
            if (selectedRows != null && selectedRows.length > 0) {
                if (selectedRows[0] >= 0) {
                    LayerTableModel.moveDisplayRowsToFront(layersTableModel, selectedRows);
                    layersTableModel.setLayers(layersTableModel.getOrderedLayers());
                    for (int i = 0; i < selectedRows.length; i++)
                        selectedRows[i] = i;
                    layersTable.setSelectedRows(selectedRows);
                }
            }
        }
        repaint();
    }

    /**
     * Called from physical table when something in the table is selected;
     * finds, in layerTableModel, and selects all entities with matching
     * "PLMATRIXROW" from the selected row.
     */
    private void selectMatchingRows() {
        int[] rowIds = physicalTable.getSelectedRows();
        layersTable.clearSelection();
        if (rowIds != null && rowIds.length > 0) {
            int rowCount = 0;
            // matches is sized to the logical row count; a layer whose physical row name appears
            // more than once in the selection could overflow it.
            int[] matches = new int[layersTableModel.getRowCount()];
            Vue2DEntity[] entities = LayerTableModel.getEntities(layersTableModel);
            LayerInfo[] infos = LayerTableModel.getLayers(layersTableModel);
            for (int i = 0; i < rowIds.length; i++) {
                String rowName = PhysicalLayerTableModel.getRowNames(physicalTableModel)[rowIds[i]];
                for (int j = 0; j < infos.length; j++) {
                    if (rowName.equals(
                            entities[infos[j].getOrder()]
                                    .getAttribute(plMatrixRowKey))) {
                        matches[rowCount++] = j;
                    }
                }
            }
            int[] theseRows = new int[rowCount];
            System.arraycopy(matches, 0, theseRows, 0, rowCount);
            layersTable.setSelectedRows(theseRows);
        }
    }

    void moveRows(CTable table, int[] selectedRows, int delta) {
        if (table == layersTable && selectedRows != null &&
                selectedRows.length > 0) {
            int nrows = selectedRows.length;
            if (delta < 0) {
                // The step is clamped to the edge, for example rows {1, 3} with delta -4 become
                // delta -1, so the first selected row lands on row 0 and the block keeps its
                // spacing.
                if (selectedRows[0] + delta < 0)
                    delta = -selectedRows[0];
                for (int i = 0; i < nrows; i++) {
                    LayerTableModel.moveLayerUp(layersTableModel, selectedRows[i], -delta);
                }
            } else {
                // With 10 rows and selected rows {6, 8}, a delta of 5 is clamped to 10 - 8 - 1 =
                // 1.
                if (selectedRows[nrows - 1] + delta >= layersTableModel.
                        getRowCount())
                    delta = layersTableModel.getRowCount() - selectedRows[nrows - 1] - 1;
                for (int i = selectedRows.length - 1; i >= 0; i--) {
                    LayerTableModel.moveLayerDown(layersTableModel, selectedRows[i], delta);
                }
            }

            refreshSelectionViews();
            // The selection is shifted by the clamped delta so the moved rows stay selected.
            for (int i = 0; i < selectedRows.length; i++)
                selectedRows[i] += delta;
            layersTable.setSelectedRows(selectedRows);
            repaint();
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    // Helpers...
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Enables/disables buttons based on the current selection in the layer
     * table as well as entity reorderability.
     */
    private void updateButtonStates() {
        int[] selectedRows = layersTable.getSelectedRows();
        boolean containsLayers = selectedRows != null && selectedRows.length > 0;
        boolean containsVisible = false;
        // The visibility toggle shows as on when any selected layer is visible.
        if (containsLayers) {
            int column = layersTableModel.getVisibilityColumn();
            for (int i = 0; i < selectedRows.length; i++) {
                if (Boolean.TRUE.equals(layersTableModel.getValueAt(selectedRows[i], column)))
                    containsVisible = true;
                if (containsVisible)
                    break;
            }
        }
        setToggleState(visibilityButton, containsVisible);
        visibilityButton.setEnabled(containsLayers);
        colorButton.setEnabled(containsLayers);

        // Reordering controls follow the reorder flag.
        if (reorderAllowed) {
            moveUpButton.setEnabled(containsLayers);
            moveDownButton.setEnabled(containsLayers);
            layersTable.setDragEnabled(true);

        } else {
            moveUpButton.setEnabled(reorderAllowed && containsLayers);
            moveDownButton.setEnabled(reorderAllowed && containsLayers);
            layersTable.setDragEnabled(false);
        }
        bringToFrontButton.setEnabled(containsLayers);
        // Delete is enabled only for custom layer sets.
        deleteButton.setEnabled(isCustomLayerSet());
    }

    protected void setToggleState(CButton button,
                                  boolean toggleOn) {
        button.setSelected(toggleOn);
        if (toggleOn) {
            button.setBorder(GUIFactory.createBevelBorder(
                    1, Color.white, Color.lightGray,
                    Color.black, Color.darkGray));
        } else {
            button.setBorder(GUIFactory.createEtchedBorder());
        }
        button.setBorderPainted(true);
    }

    private void updateTogglePanel() {
        boolean logicalVisible = logicalPanel.isVisible();
        boolean physicalVisible = physicalPanel != null ? physicalPanel.isVisible() : false;
        togglePanel.setVisible(logicalVisible || physicalVisible);
    }

    private Vue2DController get2DController() {
        return getBean().getController().get2DController();
    }


    ////////////////////////////////////////////////////////////////////////////
    // Sections around each panel.
    ////////////////////////////////////////////////////////////////////////////

    // Creates a panel that collapses the given CComponent.
    private CPanel buildCollapsibleSection(CPanel panel, String title) {
        // Title panel and rule.
        CTitledBorder border =
                GUIFactory.createTitledBorder("Layers");

        // Label for title panel.
        CPanel titlePanel = GUIFactory.createPanel(new BorderLayout());
        CLabel titleLabel = GUIFactory.createLabel(title);
        titleLabel.setForeground(border.getTitleColor());
        titlePanel.add(titleLabel, BorderLayout.CENTER);

        // Rule panel with vertical padding.
        CPanel rulePanel = GUIFactory.createPanel(new BorderLayout());
        rulePanel.setBorder(GUIFactory.createEmptyBorder(new Insets(7, 5, 0, 5)));
        rulePanel.add(GUIFactory.createSeparator(), BorderLayout.CENTER);

        // Toggle panel.
        CPanel togglePanel = GUIFactory.createPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        CIcon expand = loadIcon("EXPAND_ICON");
        CIcon collapse = loadIcon("COLLAPSE_ICON");
        CLabel toggleLabel = GUIFactory.createLabel("");
        toggleLabel.setCHorizontalAlignment(1);
        if (panel.isVisible()) {
            toggleLabel.setIcon(collapse);
            toggleLabel.setName("-");
        } else {
            toggleLabel.setIcon(expand);
            toggleLabel.setName("+");
        }
        toggleLabel.addMouseListener(new SectionToggleListener(this, toggleLabel, expand, collapse, panel));
        togglePanel.add(toggleLabel);

        // Header.
        CPanel headerPanel = GUIFactory.createPanel(new BorderLayout(0, 0));
        headerPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 5, 0)));
        headerPanel.add(titlePanel, BorderLayout.WEST);
        headerPanel.add(rulePanel, BorderLayout.CENTER);
        headerPanel.add(togglePanel, BorderLayout.EAST);

        // Main section.
        CPanel sectionPanel = GUIFactory.createPanel(new BorderLayout(0, 0));
        sectionPanel.add(headerPanel, BorderLayout.NORTH);
        sectionPanel.add(panel, BorderLayout.CENTER);
        return sectionPanel;
    }


    // Displays or hides a specific section of the dialog, resizing the dialog.
    private void setSectionExpanded(CPanel panel, boolean expand) {
        // Clear the status message.
        clearStatus();

        // Compute the new dialog height.
        Dimension size = getSize();
        int width = size.width;
        int height = size.height;
        int newHeight;
        if (expand) {
            // Expanding grows the dialog by the panel's preferred height; collapsing first saves
            // the current size as the preferred size so a later expand restores the same height,
            // then shrinks the dialog by that height.
            newHeight = height + panel.getPreferredSize().height;
            panel.setSize(panel.getPreferredSize());
        } else {
            panel.setPreferredSize(panel.getSize());
            newHeight = height - panel.getSize().height;
        }

        if (splitPane != null) {
            boolean visiblePhysical = physicalPanel.isVisible();
            boolean visibleLogical = logicalPanel.isVisible();
            // The status label row shows only when exactly one section is open; the test uses the
            // visibility before this call changes it, so the logical panel is checked against
            // both-visible and the physical panel against neither-visible.
            if (panel == logicalPanel)
                statusLabel.setVisible(visiblePhysical && visibleLogical);
            else
                statusLabel.setVisible(!visiblePhysical && !visibleLogical);
            // The 5 added or removed with the label height matches the vertical gap of the main
            // BorderLayout(5, 5), so the dialog grows or shrinks by the full row.
            if (statusLabel.isVisible())
                newHeight += statusLabel.getPreferredSize().height + 5;
            else
                newHeight -= statusLabel.getPreferredSize().height + 5;
            // The divider ratio is taken only when collapsing from a state where both sections
            // were open, for example a divider at 150 in a 306 pixel pane with a 6 pixel divider
            // gives 150 / 300 = 0.5.
            if (!expand &&
                    visiblePhysical && visibleLogical) {
                dividerRatio = (double) splitPane.getDividerLocation() /
                        (splitPane.getHeight() - splitPane.getDividerSize());
            }
        }

        // Expand.
        panel.setVisible(expand);

        updateTogglePanel();
        setSize(width, newHeight);

        // Validate new layout
        if (splitPane != null) {
            // The split pane is laid out now and adjusted again later on the event thread, after
            // the new size has taken effect.
            validate();
            GUIFactory.getUtilities()
                    .invokeLater(
                            new SplitPaneUpdater(this));
        }
    }

    // Displays status message that can be used for the vertical toolbar buttons.
    private void showStatusMessage(String text, CIcon icon) {
        if (statusLabel.isVisible()) {
            statusLabel.setIcon(icon);
            String tableObject = "";
            if (physicalTable != null) {
                int index = physicalTable.getSelectedRow();
                if (index != -1) {
                    tableObject = PhysicalLayerTableModel.getRowNames(physicalTableModel)[index];
                }
            }
            statusLabel.setText(getBundleString(text) + " " + tableObject);
        }
    }

    // Displays an empty status message.
    private void clearStatus() {
        statusLabel.setText("   ");
        statusLabel.setIcon((CIcon) null);
    }

    // Converts a Windows RGB value to a Color, mapping -4 to black and -3 to white.
    private Color winColorToColor(int winColor) {
        Color result = Color.white;
        // The values -4 and -3 are mapped to black and white directly instead of being converted
        // as RGB.
        switch (winColor) {
            case -4:
                result = Color.black;
                break;
            case -3:
                result = Color.white;
                break;
            default:
                result =
                        new Color(
                                Util.winToJRGB(winColor));
        }

        return result;
    }


    ////////////////////////////////////////////////////////////////////////////
    // Accessors used by the helper classes of this dialog.
    ////////////////////////////////////////////////////////////////////////////

    static void applyColor(EcadLayersDialog dialog, Color color) {
        dialog.applyColorToSelection(color);
    }

    static CButton getBringToFrontButton(EcadLayersDialog dialog) {
        return dialog.bringToFrontButton;
    }

    static void showStatus(EcadLayersDialog dialog, String text, CIcon icon) {
        dialog.showStatusMessage(text, icon);
    }

    static void syncLayers(EcadLayersDialog dialog) {
        dialog.syncLayersState();
    }

    static boolean setReorderAllowed(EcadLayersDialog dialog, boolean reorderAllowed) {
        dialog.reorderAllowed = reorderAllowed;
        return reorderAllowed;
    }

    static int setFlip(EcadLayersDialog dialog, int flip) {
        dialog.flip = flip;
        return flip;
    }

    static PAN_CtlRange setExtents(EcadLayersDialog dialog, PAN_CtlRange extents) {
        dialog.extents = extents;
        return extents;
    }

    static boolean isBuiltIn(EcadLayersDialog dialog) {
        return dialog.isBuiltInLayerSet();
    }

    static void stashLayerSet(EcadLayersDialog dialog) {
        dialog.stashCurrentLayerSet();
    }

    static void refreshPhysical(EcadLayersDialog dialog) {
        dialog.refreshPhysicalTable();
    }

    static void updateButtons(EcadLayersDialog dialog) {
        dialog.updateButtonStates();
    }

    static boolean isReorderAllowed(EcadLayersDialog dialog) {
        return dialog.reorderAllowed;
    }

    static LayerTableModel getLayersTableModel(EcadLayersDialog dialog) {
        return dialog.layersTableModel;
    }

    static void clearStatusMessage(EcadLayersDialog dialog) {
        dialog.clearStatus();
    }

    static Object[] getColumnTitles(EcadLayersDialog dialog) {
        return dialog.columnTitles;
    }

    static CTable getPhysicalTable(EcadLayersDialog dialog) {
        return dialog.physicalTable;
    }

    static void setColumnVisible(EcadLayersDialog dialog, int column, boolean visible) {
        dialog.setColumnVisibility(column, visible);
    }

    static CTable getLayersTable(EcadLayersDialog dialog) {
        return dialog.layersTable;
    }

    static void showColorPopup(EcadLayersDialog dialog, Component component, Point point) {
        dialog.showPopupMenu(component, point);
    }

    static boolean setSelectionPending(EcadLayersDialog dialog, boolean selectionPending) {
        dialog.selectionPending = selectionPending;
        return selectionPending;
    }

    static CTable setActiveTable(EcadLayersDialog dialog, CTable table) {
        dialog.activeTable = table;
        return table;
    }

    static boolean isLocked(EcadLayersDialog dialog) {
        return dialog.locked;
    }

    static CTable getActiveTable(EcadLayersDialog dialog) {
        return dialog.activeTable;
    }

    static CButton getVisibilityButton(EcadLayersDialog dialog) {
        return dialog.visibilityButton;
    }

    static void expandSection(EcadLayersDialog dialog, CPanel panel, boolean expand) {
        dialog.setSectionExpanded(panel, expand);
    }

    static CPanel getPhysicalPanel(EcadLayersDialog dialog) {
        return dialog.physicalPanel;
    }

    static CPanel getLogicalPanel(EcadLayersDialog dialog) {
        return dialog.logicalPanel;
    }

    static double getDividerRatio(EcadLayersDialog dialog) {
        return dialog.dividerRatio;
    }

    static CSplitPane getSplitPane(EcadLayersDialog dialog) {
        return dialog.splitPane;
    }

}
