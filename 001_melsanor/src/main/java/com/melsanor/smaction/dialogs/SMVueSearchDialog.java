/*
 * Runs a non-modal search over the entities of the 3D model held by the frame's bean, and shows
 * the matches in a result table. The dialog builds two tabs. The main tab holds the selection,
 * type and PMI combos, a table of attribute filters and the result table. The advanced tab holds a
 * volume box and two location points, each set with its own unit combo. On Search,
 * generateSearchRequest turns every enabled control into a criterion of one SearchRequest, an
 * EntityTypeNames instance runs it, and the matching entities fill the result table. Selecting
 * result rows pushes those entities to the 3D selector. Control events go through dialogAction,
 * which updates enabled states and then broadcasts the dialog state; getDialogState and
 * setDialogState add the tab, the result rows and the selected rows to that state.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.DialogState;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.smaction.dialogs.units.UnitComboController;
import com.melsanor.smaction.search.AttribFilterCriteria;
import com.melsanor.smaction.search.AttribTypeFilterCriteria;
import com.melsanor.smaction.search.EntityTypeNames;
import com.melsanor.smaction.search.PmiFilterCriteria;
import com.melsanor.smaction.search.PointFilterCriteria;
import com.melsanor.smaction.search.SearchRequest;
import com.melsanor.smaction.search.TypeFilterCriteria;
import com.melsanor.smaction.search.VolumeFilterCriteria;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The dialog registers itself as the listener on almost every control, so one object receives
 * action, item, change, selection and mouse events and dispatches them by comparing the event
 * source with its fields.
 */
public class SMVueSearchDialog extends VueBasicDialog implements CListSelectionListener, CChangeListener, MouseListener, ItemListener, ActionListener
{
    /**
     * The index of each name is the index buttonAction switches on: 0 closes the dialog and 1
     * opens help.
     */
    private static final String[] buttonNames = new String[] {"CLOSE", "HELP"};

    /**
     * Pixel gap shared by the outer empty borders, the BorderLayout gaps and the vertical gap of
     * the button columns.
     */
    protected static final int defaultGap = 7;

    // dialog states
    protected static final int KEY_TAB = 200;
    /**
     * These Integer keys, together with KEY_TAB, name the extra entries that getDialogState puts
     * into the state Hashtable and setDialogState reads back.
     */
    protected static final int KEY_RESULTS = 201;
    protected static final int KEY_SELECTED_ROWS = 202;

    // value of the PMI item in the type combo
    protected static final int PMI_TYPE_VALUE = 10000;

    // gui components
    protected CTabbedPane tabbedPane = null;
    protected CPanel mainPanel = null;
    protected CPanel advancedPanel = null;

    // main tab components
    protected CButton addButton = null;
    protected CButton editButton = null;
    protected CButton removeButton = null;

    /**
     * Column 0 of this model holds a Boolean "use this filter" flag and column 1 holds the
     * AttribFilterCriteria, as generateSearchRequest reads them.
     */
    protected CTable attribFiltersTable = null;
    protected AttribFiltersTableModel attribFiltersModel = null;

    protected CButton exportButton = null;
    protected CButton searchButton = null;
    protected CComboBox selectionCombo = null;
    /**
     * Each item's value is an index into typeNames, except the PMI item, whose value is
     * PMI_TYPE_VALUE.
     */
    protected CComboBox typeCombo = null;
    protected CComboBox pmiFilterCombo = null;
    /**
     * Each item's value is an index into pmiTypeNames; 0 is the ALL entry.
     */
    protected CComboBox pmiTypeCombo = null;
    protected CCheckBox showParentCheck = null;

    // advanced tab components
    protected CCheckBox volumeEnabledCheck = null;
    protected CCheckBox locationEnabledCheck = null;
    protected CCheckBox completelyContainedCheck = null;
    protected CCheckBox fitsCompletelyCheck = null;
    /**
     * volumeUnits is the unit code in which the six volume fields are currently written;
     * onVolUnitsCombo rewrites the fields and then updates it.
     */
    protected CComboBox volumeUnitsCombo = null;
    protected UnitComboController volumeUnitsHelper;
    protected int volumeUnits;
    /**
     * locationUnits plays the same role for the six location point fields.
     */
    protected CComboBox locationUnitsCombo = null;
    protected UnitComboController locationUnitsHelper;
    protected int locationUnits;
    /**
     * Column 0 of the result model holds the type and column 1 a TableVueEntity. Rows restored by
     * setDialogState hold plain Strings in both columns.
     */
    protected CTable resultTable = null;
    protected ResultTableModel resultModel = null;
    protected CTextField minXField = null;
    protected CTextField minYField = null;
    protected CTextField minZField = null;
    protected CTextField maxXField = null;
    protected CTextField maxYField = null;
    protected CTextField maxZField = null;
    protected CTextField point1XField = null;
    protected CTextField point1YField = null;
    protected CTextField point1ZField = null;
    protected CTextField point2XField = null;
    protected CTextField point2YField = null;
    protected CTextField point2ZField = null;
    /**
     * Unit the search criteria are expressed in. readFieldInUnits converts every field value into
     * this unit, and buildDialog sets it from getModelUnit.
     */
    protected int modelUnit;
    /**
     * Read only by buildDialog, so setReadOnly has to be called before the dialog is built for it
     * to take effect.
     */
    protected boolean readOnly = false;

    /**
     * Both flags are cleared at the start of every dialogAction. getDialogState adds the results
     * only when one of them is true, so only the broadcast that directly follows a search or a
     * change of result selection carries the result rows.
     */
    protected boolean searchPerformed = false;
    protected boolean selectionChanged = false;

    /**
     * Index 0 is the empty string, which stands for "all types" in getAttributes and in the ALL
     * item of typeCombo.
     */
    protected Vector typeNames = new Vector(15); // attrib types values
    protected Vector pmiTypeNames = new Vector(15); // pmitypes values
    /**
     * Checked by onAddAttribFilter. While it is false, pressing Add queues the attribute loading
     * job instead of opening the filter dialog.
     */
    protected boolean attributesLoaded = false;
    /**
     * Set by loadAttributeTypes when any searchable definition is a PMI type. It decides whether
     * the PMI item exists and whether the PMI filter and parent checkbox can be enabled.
     */
    protected boolean hasPmiEntities = false;

    /**
     * While false, onResultSelectionChanged ignores table events. It stays false until buildDialog
     * finishes and is switched off while clearResults empties the table, so clearing the table
     * does not push an empty selection into the 3D view.
     */
    protected boolean selectionListening = false;

    /**
     * Only stores the frame, title key and button names in the base dialog; the tabs are created
     * later by buildDialog. setModal(false) keeps the rest of the frame usable while the dialog is
     * open.
     */
    public SMVueSearchDialog(VueFrame frame)
    {
        super(frame, "3DSEARCHDLGTITLE", null, buttonNames, false);
        setModal( false);
    }

    // helper functions
    protected CPanel createLabeledComponent( String title, Component component)
    {
        // The title is a resource key, resolved through getLocalizedText. The label sits on the
        // west side, padded 2 pixels on its right, and the component takes the remaining width.
        CPanel panel = createPanelNB( new StackLayout( 1, 3, 0, 0));

        CPanel labelPanel = createPanelNB( new BorderLayout());
        CLabel label = GUIFactory.createLabel( getLocalizedText( title));
        label.setBorder( GUIFactory.createEmptyBorder( new Insets( 0, 0, 0, 2)));
        labelPanel.add( label, BorderLayout.WEST);
        labelPanel.add( component, BorderLayout.CENTER);

        panel.add( labelPanel);
        return panel;
    }

    /**
     * Unlike createLabeledComponent, the text is used as given without a bundle lookup.
     */
    protected CPanel createLabeledCombo( String text, CComboBox combo)
    {
        CPanel panel = createPanelNB( new StackLayout( 1, 3, 0, 0));

        CPanel labelPanel = createPanelNB( new BorderLayout());
        labelPanel.add( GUIFactory.createLabel( text), BorderLayout.WEST);
        labelPanel.add( combo, BorderLayout.CENTER);

        panel.add( labelPanel);
        return panel;
    }

    protected CPanel createFlowPanel( Component component, int alignment)
    {
        // Wraps one component so it keeps its preferred size, aligned by the given FlowLayout
        // constant.
        CPanel panel = createPanelNB( new FlowLayout( alignment));
        panel.add( component);
        return panel;
    }

    protected CPanel createButtonColumnPanel()
    {
        // Zero rows with one column means the column grows with each button added, and every
        // button gets the same height.
        GridLayout layout = new GridLayout( 0, 1);
        layout.setVgap( defaultGap);
        return createPanelNB( layout);
    }

    protected String getLocalizedText( String key)
    {
        // Two-step lookup: the key is first mapped through the dialog's bundle, and that string is
        // then resolved by Resources.
        return Resources.getText( getBundleString( key));
    }

    /**
     * Every panel in this dialog is created here, so none of them shows a border unless one is set
     * afterwards.
     */
    public CPanel createPanelNB( LayoutManager layout)
    {
        CPanel panel =  GUIFactory.createPanel( layout);
        panel.setBorder(null);
        return panel;
    }

    /** search tab
     */
    protected void buildSearchTab()
    {
        // The search panel is a two-column GridBag grid. Labels sit in column 0 and the combos in
        // column 1, which takes all extra width. The parent checkbox on row 2 and the Search
        // button on row 5 span both columns.
        mainPanel = createPanelNB( new BorderLayout());
        mainPanel.setBorder( GUIFactory.createEmptyBorder( new Insets( defaultGap, defaultGap, defaultGap, defaultGap)));

        // search and attributes combos
        CPanel searchPanel = createPanelNB( new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.gridx = 0;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets( 0, 0, 0, 3);
        searchPanel.add( createLabel( "SELECTION_"), c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets( 0, 0, 0, 3);
        searchPanel.add( createLabel( "TYPE_"), c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 2;
        c.insets = new Insets( 3, 0, 3, 0);
        // Placed on row 2, between the type row and the PMI filter row. updateFilterControls
        // enables it only for the ALL and PMI types.
        showParentCheck = createCheckBoxWithListener( "SHOWPMIPARENTENTITYINRESULTS");
        searchPanel.add( showParentCheck, c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 3;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets( 0, 0, 0, 3);
        searchPanel.add( createLabel( "PMIFILTER_"), c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 4;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets( 0, 0, 0, 3);
        searchPanel.add( createLabel( "PMITYPE_"), c);

        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets( 3, 0, 3, 0);
        selectionCombo = GUIFactory.createComboBox();
        searchPanel.add( selectionCombo, c);
        // The values -1, 1 and 0 are passed unchanged to TypeFilterCriteria by
        // generateSearchRequest.
        selectionCombo.addItem( createComboItem( "ALL", -1));
        selectionCombo.addItem( createComboItem( "SELECTED", 1));
        selectionCombo.addItem( createComboItem( "NOTSELECTED", 0));

        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets( 3, 0, 3, 0);
        typeCombo = GUIFactory.createComboBox();
        searchPanel.add( typeCombo, c);
        // The listener is attached only after loading, so the items added while the combo is
        // filled are not routed to dialogAction.
        loadAttributeTypes();
        typeCombo.addActionListener( this);

        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 3;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets( 3, 0, 3, 0);
        pmiFilterCombo = GUIFactory.createComboBox();
        searchPanel.add( pmiFilterCombo, c);
        // The values -1, 1 and 0 go to PmiFilterCriteria. Item index 0 (ALL) also keeps
        // pmiTypeCombo disabled in updatePmiTypeCombo.
        pmiFilterCombo.addItem( createComboItem( "ALL", -1));
        pmiFilterCombo.addItem( createComboItem( "WITHPMI", 1));
        pmiFilterCombo.addItem( createComboItem( "WITHOUTPMI", 0));
        pmiFilterCombo.addActionListener( this);

        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 4;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets( 3, 0, 3, 0);
        pmiTypeCombo = GUIFactory.createComboBox();
        searchPanel.add( pmiTypeCombo, c);
        // No action listener is added to this combo; its value is only read when a request or the
        // selected type name is built.
        loadPmiTypes();

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 5;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.CENTER;
        c.gridwidth = 2;
        c.insets = new Insets( 5, 0, 5, 0);
        // createActionButton registers this dialog, so pressing Search reaches the searchButton
        // branch of dialogAction.
        searchButton = createActionButton( "SEARCH");
        searchPanel.add( searchButton, c);

        // attribute section
        CPanel attribPanel = createPanelNB( new BorderLayout(defaultGap, defaultGap));
        attribFiltersTable = GUIFactory.createTable();
        CScrollPane attributeScrollPane = GUIFactory.createScrollPane( attribFiltersTable);
        attributeScrollPane.setPreferredSize( new Dimension( 200, 120));
        attribPanel.add( attributeScrollPane, BorderLayout.CENTER);

        // The model is assigned to the field in the same statement, and it receives the dialog as
        // an argument.
        attribFiltersTable.setModel( attribFiltersModel = new AttribFiltersTableModel(this));
        attribFiltersTable.setAutoResizeMode( 0);
        attribFiltersTable.setPreferredColumnWidth( 0, 24);
        attribFiltersTable.setPreferredColumnWidth( 1, 150);
        attribFiltersTable.setSelectionMode( 0);
        // Action events from this table reach dialogAction, which calls onAttribSelectionChanged
        // to refresh the Edit and Remove buttons.
        attribFiltersTable.addActionListener( this);

        CPanel attributePanel = createButtonColumnPanel();
        addButton = createActionButton( "SM_ADD");
        attributePanel.add( addButton);
        editButton = createActionButton( "EDIT");
        attributePanel.add( editButton);
        removeButton = createActionButton( "REMOVE");
        attributePanel.add( removeButton);

        CPanel eastAttributePanel = createPanelNB( new BorderLayout());
        eastAttributePanel.add( attributePanel, BorderLayout.NORTH);
        attribPanel.add( eastAttributePanel, BorderLayout.EAST);

        // fill search tab panel

        CPanel northPanel = createPanelNB( new BorderLayout( defaultGap, 0));
        northPanel.add( searchPanel, BorderLayout.WEST);
        northPanel.add( createTitledPanel( "ATTRIBUTEFILTERS", attribPanel), BorderLayout.CENTER);
        mainPanel.add( northPanel, BorderLayout.NORTH);

        // search results section
        CPanel resultPanel = createPanelNB( new BorderLayout( defaultGap, defaultGap));
        CScrollPane resultsScrollPane = GUIFactory.createScrollPane();
        resultsScrollPane.setPreferredSize( new Dimension( 400, 160));
        // The table is created and stored in resultTable inside the call that puts it into the
        // scroll pane.
        resultsScrollPane.setViewportView( resultTable = GUIFactory.createTable());
        resultPanel.add( resultsScrollPane, BorderLayout.CENTER);

        resultTable.setModel( resultModel = new ResultTableModel(this));
        resultTable.setAutoResizeMode( 0);
        // Action events drive selection sync through onResultSelectionChanged, and mouse events
        // feed the right-click popup in mouseClicked.
        resultTable.addActionListener( this);
        resultTable.addMouseListener( this);

        // result table columns
        resultTable.setPreferredColumnWidth( 0, 80);
        resultTable.setPreferredColumnWidth( 1, 120);

        CPanel resultsButtonPanel = createButtonColumnPanel();
        exportButton = createActionButton( "EXPORT");
        resultsButtonPanel.add( exportButton);

        CPanel resultsButtonPanelHelper = createPanelNB( new BorderLayout());
        resultsButtonPanelHelper.add( resultsButtonPanel, BorderLayout.NORTH);
        resultPanel.add( resultsButtonPanelHelper, BorderLayout.EAST);

        // With no constraint, BorderLayout places the results panel in the center, so it takes the
        // space left below the north panel.
        mainPanel.add( createTitledPanel( "RESULTS", resultPanel));
    }


    /**  advanced tab
     */
    protected void buildAdvancedTab()
    {
        // volume section

        advancedPanel = createPanelNB( new GridLayout( 2, 1));
        // Two rows of equal height: the volume section above the location section.
        advancedPanel.setBorder( GUIFactory.createEmptyBorder( new Insets( defaultGap, defaultGap, defaultGap, defaultGap)));

        CPanel volumePanel = createPanelNB( new BorderLayout());
        // Left unchecked, so the first updateControlStates disables the volume fields. Toggling it
        // reaches dialogAction, which re-runs updateVolumeControls.
        volumeEnabledCheck = createCheckBoxWithListener( "ENABLED");
        CPanel volumeEnabledPanel = createPanelNB( new BorderLayout());
        volumeEnabledPanel.add( volumeEnabledCheck, BorderLayout.WEST);

        volumePanel.add( createFlowPanel( (Component) volumeEnabledPanel, FlowLayout.LEFT), BorderLayout.NORTH);

        CPanel volumeDimensionGrid = createPanelNB( new GridLayout( 1, 3));
        ((GridLayout)volumeDimensionGrid.getLayout()).setHgap( defaultGap);

        // The min fields start at "0" and the max fields at "1", in the unit selected in
        // volumeUnitsCombo.
        CPanel volumeMinDimensionPanel = createCoordinatePanel( minXField = GUIFactory.createTextField( "0"),
                                                                 minYField = GUIFactory.createTextField( "0"),
                                                                 minZField = GUIFactory.createTextField( "0"));

        volumeDimensionGrid.add( createTitledPanel( "MINIMUMDIMENSIONS", volumeMinDimensionPanel));

        CPanel volumeMaxDimensionPanel = createCoordinatePanel( maxXField = GUIFactory.createTextField( "1"),
                                                                  maxYField = GUIFactory.createTextField( "1"),
                                                                  maxZField = GUIFactory.createTextField( "1"));

        volumeDimensionGrid.add( createTitledPanel( "MAXIMUMDIMENSIONS", volumeMaxDimensionPanel));

        CPanel volumeExtrasPanel = createPanelNB( new GridLayout( 0, 1));
        completelyContainedCheck = createCheckBoxWithListener( "COMPLETELYCONTAINED");
        // Checked by default; its state becomes the last argument of VolumeFilterCriteria.
        completelyContainedCheck.setSelected( true);
        volumeExtrasPanel.add( completelyContainedCheck);

        volumeExtrasPanel.add( GUIFactory.createLabel()); // for spacing

        volumeUnitsCombo = GUIFactory.createComboBox();
        volumeExtrasPanel.add( createLabeledComponent( "UNITS", (Component) volumeUnitsCombo));
        // The model unit is passed directly here because buildDialog sets modelUnit only after the
        // tabs are built.
        volumeUnitsHelper = new UnitComboController( volumeUnitsCombo, 1, Constants.LENGTHUNITS_LIST, null, getModelUnit());
        // The starting unit comes from the profile entry Options/MEASUREMENTUNITS, defaulting to
        // 1. The initial field texts are taken as written in that unit.
        volumeUnits = getProfile().getInteger( "Options", "MEASUREMENTUNITS", 1);
        volumeUnitsHelper.setSelectedUnit( volumeUnits);
        // Both listeners reach onVolUnitsCombo, through dialogAction and through itemStateChanged.
        // A second call finds volumeUnits already equal to the new unit, so convertFieldUnits
        // leaves the text unchanged.
        volumeUnitsCombo.addActionListener( this);
        volumeUnitsCombo.addItemListener( this);

        volumeDimensionGrid.add( volumeExtrasPanel);

        volumePanel.add( volumeDimensionGrid, BorderLayout.CENTER);

        // location section

        CPanel locationPanel = createPanelNB( new BorderLayout());

        CPanel locationEnabledPanel = createPanelNB( new BorderLayout());
        // Like the volume checkbox, it starts unchecked, and dialogAction runs
        // updateLocationControls when it is toggled.
        locationEnabledCheck = createCheckBoxWithListener( "ENABLED");
        locationEnabledPanel.add( locationEnabledCheck, BorderLayout.WEST);
        locationPanel.add( locationEnabledPanel, BorderLayout.NORTH);

        CPanel locationGridPanel = createPanelNB( new GridLayout( 1, 3));
        ((GridLayout)locationGridPanel.getLayout()).setHgap( defaultGap);

        // Point 1 starts at 0,0,0 and point 2 at 1,1,1 in the location unit.
        CPanel locationPoint1Panel = createCoordinatePanel( point1XField = GUIFactory.createTextField( "0"),
                                                             point1YField = GUIFactory.createTextField( "0"),
                                                             point1ZField = GUIFactory.createTextField( "0"));

        locationGridPanel.add( createTitledPanel( "POINT1", locationPoint1Panel));

        CPanel locationPoint2Panel = createCoordinatePanel( point2XField = GUIFactory.createTextField( "1"),
                                                             point2YField = GUIFactory.createTextField( "1"),
                                                             point2ZField = GUIFactory.createTextField( "1"));

        locationGridPanel.add( createTitledPanel( "POINT2", locationPoint2Panel));

        CPanel locationExtrasPanel = createPanelNB( new GridLayout( 0, 1));
        fitsCompletelyCheck = createCheckBoxWithListener( "FITSCOMPLETELY");
        // Checked by default; passed as the last argument of PointFilterCriteria.
        fitsCompletelyCheck.setSelected( true);
        locationExtrasPanel.add( fitsCompletelyCheck);

        locationExtrasPanel.add( GUIFactory.createLabel());// for spacing

        locationUnitsCombo = GUIFactory.createComboBox();
        locationExtrasPanel.add( createLabeledComponent( "UNITS", (Component) locationUnitsCombo));
        locationUnitsHelper = new UnitComboController( locationUnitsCombo, 1, Constants.LENGTHUNITS_LIST, null, getModelUnit());
        // Reads the same profile entry as the volume section, but itemStateChanged saves only the
        // volume unit back to it.
        locationUnits = getProfile().getInteger( "Options", "MEASUREMENTUNITS", 1);
        locationUnitsHelper.setSelectedUnit( locationUnits);
        locationUnitsCombo.addActionListener( this);
        locationUnitsCombo.addItemListener( this);

        locationGridPanel.add( locationExtrasPanel);

        locationPanel.add( locationGridPanel, BorderLayout.CENTER);

        // fill tab

        advancedPanel.add( createTitledPanel( "VOLUME", volumePanel));
        advancedPanel.add( createTitledPanel( "LOCATION", locationPanel));
    }

    /**
     * Three rows of label and field. Column 1 takes all extra width so the fields stretch, and the
     * fields get 2 pixels above and below.
     */
    protected CPanel createCoordinatePanel( CTextField xTextField, CTextField yTextField, CTextField zTextField)
    {
        CPanel panel = createPanelNB( new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.gridx = 0;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        panel.add( GUIFactory.createLabel( "X: "), c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        panel.add( GUIFactory.createLabel( "Y: "), c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        panel.add( GUIFactory.createLabel( "Z: "), c);

        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets( 2, 0, 2, 0);
        panel.add( xTextField, c);


        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets( 2, 0, 2, 0);
        panel.add( yTextField, c);

        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 2;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets( 2, 0, 2, 0);
        panel.add( zTextField, c);

        return panel;
    }

    /**
     * Puts the content in a BorderLayout helper with a 2 pixel top inset and defaultGap on the
     * other sides, inside the panel made by the single-argument createTitledPanel.
     */
    protected CPanel createTitledPanel( String title, CPanel panel)
    {
        CPanel titledPanel = createTitledPanel( title);
        titledPanel.setLayout( new BorderLayout());

        CPanel panelHelper = createPanelNB( new BorderLayout());
        panelHelper.setBorder( GUIFactory.createEmptyBorder( new Insets( 2, defaultGap, defaultGap, defaultGap)));
        panelHelper.add( panel, BorderLayout.CENTER);

        titledPanel.add( panelHelper, BorderLayout.CENTER);
        return titledPanel;
    }

    /** helpers create tabs
     */
    private void buildTabs()
    {
        // The add order fixes the tab indexes: 0 is the main tab and 1 the advanced tab.
        // setTitleAt and the KEY_TAB value saved in getDialogState both depend on this order.
        tabbedPane = GUIFactory.createTabbedPane();

        buildSearchTab();
        buildAdvancedTab();

        tabbedPane.add( mainPanel);
        tabbedPane.setTitleAt( 0, getBundleString( "MAIN3DSEARCH"));

        tabbedPane.add( advancedPanel);
        tabbedPane.setTitleAt( 1, getBundleString( "ADV3DSEARCH"));
    }


    /**
     * The steps run in this order: the base dialog, then the tabs, then the center component, then
     * modelUnit, then the enabled states. Any exception is printed and the build stops at that
     * point. selectionListening is switched on last, so table events raised during construction
     * are ignored.
     */
    protected void buildDialog()
    {
        try
        {
            super.buildDialog();

            buildTabs();

            addCenterComponent( tabbedPane);

            modelUnit = getModelUnit();

            // In read-only mode every control and dialog button is disabled. Otherwise each group
            // is enabled according to the current checkbox and combo values.
            if( readOnly)
                disableControls();
            else
                updateControlStates();


            selectionListening = true;
        }
        catch ( Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes every enabled state from current values. It calls updatePmiTypeCombo after
     * updateFilterControls, so the final state of pmiTypeCombo depends only on whether the PMI
     * filter combo is past its ALL entry.
     */
    public void updateControlStates()
    {
        // volume
        updateVolumeControls();
        // location
        updateLocationControls();

        updateFilterControls();
        updatePmiTypeCombo();

        // export
        exportButton.setEnabled( resultModel.getRowCount() > 0);

        // attributes
        int[] selectedRows = attribFiltersTable.getSelectedRows();
        // Edit needs exactly one selected filter row, and Remove is enabled here only for more
        // than one. onAttribSelectionChanged later enables both for any selection.
        editButton.setEnabled( selectedRows != null && selectedRows.length == 1);
        removeButton.setEnabled( selectedRows != null && selectedRows.length > 1);
    }

    /**
     * Cases follow the order of buttonNames; any other index does nothing.
     */
    protected void buttonAction( int index) {
        switch( index) {
        case 0:
            close();
            break;
        case 1:
            getFrame().showHelp();
            break;
        }
    }


    /**
     * The null checks skip events that arrive before the unit helpers exist. Only a volume unit
     * change is saved to the profile, which buildAdvancedTab reads as the starting unit of both
     * combos.
     */
    public void itemStateChanged( ItemEvent itemEvent)
    {
        if( volumeUnitsHelper != null && itemEvent.getSource() == volumeUnitsCombo)
        {
            onVolUnitsCombo();
            getProfile().addInteger( "Options", "MEASUREMENTUNITS", volumeUnits);
        }
        else if( locationUnitsHelper != null && itemEvent.getSource() == locationUnitsCombo)
            onLocUnitsCombo();
    }

    /**
     * Dispatches each control event by identity of the source, then broadcasts the new state for
     * most sources.
     */
    protected void dialogAction( ActionEvent event)
    {
    	// ignore combo events whose selected item is not a ComboItemInt
    	Object source = event.getSource();
    	if( source instanceof CComboBox) {
    		Object selectedObject = ((CComboBox)source).getCSelectedItem(); 
    		if( !(selectedObject instanceof ComboItemInt)) {
    			return;
    		}
    	}
    	
        // Cleared before dispatch so a flag set by an earlier search or selection change does not
        // leak into the state of an unrelated action.
        searchPerformed = false;
        selectionChanged = false;
        if( source == addButton)
            onAddAttribFilter();
        else if( source == editButton)
            editAttribFilter();
        else if( source == removeButton)
            removeAttribFilters();
        else if( source == searchButton)
        {
        	// Set after onSearch returns, so the applyChanges call at the end of this method
        	// already includes the new rows in the broadcast state.
        	onSearch();
        	searchPerformed = true;
        }
        else if( source == volumeEnabledCheck)
            updateVolumeControls();
        else if( source == locationEnabledCheck)
            updateLocationControls();
        else if( source == typeCombo)
            updateFilterControls();
        else if( source == pmiFilterCombo)
            updatePmiTypeCombo();
        else if ( source == resultTable) {
            // Set after the selection has been pushed to the 3D selector, so the broadcast that
            // follows carries the result rows and the selected indexes.
            onResultSelectionChanged();
            selectionChanged = true;
        }
        else if( source == locationUnitsCombo)
            onLocUnitsCombo();
        else if( source == volumeUnitsCombo)
            onVolUnitsCombo();
        else if ( source == attribFiltersTable)
            onAttribSelectionChanged();
        else if( source == exportButton)
            exportResults();

        // Combos, the tab pane and the two section checkboxes change only local state here and are
        // not broadcast. Any exception from the broadcast is swallowed so event handling
        // continues.
        if( ! ( source instanceof CComboBox) && source != tabbedPane && source != volumeEnabledCheck && source != locationEnabledCheck)
            try {
                applyChanges();
            } catch (Exception e){}
    }

    /**
     * Change events from the change-listener interface broadcast the state without the dispatch or
     * flag reset done in dialogAction.
     */
    public void stateChanged( EventObject event)
    {
        applyChanges();
    }

    /**
     * Fills typeCombo and the parallel typeNames list. Example: searchable definitions A, a PMI
     * type P and B give typeNames "", A, B, PMI and combo values ALL=0, A=1, B=2,
     * PMI=PMI_TYPE_VALUE. P itself only sets hasPmiEntities.
     */
    protected void loadAttributeTypes()
    {
        typeNames.removeAllElements();
        typeNames.addElement( "");

        typeCombo.addItem( createComboItem( "ALL", 0));

        Vue3DController vue3DController = getBean().getController().get3DController();
        int numCount = vue3DController.getEntityDefinitionsNum();
        for( int i = 0; i < numCount; i++)
        {
            VueEntityDefinition definition = vue3DController.getEntityDefinition( i);
            if( definition.isSearchable()) {
                if( !EntityTypeNames.isPmiType( definition.getType())) {
                    typeNames.addElement( definition.getType());
                    // The value is read after the name is appended, so size()-1 is exactly the
                    // index of that name in typeNames.
                    typeCombo.addItem( createComboItem( definition.getType(), typeNames.size() - 1));
                }
                else
                	hasPmiEntities = true;
            }
        }
        // "PMI" is appended to typeNames, but its combo item carries PMI_TYPE_VALUE rather than
        // that index. getSelectedTypeName handles this value separately.
        if( hasPmiEntities) {
            typeNames.addElement( "PMI");
            typeCombo.addItem( createComboItem( "PMI", PMI_TYPE_VALUE));
        }
    }

    /**
     * Same pattern for PMI types only: index 0 is "" for ALL, and each searchable PMI definition
     * adds its type name with its own index as the item value.
     */
    protected void loadPmiTypes()
    {
        pmiTypeNames.removeAllElements();
        pmiTypeNames.addElement( "");

        pmiTypeCombo.addItem( createComboItem( "ALL", 0));

        Vue3DController vue3DController = getBean().getController().get3DController();
        int numCount = vue3DController.getEntityDefinitionsNum();
        for( int i = 0; i < numCount; i++)
        {
            VueEntityDefinition definition = vue3DController.getEntityDefinition( i);
            if( definition.isSearchable() && EntityTypeNames.isPmiType( definition.getType())) {
                pmiTypeNames.addElement( definition.getType());
                pmiTypeCombo.addItem( createComboItem( definition.getType(), pmiTypeNames.size() - 1));
            }
        }
    }

    /**
     * Pairs the bundle label keys with the unit codes 1, 2, 5, 7, 9, 10, 14 and 15. The code, not
     * the label, is what getValue returns.
     */
    protected void addUnitItems( CComboBox comboBox)
    {
        comboBox.addItem( new ComboItemInt( getBundleString( "MEASURE_INCH"), 1));
        comboBox.addItem( new ComboItemInt( getBundleString( "MEASURE_MM"), 2));
        comboBox.addItem( new ComboItemInt( getBundleString( "MEASURE_CMETER"), 5));
        comboBox.addItem( new ComboItemInt( getBundleString( "MEASURE_METER"), 7));
        comboBox.addItem( new ComboItemInt( getBundleString( "MEASURE_FOOT"), 9));
        comboBox.addItem( new ComboItemInt( getBundleString( "MEASURE_YARD"), 10));
        comboBox.addItem( new ComboItemInt( getBundleString( "MEASURE_MICRON"), 14));
        comboBox.addItem( new ComboItemInt( getBundleString( "MEASURE_MICROINCH"), 15));
    }

    /**
     * The label is resolved through getLocalizedText, and the dialog becomes the action listener,
     * so clicks reach dialogAction.
     */
    protected CButton createActionButton( String key)
    {
        CButton btn = GUIFactory.createButton( getLocalizedText( key));
        btn.addActionListener( this);
        return btn;
    }

    // Lets the attribute loading job reach the dialog's bean
    static VueBean getVueBean( SMVueSearchDialog dialog)
    {
        return dialog.getBean();
    }

    /**
     * The key is mapped through getBundleString only; the value is the number later read by
     * getSelectedValue.
     */
    protected ComboItemInt createComboItem( String key, int value)
    {
        return new ComboItemInt( getBundleString( key), value);
    }

    protected CCheckBox createCheckBoxWithListener(String key) {
        CCheckBox cb = createCheckBox(key);
        cb.addActionListener(this);
        return cb;
    }

    /**
     * Assumes the selected item is a ComboItemInt; any other item type throws a
     * ClassCastException, and no selection throws a NullPointerException.
     */
    protected int getSelectedValue( CComboBox comboBox)
    {
        return ((ComboItemInt)comboBox.getCSelectedItem()).getValue();
    }

    /**
     * The first Add disables the whole dialog and queues SearchInitJob on the bean's root job
     * group; no filter dialog opens in that call.
     */
    protected void onAddAttribFilter()
    {
        if( !attributesLoaded)
        {
            setEnabled( false); // all until attributes loaded
            getBean().getRootJobGroup().add( new SearchInitJob(this, "Get entity attributes"));
        }
        else
            addAttribFilter();
    }

    /**
     * Opens the filter dialog with this dialog as an argument and reads its result after show
     * returns. A cancelled dialog or a null criteria leaves the table unchanged.
     */
    protected void addAttribFilter()
    {
        SMVueAttributeFilterDialog dlg = new SMVueAttributeFilterDialog(getFrame(), this);
        dlg.show();
        if(dlg.getResult())
        {
            AttribFilterCriteria criteria = dlg.getCriteria();
            if( criteria != null)
            {
                attribFiltersModel.addItem( criteria);
                attribFiltersTable.updateLayout();
            }
        }
    }

    /**
     * Works on the single selected row; the Edit button is enabled only when a row is selected.
     * The existing criteria is passed in for editing, and on OK the new one replaces column 1 of
     * the same row.
     */
    protected void editAttribFilter()
    {
        int ind = attribFiltersTable.getSelectedRow();
        SMVueAttributeFilterDialog dlg = new SMVueAttributeFilterDialog(getFrame(), this);
        dlg.setEditCriteria( (AttribFilterCriteria)attribFiltersModel.getValueAt( ind, 1));
        dlg.show();
        if(dlg.getResult())
        {
            AttribFilterCriteria criteria = dlg.getCriteria();
            if( criteria != null)
            {
                attribFiltersModel.setValueAt( criteria, ind, 1);
                attribFiltersTable.updateLayout();
            }
        }
    }

    protected void removeAttribFilters()
    {
        // Removing from the highest index down keeps the lower indexes valid. For rows 1 and 3,
        // row 3 goes first, then row 1.
        int[] selectedRows = attribFiltersTable.getSelectedRows();
        for( int i = selectedRows.length -1; i >=0; i--)
            attribFiltersModel.removeItem( selectedRows[i]);
        attribFiltersTable.updateLayout();
    }

    /**
     * The fields, the containment checkbox and the unit combo follow the checkbox; their values
     * are kept while disabled.
     */
    protected void updateVolumeControls()
    {
        boolean enabled = volumeEnabledCheck.isSelected();

        minXField.setEnabled( enabled);
        minYField.setEnabled( enabled);
        minZField.setEnabled( enabled);

        maxXField.setEnabled( enabled);
        maxYField.setEnabled( enabled);
        maxZField.setEnabled( enabled);

        completelyContainedCheck.setEnabled( enabled);
        volumeUnitsCombo.setEnabled( enabled);

    }

    protected void updateLocationControls()
    {
        boolean enabled = locationEnabledCheck.isSelected();

        point1XField.setEnabled( enabled);
        point1YField.setEnabled( enabled);
        point1ZField.setEnabled( enabled);

        point2XField.setEnabled( enabled);
        point2YField.setEnabled( enabled);
        point2ZField.setEnabled( enabled);

        fitsCompletelyCheck.setEnabled( enabled);
        locationUnitsCombo.setEnabled( enabled);
    }

    /**
     * Builds the request in a fixed order: the selection criterion, then type, PMI, each ticked
     * attribute filter, volume and location.
     */
    public SearchRequest generateSearchRequest()
    {
        SearchRequest request = new SearchRequest();

        // Always added, so even an all-default search carries the -1 "ALL" selection value.
        request.addCriteria(new TypeFilterCriteria(getSelectedValue( selectionCombo)));

        // Value 0 is the ALL entry and adds no type criterion. The PMI item passes this test, and
        // its name comes from getSelectedTypeName as "PMI" or a chosen PMI type.
        if( getSelectedValue( typeCombo) > 0)
            request.addCriteria( new AttribTypeFilterCriteria( getSelectedTypeName()));

        // The enabled state stands in for "applies": updateFilterControls disables the PMI filter
        // when there are no PMI entities or when PMI itself is the chosen type.
        if( pmiFilterCombo.isEnabled()) {
            PmiFilterCriteria criteria;
            request.addCriteria(criteria = new PmiFilterCriteria( getSelectedValue( pmiFilterCombo)));
            if( pmiTypeCombo.isEnabled()) {
                int value = getSelectedValue( pmiTypeCombo);
                // 0 is the ALL entry and leaves the PMI type unset; any other value indexes
                // pmiTypeNames, as built by loadPmiTypes.
                if( value > 0)
                    criteria.setPmiType( (String)pmiTypeNames.elementAt( value));
            }
        }

        for( int i = 0; i < attribFiltersModel.getRowCount(); i++)
        {
            // Only rows whose column 0 flag is true contribute their criteria; unticked filters
            // stay in the table but are skipped.
            if( ((Boolean)attribFiltersModel.getValueAt( i, 0)).booleanValue())
                request.addCriteria((AttribFilterCriteria)attribFiltersModel.getValueAt( i, 1));
        }

        // Each bound is read through readFieldInUnits, so the criteria always hold model units
        // whatever unit the user typed in. An unparsable field becomes 0.0.
        if( volumeEnabledCheck.isSelected())
            request.addCriteria(new VolumeFilterCriteria(
                    readFieldInUnits( minXField, volumeUnits),
                    readFieldInUnits( minYField, volumeUnits),
                    readFieldInUnits( minZField, volumeUnits),
                    readFieldInUnits( maxXField, volumeUnits),
                    readFieldInUnits( maxYField, volumeUnits),
                    readFieldInUnits( maxZField, volumeUnits),
                    completelyContainedCheck.isSelected()));

        if( locationEnabledCheck.isSelected())
            request.addCriteria(new PointFilterCriteria(
                    new PAN_CtlPoint( readFieldInUnits( point1XField, locationUnits),
                                         readFieldInUnits( point1YField, locationUnits),
                                         readFieldInUnits( point1ZField, locationUnits)),
                    new PAN_CtlPoint( readFieldInUnits( point2XField, locationUnits),
                                         readFieldInUnits( point2YField, locationUnits),
                                         readFieldInUnits( point2ZField, locationUnits)),
                    fitsCompletelyCheck.isSelected()));
        return request;
    }

    /**
     * Clears the old rows first, so a search that returns false leaves the table empty and the
     * Export button disabled.
     */
    public void onSearch()
    {
        EntityTypeNames searchVisitor = new EntityTypeNames( getBean());
        clearResults();
        boolean result = searchVisitor.search( generateSearchRequest());

        if( result)
        {
            // Parents are added only when the checkbox is both enabled (ALL or PMI type) and
            // ticked, so a ticked but disabled box has no effect.
            if( showParentCheck.isEnabled() && showParentCheck.isSelected())
                searchVisitor.addParentEntities();

            Vector rootEntities = searchVisitor.getResults();
            for( int i = 0; i < rootEntities.size(); i++)
            {
                VueEntity entity = (VueEntity)rootEntities.elementAt( i);
                resultModel.addItem( entity);
            }
        }
        resultTable.updateLayout();
        exportButton.setEnabled( resultModel.getRowCount() > 0);
    }

    /**
     * Listening is turned off around the clear so emptying the selection does not call
     * selectEntities with an empty array.
     */
    protected void clearResults()
    {
        selectionListening = false;
        resultModel.removeAll();
        resultTable.clearSelection();
        selectionListening = true;
    }

    /**
     * Index 0 is ALL, so the PMI type combo is enabled only for WITHPMI or WITHOUTPMI.
     */
    protected void updatePmiTypeCombo() {
    	pmiTypeCombo.setEnabled( pmiFilterCombo.getSelectedIndex() > 0);
    }

    /**
     * Example: with PMI entities present and the PMI item chosen, the PMI filter is disabled, the
     * parent checkbox enabled and the PMI type combo enabled. With type A chosen, the PMI filter
     * is enabled, the parent checkbox disabled and the type combo follows the filter.
     */
    protected void updateFilterControls()
    {
        ComboItemInt attributeTypeSelected = (ComboItemInt)typeCombo.getCSelectedItem();
        // PMI filters combo
        if( attributeTypeSelected != null && pmiFilterCombo != null) {
            pmiFilterCombo.setEnabled( hasPmiEntities && attributeTypeSelected.getValue() != PMI_TYPE_VALUE);
            showParentCheck.setEnabled( hasPmiEntities &&
            		(attributeTypeSelected.getValue() == PMI_TYPE_VALUE || attributeTypeSelected.getValue() == 0));
        }
        // PMI type combo
        if( attributeTypeSelected != null && pmiTypeCombo != null) {
            if( attributeTypeSelected.getValue() == PMI_TYPE_VALUE) {
                pmiTypeCombo.setEnabled( true);
            }
            else {
                updatePmiTypeCombo();
            }
        }
    }

    /**
     * Pushes the entities of the selected live rows to the 3D selector. Restored String rows
     * contribute nothing.
     */
    protected void onResultSelectionChanged()
    {
        if( selectionListening)
            selectEntities( getSelectedResultEnt());
    }

    /**
     * Any selected row enables both buttons; no selection (row -1) disables both.
     */
    protected void onAttribSelectionChanged()
    {
        boolean enabled = attribFiltersTable.getSelectedRow() >= 0;
        editButton.setEnabled( enabled);
        removeButton.setEnabled( enabled);
    }

    /**
     * Writes the result table as two-column CSV with a header row taken from the model's column
     * names. Cancelling the chooser or getting no file returns without writing.
     */
    protected void exportResults()
    {
        CFileChooser dlg = GUIFactory.createFileChooser();
        dlg.addExtensionFilter(".csv", "CSV files");
        dlg.setFile("export.csv");

        String filepath = null;
        int retval = dlg.showSaveDialog( getFrame(), getBundleString( "SEARCH_EXPORT"));
        // Only a return value of 0 is treated as a confirmed save; any other value leaves filepath
        // null.
        if( retval == 0) {
            File selectedFile = dlg.getSelectedFile();
            if( selectedFile != null)
                filepath = selectedFile.getPath();
        }

        if( filepath == null)
            return;

        try
        {
            FileOutputStream fos = new FileOutputStream( filepath);
            OutputStreamWriter out =  new OutputStreamWriter( fos);
            BufferedWriter bw = new BufferedWriter( out);
            PrintWriter pw = new PrintWriter( bw);

            // headers
            pw.println( resultModel.getColumnName( 0) + ',' + resultModel.getColumnName( 1));

            for( int i = 0; i < resultModel.getRowCount(); i++)
            {
                String type = resultModel.getValueAt( i, 0).toString();
                String name = resultModel.getValueAt( i, 1).toString();

                // Wraps names that contain a comma in double quotes when they are longer than two
                // characters and neither start nor end with a quote. For example, a,bc becomes
                // "a,bc". Types are written as they are.
                if( name.indexOf( ',') >= 0 && name.length() > 2 && name.charAt( 0) != '"' && name.charAt( name.length() - 1) != '"')
                    name = '"' + name + '"'; // name + quotations

                String scvline = type + "," + name;
                pw.println( scvline);
            }
            // Closing the PrintWriter flushes the BufferedWriter chain down to the file.
            pw.close();
        }
        catch( Exception e)
        {
            // Any failure while opening or writing is reported to the user through Messages.error
            // instead of being thrown.
            Messages.error( "Error while export data to file", e);
        }
    }

    /**
     * The returned array can be shorter than the selection and is empty when nothing live is
     * selected; the entity order follows the selected row order.
     */
    public VueEntity[] getSelectedResultEnt() {
        int[] selected = resultTable.getSelectedRows();
        // Rows restored from dialog state hold a String in column 1 and have no entity.
        Vector ents = new Vector( selected.length);
        for( int i = 0; i < selected.length; i++)
            if( resultModel.getValueAt( selected[ i], 1) instanceof TableVueEntity)
                ents.addElement( ((TableVueEntity)resultModel.getValueAt( selected[ i], 1)).getEntity());
        VueEntity retval[] = new VueEntity[ ents.size()];
        ents.copyInto( retval);
        return retval;
    }

    /**
     * Empty: selection changes are handled through the tables' action events in dialogAction.
     */
    public void valueChanged(EventObject event){}

    /**
     * Converts only when the source unit differs from modelUnit, using the ratio of the two
     * conversion factors; equal units return the parsed number unchanged. A parse failure yields
     * 0.0 rather than an error.
     */
    protected double readFieldInUnits( CTextField textField, int sourceUnit)
    {
        try
        {
            double ret = Util.parseDouble( textField.getText());
            if( sourceUnit != modelUnit)
                ret *= Util.getConversionFactor( modelUnit) / Util.getConversionFactor( sourceUnit, -1.0, modelUnit);
            return ret;
        }
        catch( ParseException e){
            return 0.0;
        }
    }

    /**
     * Rewrites the field text in the new unit, formatted through formatNumber. Equal units or
     * unparsable text leave the field untouched.
     */
    protected void convertFieldUnits( CTextField textField, int prevUnit, int destUnit)
    {
        try
        {
            double value = Util.parseDouble( textField.getText());
            if( prevUnit != destUnit)
                textField.setText( formatNumber( value * (Util.getConversionFactor( destUnit) /
                                                           Util.getConversionFactor( prevUnit, -1.0, modelUnit))));
        }
        catch( ParseException e){}
    }

    public void onLocUnitsCombo()
    {
        // The unit code of the selected entry is used for both the conversion and locationUnits.
        int newUnit = locationUnitsHelper.getValueAt( locationUnitsCombo.getSelectedIndex());
        // Each field is converted from the old locationUnits first; updating locationUnits before
        // these calls would make every conversion a no-op.
        convertFieldUnits( point1XField, locationUnits, newUnit);
        convertFieldUnits( point1YField, locationUnits, newUnit);
        convertFieldUnits( point1ZField, locationUnits, newUnit);

        convertFieldUnits( point2XField, locationUnits, newUnit);
        convertFieldUnits( point2YField, locationUnits, newUnit);
        convertFieldUnits( point2ZField, locationUnits, newUnit);

        locationUnits = newUnit;
    }

    public void onVolUnitsCombo()
    {
        // The unit code of the selected entry is used for both the conversion and volumeUnits.
        int newUnit = volumeUnitsHelper.getValueAt( volumeUnitsCombo.getSelectedIndex());
        // Same order as the location handler: convert from the current volumeUnits, and only then
        // store the new code.
        convertFieldUnits( minXField, volumeUnits, newUnit);
        convertFieldUnits( minYField, volumeUnits, newUnit);
        convertFieldUnits( minZField, volumeUnits, newUnit);

        convertFieldUnits( maxXField, volumeUnits, newUnit);
        convertFieldUnits( maxYField, volumeUnits, newUnit);
        convertFieldUnits( maxZField, volumeUnits, newUnit);

        volumeUnits = newUnit;
    }

    /**
     * Sets the visibility user attribute on the given entity only; the child entities are not
     * touched here.
     */
    public void setEntVisible( VueEntity entity, boolean checked) {
        entity.getEntityAttributes().setUserAttribute( VueEntityAttributes.ATTRIB_VISIBILITY, checked ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Hides the root first and then shows the given entities. The reverse order would let the root
     * call override the entities just shown.
     */
    public void hideRest( VueEntity[] entities)
    {
        VueEntity rootEnt = getBean().getController().get3DController().getVueEntity();
        setEntVisible( rootEnt, false);
        showEntities( entities);
    }

    /**
     * Hides the model by clearing visibility on the root entity.
     */
    public void hideAll()
    {
        VueEntity rootEnt = getBean().getController().get3DController().getVueEntity();
        setEntVisible( rootEnt, false);
    }

    /**
     * Shows the model by setting visibility on the root entity.
     */
    public void showAll()
    {
        VueEntity rootEnt = getBean().getController().get3DController().getVueEntity();
        setEntVisible( rootEnt, true);
    }

    /**
     * A null array does nothing.
     */
    protected void showEntities( VueEntity[] entities) {
        if( entities != null) {
            for( int i = 0; i < entities.length; i++)
                setEntVisible( entities[ i], true);
        }
    }

    /**
     * Replaces the 3D selector's contents with the given entities.
     */
    protected void selectEntities( VueEntity[] entities) {
        getBean().getController().get3DController().getSelector().set( entities);
    }

    /**
     * Takes effect only if called before buildDialog, which is the only place readOnly is read.
     */
    public void setReadOnly( boolean set) {
        readOnly = set;
    }

    /**
     * Returns the effective name attribute as text, or an empty string when the entity has no
     * attributes or no name.
     */
    public static String getEntityName( VueEntity entity)
    {
        VueEntityAttributes attributes = entity.getEntityAttributes();
        if( attributes != null && attributes.getEffectiveAttribute( VueEntityAttributes.ATTRIB_NAME) != null)
            return attributes.getEffectiveAttribute( VueEntityAttributes.ATTRIB_NAME).toString();
        return "";
    }

    /**
     * Collects the searchable attribute definitions of the currently selected type, keeping the
     * first definition of each name. An empty type name takes every searchable definition. "PMI"
     * selects definitions by getClearEntityType, and any other name must match the definition type
     * exactly.
     */
    public Vector getAttributes()
    {
        Vector retval = new Vector();
        String searchType = getSelectedTypeName();
        Vue3DController vue3DController = getBean().getController().get3DController();
        int numCount = vue3DController.getEntityDefinitionsNum();
        for( int i = 0; i < numCount; i++)
        {
            VueEntityDefinition definition = vue3DController.getEntityDefinition( i);
            if( definition.isSearchable())
            {
                if( searchType.length() <= 0 ||
                    (searchType.equalsIgnoreCase( "PMI")
                        ? EntityTypeNames.getClearEntityType( definition.getType()) == 5
                        : searchType.equals( definition.getType())))
                {
                    Enumeration enumeration = definition.getAttributes();
                    while( enumeration.hasMoreElements())
                    {
                        VueEntityDefinitionAttribute attributeDef =
                            (VueEntityDefinitionAttribute) enumeration.nextElement();
                        if( attributeDef.isSearchable())
                            if( !containsAttribName( retval, attributeDef.getName()))
                                retval.addElement( attributeDef);
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Linear scan by attribute name; returns true on the first match.
     */
    private boolean containsAttribName(Vector vector, String name)
    {
        for( int i = 0; i < vector.size(); i++)
            if( ((VueEntityDefinitionAttribute)vector.elementAt( i)).getName().equals( name))
                return true;
        return false;
    }

    /**
     * Examples: ALL gives typeNames[0], the empty string; type value 2 gives typeNames[2]; PMI
     * with the PMI type ALL gives "PMI"; PMI with PMI type 1 gives pmiTypeNames[1].
     */
    protected String getSelectedTypeName()
    {
        int selectedTypeInd = getSelectedValue( typeCombo);
        // PMI item selected: use the chosen PMI type, if any
        if( selectedTypeInd == PMI_TYPE_VALUE) {
        	if( getSelectedValue( pmiTypeCombo) > 0)
        		return (String)pmiTypeNames.elementAt( getSelectedValue( pmiTypeCombo));
        	return "PMI";
        }
        return (String)typeNames.elementAt( selectedTypeInd);
    }

    /**
     * Collects the distinct values of one attribute, as strings, over all descendants of the root
     * entity that match the selected type. Entities without the attribute are skipped.
     */
    public Vector getAttributeValues( String attributeName)
    {
        String searchType = getSelectedTypeName();
        Vector vector = new Vector(20);
        VueEntity rootEnt = getBean().getController().get3DController().getVueEntity();

        VueEntity[] rootEntities =
            rootEnt.getDescendants(new EntityTypeFilter());

        if( rootEntities != null)
        {
            for( int i = 0; i < rootEntities.length; i++)
            {
                if( EntityTypeNames.matchesType( searchType, rootEntities[ i]))
                {
                    Object attributeValue = rootEntities[i]
                            .getEntityAttributes().getEffectiveAttribute(
                                    attributeName);
                    if( attributeValue != null)
                    {
                        String value = attributeValue.toString();
                        // Colors are written as their components, so pure red becomes "(255, 0,
                        // 0)" rather than the Color's default string.
                        if( attributeValue instanceof Color)
                        {
                            Color tmpColor = ((Color)attributeValue);
                            value = "("
                                + tmpColor.getRed() + ", "
                                + tmpColor.getGreen() + ", "
                                + tmpColor.getBlue() + ")";
                        }

                        // Duplicates are removed by string equality, and the first occurrence
                        // order is kept.
                        if( !vector.contains( value))
                            vector.addElement( value);
                    }
                }
            }
        }
        return vector;
    }

    /**
     * Used by buildDialog in read-only mode: every input, both tables and all dialog buttons are
     * disabled, including Close and Help.
     */
    public void disableControls() {
	    //buttons
	    addButton.setEnabled( false);
	    editButton.setEnabled( false);
	    removeButton.setEnabled( false);
	    attribFiltersTable.setEnabled( false);
	    exportButton.setEnabled( false);
	    searchButton.setEnabled( false);
	    selectionCombo.setEnabled( false);
	    typeCombo.setEnabled( false);
        pmiFilterCombo.setEnabled( false);
        pmiTypeCombo.setEnabled( false);
        showParentCheck.setEnabled( false);
	    volumeEnabledCheck.setEnabled( false);
	    locationEnabledCheck.setEnabled( false);
	    completelyContainedCheck.setEnabled( false);
	    fitsCompletelyCheck.setEnabled( false);
	    volumeUnitsCombo.setEnabled( false);
	    locationUnitsCombo.setEnabled( false);
	    resultTable.setEnabled( false);
	    //volume text fields
        minXField.setEnabled( false);
        minYField.setEnabled( false);
        minZField.setEnabled( false);
        maxXField.setEnabled( false);
        maxYField.setEnabled( false);
        maxZField.setEnabled( false);
        //location text fields
        point1XField.setEnabled( false);
        point1YField.setEnabled( false);
        point1ZField.setEnabled( false);
        point2XField.setEnabled( false);
        point2YField.setEnabled( false);
        point2ZField.setEnabled( false);
        // all buttons
        for( int i = 0; i < getButtonCount(); i++)
            getButton( i).setEnabled( false);
    }

    /**
     * Only mouseClicked does anything; the other mouse callbacks are required by the interface.
     */
    public void mousePressed(MouseEvent e){}
    public void mouseReleased(MouseEvent e){}
    public void mouseEntered(MouseEvent e){}
    public void mouseExited(MouseEvent e){}
    /**
     * On a right click, if the frame has a SEARCH3D popup, the selected result entities become the
     * 3D selection before the menu is shown at the click point. Without the popup, nothing
     * changes.
     */
    public void mouseClicked(MouseEvent e)
    {
        if( Util.isRightButtonPressed( e))
        {
            CPopupMenu menu = getFrame().getPopupMenu( "SEARCH3D");

            if( menu != null)
            {
                // select when invoking menu
                getBean().getController().get3DController().getSelector().set( getSelectedResultEnt());
                menu.show( e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Broadcasts state 0; getDialogState adds the result rows only when searchPerformed or
     * selectionChanged is set.
     */
    private void applyChanges()
    {
        broadcastDialogState( 0);
    }

    protected int getDialogType() {
    	return 6;
    }

    /**
     * The result rows, their selection and the active tab are not listed here; getDialogState adds
     * them to the state Hashtable instead.
     */
    protected CComponent[] getStateComponents(){
        return new CComponent[] { selectionCombo, typeCombo, pmiFilterCombo, pmiTypeCombo, showParentCheck,
                                  volumeEnabledCheck, locationEnabledCheck, completelyContainedCheck, fitsCompletelyCheck,
                                  volumeUnitsCombo, locationUnitsCombo,
                                  minXField, minYField, minZField, maxXField, maxYField, maxZField,
                                  point1XField, point1YField, point1ZField, point2XField, point2YField, point2ZField};
    }

    /**
     * Adds extras only when the base state is a Hashtable and a search or result selection just
     * happened. The rows are stored as pairs of type and name strings, so the state holds no
     * entity objects.
     */
    public DialogState getDialogState(int index)
    {
        DialogState state = super.getDialogState( index);

        Object dataObj = state.getState();
        if( dataObj != null && dataObj instanceof Hashtable && (searchPerformed || selectionChanged ))
        {
            Hashtable hashTable = (Hashtable)dataObj;
            // selected tab
            hashTable.put( new Integer( KEY_TAB),
                tabbedPane.getSelectedComponent() == advancedPanel ? new Integer( 1) : new Integer( 0));

            // Sized to the row count; each row is copied into a new String array, so later table
            // changes do not alter the saved state.
            Vector results = new Vector(resultModel.getRowCount()); // put copy

            for( int i = 0; i < resultModel.getRowCount(); i++)
            {
                String[] row = new String[2];
                row[0] = resultModel.getValueAt( i, 0).toString();
                row[1] = resultModel.getValueAt( i, 1).toString();
                results.addElement( row);
            }
            hashTable.put( new Integer( KEY_RESULTS), results);
            hashTable.put( new Integer( KEY_SELECTED_ROWS), resultTable.getSelectedRows());
        }
        return state;
    }

    /**
     * Restores the tab, then the rows, then the selection, and finally hands the state to the base
     * class. Missing keys leave that part as it is.
     */
    public void setDialogState( DialogState dialogState)
    {
        Object dataObj = dialogState.getState();

        if( dataObj != null && dataObj instanceof Hashtable)
        {
            Hashtable hashTable = (Hashtable)dataObj;

            // tab selected
            Object tmp = hashTable.get( new Integer( KEY_TAB));
            if( tmp != null)
                tabbedPane.setSelectedIndex( ((Integer)tmp).intValue());

            tmp = hashTable.get( new Integer( KEY_RESULTS));
            if( tmp != null)
            {
                Vector results = (Vector)tmp;
                clearResults();

                for( int i = 0; i < results.size(); i++)
                {
                    String[] row = (String[])results.elementAt( i);
                    // Restored rows hold Strings, not TableVueEntity values, so
                    // getSelectedResultEnt skips them. Each row is selected as it is added.
                    resultModel.addItem( row[0], row[1]);
                    resultTable.select( i); // select all
                }
                // update layout
                resultTable.updateLayout();
            }

            // selected results
            tmp = hashTable.get( new Integer( KEY_SELECTED_ROWS));
            if( tmp != null)
            {
                // The saved selection replaces the select-all done while the rows were rebuilt.
                resultTable.clearSelection();
                int[] selectedRows = (int[])tmp;
                for( int i = 0; i < selectedRows.length; i++)
                    resultTable.select( selectedRows[i]);
                resultTable.updateLayout();
            }
        }
        super.setDialogState( dialogState);
    }

    /**
     * Uses the insertion units from the bean's file info, and falls back to the profile's default
     * file unit when they equal 65535.
     */
    public int getModelUnit() {
        int insertionUnits = getBean().getFileInfo().getInsertion().units;

        if ( insertionUnits == 65535) {    // if unset
            insertionUnits = getDefaultFileUnit();
        }
        return insertionUnits;
    }

    public int getDefaultFileUnit() {
        // Profile entry Options/DEFAULTFILEUNITS, defaulting to 1.
        return getProfile().getInteger( "Options", "DEFAULTFILEUNITS", 1);
    }

    // access profile
    protected Profile getProfile() {
        // All profile reads and writes in this dialog go through the frame's profile.
        return getFrame().getProfile();
    }

    // gives package classes access to the dialog's bean
    static VueBean getDialogBean( SMVueSearchDialog dialog) {
        return dialog.getBean();
    }
}
