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
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.job.Job;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.smaction.dialogs.units.UnitComboBinding;
import com.melsanor.smaction.search.AttributeCriterion;
import com.melsanor.smaction.search.EntitySearcher;
import com.melsanor.smaction.search.LocationCriterion;
import com.melsanor.smaction.search.PmiCriterion;
import com.melsanor.smaction.search.SearchRequest;
import com.melsanor.smaction.search.SelectionCriterion;
import com.melsanor.smaction.search.TextCriterion;
import com.melsanor.smaction.search.TypeCriterion;
import com.melsanor.smaction.search.VolumeCriterion;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue3DController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Window;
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

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Dialog for searching entities in 3D document.
 */
public class SMVueSearchDialog extends VueBasicDialog implements CChangeListener, CListSelectionListener, ItemListener,
															 MouseListener{
	
	/** Standard dialog buttons. */
	private static final String[] dialogButtons = {"CLOSE", "HELP"};
	
	/** Default component gap. */
	protected static final int defaultGap   = 7;
	
	protected static final int STATE_TAB_INDEX_KEY     = 200;
	protected static final int STATE_RESULTS_KEY       = 201;
	protected static final int STATE_SELECTED_ROWS_KEY = 202;

	protected static final int PMI_TYPE_CODE = 10000;
	
	/** Main tabbed pane. */
	protected CTabbedPane tabbedPane = null;
	
	/** Panel containing controls for main tab. */
	protected CPanel mainPanel = null;
	
	/** Panel containing controls for advanced tab. */
	protected CPanel advancedPanel = null;
	
	/** Text field for text contain search. */
	protected CTextField containsTextField = null;
	
	/** Button for text search options. */
	protected CButton optionsButton = null;
	
	/** Button for adding new filter. */
	protected CButton addFilterButton = null;
	
	/** Button for editing existing filter. */
	protected CButton editFilterButton = null;
	
	/** Button for removing existing filter. */
	protected CButton removeFilterButton = null;
	
	/** Table of attribute filters. */
	protected CTable filtersTable = null;
	
	/** Filters table model. */
	protected AttribFiltersTableModel filtersModel = null;
	
	/** Button for export searching results. */
	protected CButton exportButton = null;
	
	/** Button for starting search. */
	protected CButton searchButton = null;
	
	/** Combo box for selecting searching entities by selected status. */
	protected CComboBox selectionCombo = null;
	
	/** Combo box for selecting searching entities by type. */
	protected CComboBox typeCombo = null;
	
	/** Combo box for PMI filter */
	protected CComboBox pmiFilterCombo = null;
	
	/** Combo box for PMI type */
	protected CComboBox pmiTypeCombo = null;
	
	/** Checkbox for toggle "Show parent entity in results". */
	protected CCheckBox showParentCheck = null;
	
	/** Checkbox for toggle search by volume. */
	protected CCheckBox volumeEnabledCheck = null;
	
	/** Checkbox for toggle search by location. */
	protected CCheckBox locationEnabledCheck = null;
	
	/** Checkbox for toggle "Completely contained". */
	protected CCheckBox completelyContainedCheck = null;
	
	/** Checkbox for toggle "Fits completely". */
	protected CCheckBox fitsCompletelyCheck = null;
	
	/** Combo box for selecting volume units. */
	protected CComboBox volumeUnitsCombo = null;
	
	/** Unit binding for volume combo box. */
	protected UnitComboBinding volumeUnitHelper;
	
	/** Currently selected volume units. */
	protected int volumeUnit;
	
	/** Combo box for selecting location units. */
	protected CComboBox locationUnitsCombo = null;
	
	/** Unit binding for location combo box. */
	protected UnitComboBinding locationUnitHelper;
	
	/** Currently selected location units. */
	protected int locationUnit;
	
	/** Results table. */
	protected CTable resultsTable = null;
	
	/** Result table model. */
	protected ResultTableModel resultsModel = null;
	
	/** Volume min X text field. */
	protected CTextField minXField = null;
	
	/** Volume min Y text field. */
	protected CTextField minYField = null;
	
	/** Volume min Z text field. */
	protected CTextField minZField = null;
	
	/** Volume max X text field. */
	protected CTextField maxXField = null;
	
	/** Volume max Y text field. */
	protected CTextField maxYField = null;
	
	/** Volume max Z text field. */
	protected CTextField maxZField = null;
	
	/** Location point 1 X text field. */
	protected CTextField point1XField = null;
	
	/** Location point 1 Y text field. */
	protected CTextField point1YField = null;
	
	/** Location point 1 Z text field. */
	protected CTextField point1ZField = null;
	
	/** Location point 2 X text field. */
	protected CTextField point2XField = null;
	
	/** Location point 2 Y text field. */
	protected CTextField point2YField = null;
	
	/** Location point 2 Z text field. */
	protected CTextField point2ZField = null;
	
	/** Units of the model. */
	protected int modelUnit;
	
	/** <code>true</code> when the dialog is read only and 3D document cannot be changed. */
	protected boolean readOnly = false;
	
	protected boolean searchPressed = false;
	
	protected boolean resultsSelectionPending = false;
	
	/** Vector of entity type keys */
	protected Vector typeKeys = new Vector(15);
	
	/** Vector of entity PMI type keys */
	protected Vector pmiTypeKeys = new Vector(15);
	
	protected boolean resultsDirty = false;
	
	/** <code>true</code> if PMI label entities are available for searching. */
	protected boolean pmiAvailable = false;
	
	/** <code>true</code> if enabled synchronizing search results selection and view selection. */
	protected boolean selectionSyncEnabled = false;
	
	protected int textSearchOption = 2;
  
	/**
	 * Creates a new 3D search dialog.
	 */
	public SMVueSearchDialog(Window parent) {
		super(parent, "3DSEARCHDLGTITLE", null, dialogButtons, false);
		setModal(false);
	}
	
	/**
	 * Creates a panel consists of CComponent with label next to it.
	 */
	protected CPanel labeledComponent(String caption, Component component) {
		CPanel container = this.createPanelNB(new StackLayout(1, 3, 0, 0));
		CPanel panel = this.createPanelNB(new BorderLayout());
		CLabel label = GUIFactory.createLabel(localizedText(caption));
		label.setBorder(GUIFactory.createEmptyBorder( new Insets(0, 0, 0, 2)));
		panel.add((Component) label, BorderLayout.LINE_START);
		panel.add(component, BorderLayout.CENTER);
		container.add((Component) panel);
		return container;
	}
	protected CPanel labeledCombo(String caption, CComboBox combo) {
		CPanel container = this.createPanelNB(new StackLayout(1, 3, 0, 0));
		CPanel panel = this.createPanelNB(new BorderLayout());
		panel.add((Component) GUIFactory.createLabel(caption), BorderLayout.LINE_START);
		panel.add((Component) combo, BorderLayout.CENTER);
		container.add((Component) panel);
		return container;
	}
	protected CPanel flowPanel(Component component, int align) {
		CPanel panel = this.createPanelNB(new FlowLayout(align));
		panel.add(component);
		return panel;
	}
	
	/**
	 * Creates a panel with no border.
	 */
	public CPanel createPanelNB(LayoutManager layout) {
		CPanel panel = GUIFactory.createPanel(layout);
		panel.setBorder(null);
		return panel;
	}
	
	protected CPanel createGridPanel() {
		GridLayout layout = new GridLayout(0, 1);
		layout.setVgap(defaultGap);
		return this.createPanelNB(layout);
	}
	
	/**
	 * Returns localized text for specified its resource key.
	 */
	protected String localizedText(String key) {
		return Resources.getText(this.getResource(key));
	}
	
	/**
	 * Creates label and sets its text to localized value from dialog's resources
	 * by specified key..
	 */
	protected CLabel createLabel(String key) {
			return GUIFactory.createLabel(localizedText(key));
	}
	
	/**
	 * Creates selection/type/filter panel.
	 */
	protected void buildMainTab() {
		this.mainPanel = this.createPanelNB(new BorderLayout());
		this.mainPanel.setBorder(GUIFactory.createEmptyBorder( new Insets(7, 7, 7, 7)));
		
		CPanel leftColumn = this.createPanelNB(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = 0;
		constraints.gridx = 0;
		constraints.weightx = 0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(0, 0, 0, 3);
		leftColumn.add((Component) createLabel("SELECTION_"), constraints);
		
		constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.weightx = 0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(0, 0, 0, 3);
		leftColumn.add((Component) createLabel("TYPE_"), constraints);
		
		constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.weightx = 0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridwidth = 2;
		constraints.insets = new Insets(3, 0, 3, 0);
		showParentCheck = createCheckBox("SHOWPMIPARENTENTITYINRESULTS");
		leftColumn.add((Component) showParentCheck, constraints);

		constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.weightx = 0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(0, 0, 0, 3);
		leftColumn.add((Component) createLabel("PMIFILTER_"), constraints);

		constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 4;
		constraints.weightx = 0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(0, 0, 0, 3);
		leftColumn.add((Component) createLabel("PMITYPE_"), constraints);

		constraints = new GridBagConstraints();
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(3, 0, 3, 0);
		selectionCombo = GUIFactory.createComboBox();
		((Component) selectionCombo).getAccessibleContext().setAccessibleName(localizedText("SELECTION_"));
		selectionCombo.addItem(createComboItem("ALL", -1));
		selectionCombo.addItem(createComboItem("SELECTED", 1));
		selectionCombo.addItem(createComboItem("NOTSELECTED", 0));
		leftColumn.add((Component) selectionCombo, constraints);
		
		constraints = new GridBagConstraints();
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(3, 0, 3, 0);
		typeCombo = GUIFactory.createComboBox();
		((Component) typeCombo).getAccessibleContext().setAccessibleName(localizedText("TYPE_"));
		populateTypeCombo();
		typeCombo.addActionListener(this);
		leftColumn.add((Component) typeCombo, constraints);

		constraints = new GridBagConstraints();
		constraints.gridx = 1;
		constraints.gridy = 3;
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(3, 0, 3, 0);
		pmiFilterCombo = GUIFactory.createComboBox();
		((Component) pmiFilterCombo).getAccessibleContext().setAccessibleName(localizedText("PMIFILTER_"));
		pmiFilterCombo.addItem(createComboItem("ALL", -1));
		pmiFilterCombo.addItem(createComboItem("WITHPMI", 1));
		pmiFilterCombo.addItem(createComboItem("WITHOUTPMI", 0));
		pmiFilterCombo.addActionListener(this);
		leftColumn.add((Component) pmiFilterCombo, constraints);

		constraints = new GridBagConstraints();
		constraints.gridx = 1;
		constraints.gridy = 4;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(3, 0, 3, 0);
		pmiTypeCombo = GUIFactory.createComboBox();
		((Component) pmiTypeCombo).getAccessibleContext().setAccessibleName(localizedText("PMITYPE_"));
		leftColumn.add((Component) pmiTypeCombo, constraints);
		populatePmiTypeCombo();
		
		constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 5;
		constraints.weightx = 0;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.gridwidth = 2;
		constraints.insets = new Insets(5, 0, 5, 0);
		searchButton = createButton("SEARCH");
		leftColumn.add((Component) searchButton, constraints);
		setDefaultButton(searchButton);
		
		CPanel containsPanel = this.createPanelNB(new BorderLayout(defaultGap, defaultGap));
		containsTextField    = GUIFactory.createTextField("");
		((Component) containsTextField).getAccessibleContext().setAccessibleName(localizedText("CONTAIN_TEXT"));
		containsTextField.setPreferredSize(new Dimension(200, 15));
		containsPanel.add((Component) containsTextField, BorderLayout.CENTER);
		CPanel optionsPanel = createGridPanel();
		optionsButton       = createButton("OPTIONS");
		optionsPanel.add((Component) optionsButton);
		CPanel containsRightPanel = this.createPanelNB(new BorderLayout());
		containsRightPanel.add((Component) optionsPanel, BorderLayout.PAGE_START);
		containsPanel.add((Component) containsRightPanel, BorderLayout.LINE_END);
		
		CPanel filtersPanel = this.createPanelNB(new BorderLayout(defaultGap, defaultGap));
		filtersTable = GUIFactory.createTable();
		((Component) filtersTable).getAccessibleContext().setAccessibleName(localizedText("ATTRIBUTEFILTERS"));
		CScrollPane filtersScroll = GUIFactory.createScrollPane(filtersTable);
		
		filtersScroll.setPreferredSize(new Dimension(200, 90));
		filtersPanel.add((Component) filtersScroll, BorderLayout.CENTER);
		filtersTable.setModel(this.filtersModel = new AttribFiltersTableModel());
		filtersTable.setAutoResizeMode(0);
		filtersTable.setPreferredColumnWidth(0, 24);
		filtersTable.setPreferredColumnWidth(1, 150);
		filtersTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		filtersTable.addActionListener(this);
		
		CPanel filtersButtonsPanel = this.createGridPanel();
		this.addFilterButton = this.createButton("SM_ADD");
		filtersButtonsPanel.add((Component) this.addFilterButton);
		this.editFilterButton = this.createButton("EDIT");
		filtersButtonsPanel.add((Component) this.editFilterButton);
		this.removeFilterButton = this.createButton("REMOVE");
		filtersButtonsPanel.add((Component) this.removeFilterButton);
		
		CPanel filtersRightPanel = this.createPanelNB(new BorderLayout());
		filtersRightPanel.add((Component) filtersButtonsPanel, BorderLayout.PAGE_START);
		filtersPanel.add((Component) filtersRightPanel, BorderLayout.LINE_END);
		
		CPanel rightColumn    = this.createPanelNB(new BorderLayout(defaultGap, 0));
		rightColumn.add((Component) this.createTitledPanel("CONTAIN_TEXT", containsPanel), BorderLayout.PAGE_START);
		rightColumn.add((Component) this.createTitledPanel("ATTRIBUTEFILTERS", filtersPanel), BorderLayout.CENTER);
		CPanel mainSearchPanel = this.createPanelNB(new BorderLayout(defaultGap, 0));
		mainSearchPanel.add((Component) leftColumn, BorderLayout.CENTER);
		mainSearchPanel.add((Component) rightColumn, BorderLayout.LINE_END);
		this.mainPanel.add((Component) mainSearchPanel, BorderLayout.PAGE_START);
		CPanel resultsPanel = this.createPanelNB(new BorderLayout(defaultGap, defaultGap));
		CScrollPane resultsScroll = GUIFactory.createScrollPane();
		resultsScroll.setPreferredSize(new Dimension(400, 160));
		resultsScroll.setViewportView((Component) (resultsTable = GUIFactory.createTable()));
		((Component) resultsTable).getAccessibleContext().setAccessibleName(localizedText("RESULTS"));
		resultsPanel.add((Component) resultsScroll, BorderLayout.CENTER);
		resultsTable.setModel(resultsModel = new ResultTableModel());
		resultsTable.setAutoResizeMode(0);
		resultsTable.addActionListener(this);
		resultsTable.addMouseListener(this);
		resultsTable.setPreferredColumnWidth(0, 80);
		resultsTable.setPreferredColumnWidth(1, 120);
		CPanel buttonsPanel = createGridPanel();
		exportButton = createButton("EXPORT");
		buttonsPanel.add((Component) exportButton);
		CPanel resultsRightPanel = this.createPanelNB(new BorderLayout());
		resultsRightPanel.add((Component) buttonsPanel, BorderLayout.PAGE_START);
		resultsPanel.add((Component) resultsRightPanel, BorderLayout.LINE_END);
		this.mainPanel.add((Component) this.createTitledPanel("RESULTS", resultsPanel), BorderLayout.CENTER);
	}
	
	/**
	 * Creates volume/location panel.
	 */
	protected void buildAdvancedTab() {
		this.advancedPanel = this.createPanelNB(new GridLayout(2, 1));
		this.advancedPanel.setBorder(GUIFactory.createEmptyBorder( new Insets(7, 7, 7, 7)));
		
		CPanel volumePanel = this.createPanelNB(new BorderLayout());
		volumeEnabledCheck = createCheckBox("ENABLED");
		CPanel vep = createPanelNB(new BorderLayout());
		vep.add((Component) volumeEnabledCheck, BorderLayout.LINE_START);
		volumePanel.add((Component) flowPanel((Component) vep, FlowLayout.LEADING), BorderLayout.PAGE_START);
		
		GridLayout volumePointsPanelLayout;
		CPanel volumePointsPanel = createPanelNB(volumePointsPanelLayout = new GridLayout(1, 3));
		volumePointsPanelLayout.setHgap(defaultGap);
		CPanel minPanel = createCoordinatePanel(minXField = GUIFactory.createTextField("0"),
				minYField = GUIFactory.createTextField("0"),
				minZField = GUIFactory.createTextField("0"));
		((Component) minXField).getAccessibleContext().setAccessibleName(getResource("MINIMUMDIMENSIONS") + " X: ");
		((Component) minYField).getAccessibleContext().setAccessibleName(getResource("MINIMUMDIMENSIONS") + " Y: ");
		((Component) minZField).getAccessibleContext().setAccessibleName(getResource("MINIMUMDIMENSIONS") + " Z: ");
		volumePointsPanel.add((Component) createTitledPanel("MINIMUMDIMENSIONS", minPanel));
		CPanel maxPanel = createCoordinatePanel(maxXField = GUIFactory.createTextField("1"),
				maxYField = GUIFactory.createTextField("1"),
				maxZField = GUIFactory.createTextField("1"));
		((Component) maxXField).getAccessibleContext().setAccessibleName(getResource("MAXIMUMDIMENSIONS") + " X: ");
		((Component) maxYField).getAccessibleContext().setAccessibleName(getResource("MAXIMUMDIMENSIONS") + "Y: ");
		((Component) maxZField).getAccessibleContext().setAccessibleName(getResource("MAXIMUMDIMENSIONS") + "Z: ");
		volumePointsPanel.add((Component) createTitledPanel("MAXIMUMDIMENSIONS", maxPanel));
		
		CPanel volumeChecksPanel = this.createPanelNB(new GridLayout(0, 1));
		completelyContainedCheck = createCheckBox("COMPLETELYCONTAINED");
		completelyContainedCheck.setSelected(true);
		volumeChecksPanel.add((Component) completelyContainedCheck);
		volumeChecksPanel.add((Component) GUIFactory.createLabel());
		volumeUnitsCombo  = GUIFactory.createComboBox();
		((Component) volumeUnitsCombo).getAccessibleContext().setAccessibleName(localizedText("UNITS"));
		volumeChecksPanel.add((Component) labeledComponent("UNITS", (Component) volumeUnitsCombo));
		int[] unitsList = Constants.LENGTHUNITS_LIST;
		// Both unit bindings use the same length-unit list and the model unit.
		volumeUnitHelper = new UnitComboBinding(volumeUnitsCombo, 1, unitsList,
				null, this.getModelUnit());
		this.volumeUnit = this.getSearchProfile().getInteger("Options", "MEASUREMENTUNITS", 1);
		volumeUnitHelper.selectUnit(volumeUnit);
		volumeUnitsCombo.addItemListener(this);
		volumePointsPanel.add((Component) volumeChecksPanel);
		volumePanel.add((Component) volumePointsPanel, BorderLayout.CENTER);
		
		CPanel locationPanel = this.createPanelNB(new BorderLayout());
		vep = createPanelNB(new BorderLayout());
		locationEnabledCheck = createCheckBox("ENABLED");
		vep.add((Component) locationEnabledCheck, BorderLayout.LINE_START);
		locationPanel.add((Component) vep, BorderLayout.PAGE_START);
		
		GridLayout locationPointsPanelLayout;
		CPanel locationPointsPanel = createPanelNB(locationPointsPanelLayout = new GridLayout(1, 3));
		locationPointsPanelLayout.setHgap(defaultGap);
		CPanel point1Panel = createCoordinatePanel(point1XField = GUIFactory.createTextField("0"),
				point1YField = GUIFactory.createTextField("0"),
				point1ZField = GUIFactory.createTextField("0"));
		((Component) point1XField).getAccessibleContext().setAccessibleName(getResource("POINT1") + " X: ");
		((Component) point1YField).getAccessibleContext().setAccessibleName(getResource("POINT1") + " Y: ");
		((Component) point1ZField).getAccessibleContext().setAccessibleName(getResource("POINT1") + " Z: ");
		locationPointsPanel.add((Component) createTitledPanel("POINT1", point1Panel));
		CPanel point2Panel = createCoordinatePanel(point2XField = GUIFactory.createTextField("1"),
				point2YField = GUIFactory.createTextField("1"),
				point2ZField = GUIFactory.createTextField("1"));
		((Component) point2XField).getAccessibleContext().setAccessibleName(getResource("POINT2") + " X: ");
		((Component) point2YField).getAccessibleContext().setAccessibleName(getResource("POINT2") + " Y: ");
		((Component) point2ZField).getAccessibleContext().setAccessibleName(getResource("POINT2") + " Z: ");
		locationPointsPanel.add((Component) createTitledPanel("POINT2", point2Panel));
		
		CPanel locationChecksPanel = this.createPanelNB(new GridLayout(0, 1));
		fitsCompletelyCheck = createCheckBox("FITSCOMPLETELY");
		locationChecksPanel.add((Component) fitsCompletelyCheck);
		fitsCompletelyCheck.setSelected(true);
		locationChecksPanel.add((Component) GUIFactory.createLabel());
		locationUnitsCombo = GUIFactory.createComboBox();
		((Component) locationUnitsCombo).getAccessibleContext().setAccessibleName(localizedText("UNITS"));
		locationChecksPanel.add((Component) labeledComponent("UNITS", (Component) locationUnitsCombo));
		locationUnitHelper = new UnitComboBinding(locationUnitsCombo, 1, unitsList,
				null, this.getModelUnit());
		this.locationUnit = this.getSearchProfile().getInteger("Options", "MEASUREMENTUNITS", 1);
		locationUnitHelper.selectUnit(this.locationUnit);
		locationUnitsCombo.addItemListener(this);
		locationPointsPanel.add((Component) locationChecksPanel);
		locationPanel.add((Component) locationPointsPanel, BorderLayout.CENTER);
		this.advancedPanel.add((Component) createTitledPanel("VOLUME", volumePanel));
		this.advancedPanel.add((Component) createTitledPanel("LOCATION", locationPanel));
	}
	
	protected CPanel createCoordinatePanel(CTextField xField, CTextField yField, CTextField zField) {
		CPanel pointXPanel = this.createPanelNB(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = 0;
		constraints.gridx = 0;
		constraints.weightx = 0;
		constraints.anchor = GridBagConstraints.WEST;
		pointXPanel.add((Component) GUIFactory.createLabel("X: "), constraints);
		constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.weightx = 0;
		constraints.anchor = GridBagConstraints.WEST;
		pointXPanel.add((Component) GUIFactory.createLabel("Y: "), constraints);
		constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.weightx = 0;
		constraints.anchor = GridBagConstraints.WEST;
		pointXPanel.add((Component) GUIFactory.createLabel("Z: "), constraints);
		constraints = new GridBagConstraints();
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(2, 0, 2, 0);
		pointXPanel.add((Component) xField, constraints);
		constraints = new GridBagConstraints();
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(2, 0, 2, 0);
		pointXPanel.add((Component) yField, constraints);
		constraints = new GridBagConstraints();
		constraints.gridx = 1;
		constraints.gridy = 2;
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(2, 0, 2, 0);
		pointXPanel.add((Component) zField, constraints);
		return pointXPanel;
	}
	
	/**
	 * Creates a panel with given title using previously defined methods
	 */
	protected CPanel createTitledPanel(String title, CPanel panel) {
		CPanel container = buildBorderedPanel(title);
		((Component) container).getAccessibleContext().setAccessibleName(title);
		container.setLayout(new BorderLayout());
		
		CPanel panelBorder = this.createPanelNB(new BorderLayout());
		panelBorder.setBorder(GUIFactory.createEmptyBorder( new Insets(2, 7, 7, 7)));
		
		panelBorder.add((Component) panel, BorderLayout.CENTER);
		container.add((Component) panelBorder, BorderLayout.CENTER);
		
		return container;
	}
	
	private void buildTabs() {
		this.tabbedPane = GUIFactory.createTabbedPane();
		this.buildMainTab();
		this.buildAdvancedTab();
		this.tabbedPane.add((Component) this.mainPanel);
		this.tabbedPane.setTitleAt(0, this.getResource("MAIN3DSEARCH"));
		this.tabbedPane.add((Component) this.advancedPanel);
		this.tabbedPane.setTitleAt(1, this.getResource("ADV3DSEARCH"));
	}
  
	
	/**
	 * Creates dialog components such as check boxes, combo boxes, text fields, and buttons.
	 */
	protected void buildDialog() {
		try	{
			super.buildDialog();
      this.buildTabs();
      this.addToCenter(this.tabbedPane);
			this.modelUnit = getModelUnit();
			if (this.readOnly) this.disableControls();
			else this.updateControlStates();
			// Sync is turned on only after the controls are built and their initial states are
			// set.
			selectionSyncEnabled = true;
			// The text and add-filter controls stay disabled until entity attributes are loaded in
			// the background.
			setFieldsEnabled(false);
			loadEntityAttributes();
		} catch(java.lang.Exception e)	{
			e.printStackTrace();
		}
	}

	private void setFieldsEnabled(boolean enabled)
	{
		addFilterButton.setEnabled(enabled);
		containsTextField.setEnabled(enabled);
		optionsButton.setEnabled(enabled);
	}
	
	/**
	 * Loads entity attributes in the background and enables the filter fields when they are available.
	 */
	private void loadEntityAttributes() {
		// The job runs off the UI thread; controls are enabled back on the event thread only if
		// attributes were ensured.
		getPerformer().getRootJobGroup().add(new Job("Get entity attributes"){
			public void doWork() {
				if (SMVueSearchDialog.this.getPerformer().getController().get3DController().ensureEntityAttributes(null))
					SwingUtilities.invokeLater(new Runnable() {
						public void run(){
							setFieldsEnabled(true);
						}
					});
			}
		});
	}
	
	/**
	 * Updates dialog's control states to synchronize with model data
	 */
	public void updateControlStates(){
		updateVolumeEnabled();
		updateLocationEnabled();
		updateFilterTypeState();
		updatePmiTypeEnabled();
		this.exportButton.setEnabled(this.resultsModel.getRowCount() > 0);
		
		int[] selected = this.filtersTable.getSelectedRows();
		this.editFilterButton.setEnabled(selected != null && selected.length == 1);
		this.removeFilterButton.setEnabled(selected != null && selected.length >= 1);
	}
	
	/**
	 * Dispatches action event by clicked button.
	 *@see VueBasicDialog#buttonAction(int button)
	 */
	protected void buttonAction(int button) {
		
		switch(button)
		{
			case 0: { // "Close" button
				this.close();
				break;
			}
			case 1: { // "Help" button
				this.getFrame().help();
				break;
			}
		}
	}
	
	public void itemStateChanged(ItemEvent event) {
		if (this.volumeUnitHelper != null && event.getSource() == this.volumeUnitsCombo) {
			this.volumeUnit = this.volumeUnitHelper.getUnitAt(this.volumeUnitsCombo.getSelectedIndex());
			// Only the volume unit is saved to the profile; both unit combos start from this saved
			// value.
			this.getSearchProfile().addInteger("Options", "MEASUREMENTUNITS", this.volumeUnit);
		} else if (this.locationUnitHelper != null && event.getSource() == this.locationUnitsCombo) {
			this.locationUnit = this.locationUnitHelper.getUnitAt(this.locationUnitsCombo.getSelectedIndex());
		}
	}
	
	/**
	 * Checks which control was used and does the appropriate action.
	 *
	 * @param e Action event.
	 */
	protected void dialogAction(ActionEvent e) {

		Object source = e.getSource();
    // Both flags are reset on every action so getDialogState only includes results for the action
    // that set them.
    this.searchPressed = false;
		resultsSelectionPending = false;

		if (source == this.addFilterButton) { // "Add filter" was pressed.
			this.onAddFilter();
		} else if (source == this.editFilterButton) { // "Edit filter" was pressed.
			this.onEditFilter();
		} else if (source == this.removeFilterButton) { // "Remove filter(s)" was pressed.
			this.onRemoveFilters();
		} else if (source == this.searchButton) { // "Search" was pressed
			this.onSearch();
			this.searchPressed = true;
		} else if (source == this.volumeEnabledCheck) { // "Volume" checkbox was pressed.
			this.updateVolumeEnabled();
		} else if (source == this.locationEnabledCheck) { // "Location" checkbox was pressed.
			this.updateLocationEnabled();
		} else if (source == this.typeCombo) {
			this.updateFilterTypeState();
		} else if (source == this.pmiFilterCombo) {
			this.updatePmiTypeEnabled();
		} else if (source == this.resultsTable) {
			this.onResultSelectionChanged();
			resultsSelectionPending = true;
		} else if (source == this.filtersTable) {
			this.updateFilterButtons();
		} else if (source == this.exportButton) {
			this.exportResults();
		} else if (source == this.optionsButton) {
			this.showTextOptions();
		}

		// Combo, tab and section check box changes do not notify a state change; buttons, tables
		// and the other check boxes do.
		if (!(source instanceof CComboBox) && (source != this.tabbedPane) &&
				(source != this.volumeEnabledCheck) && (source != this.locationEnabledCheck)) {
			try {
				notifyDialogStateChanged();
			} catch (Exception  ex) {
				// Ignore
			}
		}
	}
	
	public void stateChanged(EventObject e) {
			notifyDialogStateChanged();
	}
	
	protected void populateTypeCombo()
	{
		typeKeys.removeAllElements();
		// Index 0 holds an empty key for "All", so combo values line up with typeKeys indices; an
		// empty name means no type restriction.
		typeKeys.addElement("");
		this.typeCombo.addItem(this.createComboItem("ALL", 0));
		
		Vue3DController controller = getPerformer().getController().get3DController();
		int count = controller.getEntityDefinitionsNum();
		
		for (int i = 0; i < count; ++i) {
			VueEntityDefinition def = controller.getEntityDefinition(i);
			if (def.isSearchable()) {
				if (!EntitySearcher.isPmiType(def.getType())) {
					typeKeys.addElement(def.getType());
					// The combo value is the index of the key just added, which
					// getSelectedTypeName uses to look the key up.
					typeCombo.addItem(createComboItem(def.getType(), typeKeys.size() - 1));
				}
				else {
					pmiAvailable = true;
				}
			}
		}
		
		if (pmiAvailable) {
			// "PMI" is appended as a key, but its combo value is PMI_TYPE_CODE rather than its
			// index, so callers must test for that code before indexing typeKeys.
			typeKeys.addElement("PMI");
			typeCombo.addItem(createComboItem("PMI", PMI_TYPE_CODE));
		}
	}
	
  protected void populatePmiTypeCombo()
	{
		pmiTypeKeys.removeAllElements();
		// As in populateTypeCombo, index 0 is an empty "All" key so values index pmiTypeKeys
		// directly.
		pmiTypeKeys.addElement("");
		pmiTypeCombo.addItem(createComboItem("ALL", 0));
		
		Vue3DController controller = getPerformer().getController().get3DController();
		int count = controller.getEntityDefinitionsNum();
		
		for (int i = 0; i < count; ++i) {
			VueEntityDefinition def = controller.getEntityDefinition(i);
			if (def.isSearchable() && EntitySearcher.isPmiType(def.getType())) {
				pmiTypeKeys.addElement(def.getType());
				pmiTypeCombo.addItem(createComboItem(def.getType(), pmiTypeKeys.size() - 1));
			}
		}
	}
	
	/**
	 * Creates a button with specified resource key and make the dialog its
	 * action listener.
	 */
	protected CButton createButton(String key) {
		CButton btn = GUIFactory.createButton(localizedText(key));
		btn.addActionListener(this);
		return btn;
	}
	
	protected ComboItemInt createComboItem(String key, int value) {
		return new ComboItemInt(getResource(key), value);
	}
	
	/**
	 * Creates a checkbox with specified resource key and make the dialog its
	 * action listener.
	 */
	protected CCheckBox createCheckBox(String key) {
		CCheckBox cb = this.buildCheckBox(key);
		cb.addActionListener(this);
		return cb;
	}
	
	protected int getComboValue(CComboBox combo) {
		return ((ComboItemInt)combo.getCSelectedItem()).getValue();
	}
	
	protected void onAddFilter() {
		this.addFilterFromDialog();
	}
	
	protected void addFilterFromDialog() {
		SMVueAttributeFilterDialog afdlg = new SMVueAttributeFilterDialog(this, this);
		afdlg.show();
		if (afdlg.getResult()) {
			AttributeCriterion crit = afdlg.getCriteria();
			if (crit != null) {
				this.filtersModel.addItem(crit);
				this.filtersTable.updateLayout();
			}
		}
	}
	
	protected void onEditFilter() {
		int ix = this.filtersTable.getSelectedRow();
		SMVueAttributeFilterDialog afdlg = new SMVueAttributeFilterDialog(this, this);
		// Column 1 holds the AttributeCriterion; column 0 holds the enabled flag.
		afdlg.setEditCriteria((AttributeCriterion)this.filtersModel.getValueAt(ix, 1));
		afdlg.show();
		if (afdlg.getResult()) {
			AttributeCriterion crit = afdlg.getCriteria();
			if (crit != null) {
				this.filtersModel.setValueAt(crit, ix, 1);
				this.filtersTable.updateLayout();
			}
		}
	}
	
	protected void onRemoveFilters() {
		int[] selRows = this.filtersTable.getSelectedRows();
		int i;
		// Rows are removed from the highest index down so earlier removals do not shift rows still
		// to be removed.
		for (i = selRows.length - 1; i >= 0; --i) {
			this.filtersModel.removeItem(selRows[i]);
		}
		this.filtersTable.updateLayout();
	}
	
	/**
	 * Turns on/off user inputs for the volume search.
	 */
	protected void updateVolumeEnabled() {
		boolean enabled = volumeEnabledCheck.isSelected();
		this.minXField.setEnabled(enabled);
		this.minYField.setEnabled(enabled);
		this.minZField.setEnabled(enabled);
		this.maxXField.setEnabled(enabled);
		this.maxYField.setEnabled(enabled);
		this.maxZField.setEnabled(enabled);
		this.completelyContainedCheck.setEnabled(enabled);
		this.volumeUnitsCombo.setEnabled(enabled);
	}

	/**
	 * Turns on/off user inputs for the location search.
	 */
	protected void updateLocationEnabled() {
		boolean enabled = locationEnabledCheck.isSelected();
		this.point1XField.setEnabled(enabled);
		this.point1YField.setEnabled(enabled);
		this.point1ZField.setEnabled(enabled);
		this.point2XField.setEnabled(enabled);
		this.point2YField.setEnabled(enabled);
		this.point2ZField.setEnabled(enabled);
		this.fitsCompletelyCheck.setEnabled(enabled);
		this.locationUnitsCombo.setEnabled(enabled);
	}
	
	/**
	 * Gets dialog's state and produce search request.
	 */
	public SearchRequest generateSearchRequest() {
		SearchRequest request = new SearchRequest();
		request.addCriterion(new SelectionCriterion(getComboValue(selectionCombo)));
		// Value 0 is "All", so no type criterion is added.
		if (getComboValue(typeCombo) > 0) {
			request.addCriterion(new TypeCriterion(getSelectedTypeName()));
		}
		// The PMI filter is applied only while its combo is enabled, which updateFilterTypeState
		// ties to PMI availability and a non-PMI type.
		if (pmiFilterCombo.isEnabled()) {
			PmiCriterion pmiCriterion = new PmiCriterion(getComboValue(pmiFilterCombo));
			request.addCriterion(pmiCriterion);
			if (pmiTypeCombo.isEnabled()) {
				int ix = getComboValue(pmiTypeCombo);
				if (ix > 0) {
					pmiCriterion.setPmiType((String)this.pmiTypeKeys.elementAt(ix));
				}
			}
		}
		for (int i = 0; i < this.filtersModel.getRowCount(); ++i) {
			// Only filters whose check box in column 0 is ticked take part in the search.
			if (((Boolean)this.filtersModel.getValueAt(i, 0)).booleanValue()) {
				request.addCriterion((AttributeCriterion)this.filtersModel.getValueAt(i, 1));
			}
		}
		// An empty text field adds no text criterion.
		if (!"".equals(this.containsTextField.getText())) {
			request.addCriterion(new TextCriterion(getFrame().getActiveView().getViewDocument(), this.containsTextField.getText(),
					this.textSearchOption));
		}
		if (volumeEnabledCheck.isSelected()) {
			request.addCriterion(new VolumeCriterion(getValueInUnit(minXField, volumeUnit),
					getValueInUnit(minYField, volumeUnit),
					getValueInUnit(minZField, volumeUnit),
					getValueInUnit(maxXField, volumeUnit),
					getValueInUnit(maxYField, volumeUnit),
					getValueInUnit(maxZField, volumeUnit), completelyContainedCheck.isSelected()));
		}
		if (locationEnabledCheck.isSelected()) {
			request.addCriterion(new LocationCriterion(new PAN_CtlPoint(getValueInUnit(point1XField, locationUnit),
																												 getValueInUnit(point1YField, locationUnit),
																												 getValueInUnit(point1ZField, locationUnit)),
																			new PAN_CtlPoint(getValueInUnit(point2XField, locationUnit),
																											 getValueInUnit(point2YField, locationUnit),
																											 getValueInUnit(point2ZField, locationUnit)),
																			fitsCompletelyCheck.isSelected()));
		}
		return request;
	}
	
	public void onSearch() {
		EntitySearcher searcher = new EntitySearcher(getPerformer());
    // Results are cleared before every search, so a failed search leaves the table empty.
    clearResults();
    if (searcher.search(generateSearchRequest())) {
		// Parent entities are added only when the option is both enabled and ticked.
		if (this.showParentCheck.isEnabled() && this.showParentCheck.isSelected()) {
			searcher.includeParentEntities();
		}
		Vector resultsEntities = searcher.getResults();
		for (int i = 0; i < resultsEntities.size(); ++i) {
			VueEntity ent = (VueEntity)resultsEntities.elementAt(i);
			resultsModel.addItem(ent);
		}
    }
    resultsTable.updateLayout();
    this.exportButton.setEnabled(resultsModel.getRowCount() > 0);
 }

  private void clearResults()
  {
	  // Turning off selection sync while clearing stops the emptied selection from being sent to
	  // the 3D view.
	  selectionSyncEnabled = false;
    resultsModel.removeAll();
    resultsTable.clearSelection();
    selectionSyncEnabled = true;
  }
	
	/**
	 * Enables the PMI type combo box when a PMI filter other than "All" is chosen.
	 */
	protected void updatePmiTypeEnabled() {
		// Index 0 is "All", so the subtype combo stays disabled unless "With PMI" or "Without PMI"
		// is chosen.
		this.pmiTypeCombo.setEnabled(this.pmiFilterCombo.getSelectedIndex() > 0);
	}
	
	protected void updateFilterTypeState() {
		ComboItemInt ci = (ComboItemInt)typeCombo.getCSelectedItem();
		if (ci != null && this.pmiFilterCombo != null) {
			// PMI filtering is offered only when PMI definitions exist and the type is not already
			// "PMI"; "Show parent" applies only to "All" or "PMI".
			this.pmiFilterCombo.setEnabled(pmiAvailable && ci.getValue() != PMI_TYPE_CODE);
			this.showParentCheck.setEnabled(pmiAvailable &&
					(ci.getValue() == PMI_TYPE_CODE || ci.getValue() == 0));
		}
		if (ci != null && this.pmiTypeCombo != null) {
			// Choosing the PMI type always enables the PMI subtype combo; otherwise it follows the
			// PMI filter choice.
			if (ci.getValue() == PMI_TYPE_CODE) {
				this.pmiTypeCombo.setEnabled(true);
			} else {
				updatePmiTypeEnabled();
			}
		}
	}
	
	protected void onResultSelectionChanged() {
		// Ignored while results are being cleared or before the dialog is fully built.
		if (selectionSyncEnabled) selectEntities(getSelectedResultEnt());
	}
	
	protected void updateFilterButtons() {
		boolean b= (this.filtersTable.getSelectedRow() >= 0);
		this.editFilterButton.setEnabled(b);
		this.removeFilterButton.setEnabled(b);
	}
	
	protected void exportResults() {
		CFileChooser chooser = GUIFactory.createFileChooser();
		String name = null;
		chooser.addExtensionFilter(".csv", "CSV files");
		chooser.setFile("export.csv");
		int result = chooser.showSaveDialog(this, getResource("SEARCH_EXPORT"));
		// 0 is taken as approval of the save dialog; any other result leaves name null and nothing
		// is written.
		if (result == 0) {
			File f = chooser.getSelectedFile();
			if (f != null)
				name = f.getPath();
		}
		if (name == null)
			return;
		
		try {
			FileOutputStream os = new FileOutputStream(name);
			OutputStreamWriter wr = new OutputStreamWriter(os);
			BufferedWriter bw = new BufferedWriter(wr);
			PrintWriter pwriter = new PrintWriter(bw);
			
			pwriter.println(resultsModel.getColumnName(0) + ',' + resultsModel.getColumnName(1));
			for (int i = 0; i < resultsModel.getRowCount(); ++i) {
				String type = resultsModel.getValueAt(i, 0).toString();
				String name1 = resultsModel.getValueAt(i, 1).toString();
				// A name with a comma is quoted unless it already starts or ends with a quote; for
				// example, a,b becomes "a,b". Quotes inside the name are not escaped.
				if ((name1.indexOf(',') >= 0) && (name1.length() > 2) && (name1.charAt(0) != '"')
						&& (name1.charAt(name1.length() - 1) != '"')) {
					name1 = '"' + name1 + '"';
				}
				pwriter.println(type + "," + name1);
			}
			pwriter.close();
		} catch (Exception e) {
			Messages.error("Error while export data to file", e);
		}
	}
	
	protected void showTextOptions() {
		SMVueTextOptionsDialog dlg = new SMVueTextOptionsDialog(this, this.textSearchOption);
		dlg.show();
		if (dlg.getResult()) {
			this.textSearchOption = dlg.getOption();
		}
	}
	
	public VueEntity[] getSelectedResultEnt()	{
		int[] selected = resultsTable.getSelectedRows();
		Vector selectedEnts = new Vector(selected.length);
		for(int i = 0; i < selected.length ; i++){
			// Only rows built from entities are returned: rows restored from dialog state hold a
			// String in column 1 and have no entity.
			Object value = this.resultsModel.getValueAt(selected[i], 1);
			if (value instanceof TableVueEntity) {
				selectedEnts.addElement(((TableVueEntity)value).getEntity());
			}
		}
		VueEntity[] ents = new VueEntity[selectedEnts.size()];
		selectedEnts.copyInto(ents);
		
		return ents;
	}
	
	public void valueChanged(EventObject e) {
	}
	
	protected double getValueInUnit(CTextField tf, int unit) {
		double val = 0.0;
		try {
			val = Util.parseDouble(tf.getText());
			if (unit != this.modelUnit) {
				// The value typed in the chosen unit is converted to model units. Both sides are
				// skipped when the units already match.
				val = val * (Util.getConversionFactor(this.modelUnit) /
						Util.getConversionFactor(unit, -1.0, this.modelUnit));
			}
		} catch (ParseException ex) {
			// Ignore exception
		}
		return val;
	}
	
	protected void convertFieldUnit(CTextField tf, int oldUnit, int newUnit) {
		double val = 0.0;
		try {
			val = Util.parseDouble(tf.getText());
			if (oldUnit != newUnit) {
				val = val * (Util.getConversionFactor(newUnit) /
						Util.getConversionFactor(oldUnit, -1.0, this.modelUnit));
				tf.setText(formatDouble(val));
			}
		} catch (ParseException ex) {
			// Ignore exception
		}
	}
	
	public void setEntVisible(VueEntity ent, boolean shown) {
		ent.getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_VISIBILITY,
				shown ? Boolean.TRUE : Boolean.FALSE);
	}
	
	public void hideRest(VueEntity[] ents) {
		// Hides the root entity first, then shows only the given entities.
		setEntVisible(getPerformer().getController().get3DController().getVueEntity(), false);
		setEntitiesVisible(ents);
	}
	
	public void hideAll() {
		setEntVisible(getPerformer().getController().get3DController().getVueEntity(), false);
	}
	
	public void showAll() {
		setEntVisible(getPerformer().getController().get3DController().getVueEntity(), true);
	}
	
	protected void setEntitiesVisible(VueEntity[] ents) {
		if (ents != null) {
			for (int i = 0; i < ents.length; ++i) {
					setEntVisible(ents[i], true);
			}
		}
    }
  
	protected void selectEntities(VueEntity[] ents)
	{
		getPerformer().getController().get3DController().getSelector().set(ents);
	}
	
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	public Vector getAttributes() {
		Vector attrs = new Vector();
		String type = getSelectedTypeName();
		Vue3DController controller = getPerformer().getController().get3DController();
		int count = controller.getEntityDefinitionsNum();
		for(int ix = 0; ix < count; ix++) {
			VueEntityDefinition def = controller.getEntityDefinition(ix);
			// An empty type name means all searchable definitions. "PMI" means definitions whose
			// application type is 5; any other name must match a definition type exactly.
			if (def.isSearchable() && (type.length() <= 0 || (type.equalsIgnoreCase("PMI") ?
					EntitySearcher.getApplicationType(def.getType()) == 5 :
					type.equals(def.getType())))) {
				Enumeration e = def.getAttributes();
				while(e.hasMoreElements()) {
					VueEntityDefinitionAttribute attr = (VueEntityDefinitionAttribute)e.nextElement();
					// An attribute shared by several definitions is listed once, by name.
					if (attr.isSearchable() && !containsAttributeName(attrs, attr.getName())) {
						attrs.addElement(attr);
					}
				}
			}
		}
		return attrs;
	}
	
	private boolean containsAttributeName(Vector attrs, String name) {
		for (int i = 0; i < attrs.size(); ++i) {
			if (((VueEntityDefinitionAttribute)attrs.elementAt(i)).getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	protected String getSelectedTypeName() {
		String result = null;
		int t = getComboValue(typeCombo);
		// PMI_TYPE_CODE is not a typeKeys index; with no PMI subtype chosen the generic name "PMI"
		// is returned.
		if (t == PMI_TYPE_CODE) {
			if (getComboValue(pmiTypeCombo) > 0) {
			result = (String)this.pmiTypeKeys.elementAt(getComboValue(pmiTypeCombo));
			} else {
				result = "PMI";
			}
		} else {
			result = (String)this.typeKeys.elementAt(t);
		}
		return result;
	}

	public Vector getAttributeValues(String attrName) {
		String type = getSelectedTypeName();
		Vector vals = new Vector(20);
		VueEntity ent = getPerformer().getController().get3DController().getVueEntity();
		VueEntity[] allents = ent.getDescendants(new EntityTypeFilter());
		
		if (allents != null) {
			for (int i = 0; i < allents.length; ++i) {
				if (EntitySearcher.matchesType(type, allents[i])) {
					Object vobject = allents[i].getEntityAttributes().getEffectiveAttribute(attrName);
					if (vobject != null) {
						String val = vobject.toString();
						// Colors are shown as "(r, g, b)" so equal colors become one list entry;
						// for example, pure red becomes "(255, 0, 0)".
						if (vobject instanceof Color) {
							Color c = (Color)vobject;
							val = "(" + c.getRed() + ", " + c.getGreen() + ", " + c.getBlue() + ")";
						}
						// Only distinct string values are kept, in first-seen order.
						if (!vals.contains(val)) {
							vals.addElement(val);
						}
					}
				}
			}
		}
		
		return vals;
	}
	
	/**
	 * Turns off all user inputs in dialog.
	 */
	public void disableControls() {
		this.addFilterButton.setEnabled(false);
		this.editFilterButton.setEnabled(false);
		this.removeFilterButton.setEnabled(false);
		this.filtersTable.setEnabled(false);
		this.exportButton.setEnabled(false);
		this.searchButton.setEnabled(false);
		this.selectionCombo.setEnabled(false);
		this.typeCombo.setEnabled(false);
		this.pmiFilterCombo.setEnabled(false);
		this.pmiTypeCombo.setEnabled(false);
		this.showParentCheck.setEnabled(false);
		this.volumeEnabledCheck.setEnabled(false);
		this.locationEnabledCheck.setEnabled(false);
		this.completelyContainedCheck.setEnabled(false);
		this.fitsCompletelyCheck.setEnabled(false);
		this.volumeUnitsCombo.setEnabled(false);
		this.locationUnitsCombo.setEnabled(false);
		this.resultsTable.setEnabled(false);
		this.minXField.setEnabled(false);
		this.minYField.setEnabled(false);
		this.minZField.setEnabled(false);
		this.maxXField.setEnabled(false);
		this.maxYField.setEnabled(false);
		this.maxZField.setEnabled(false);
		this.point1XField.setEnabled(false);
		this.point1YField.setEnabled(false);
		this.point1ZField.setEnabled(false);
		this.point2XField.setEnabled(false);
		this.point2YField.setEnabled(false);
		this.point2ZField.setEnabled(false);
		for (int i = 0; i < this.getActionButtonCount(); i++) {
			this.getActionButton(i).setEnabled(false);
		}
		
	}
	
	// -------------------------------------------------------------------------
	// --- The following methods are implementing MouseListener interface      ---
	// -------------------------------------------------------------------------
	
	/**
	 * @see MouseListener#mousePressed(MouseEvent)
	 */
	public void mousePressed(MouseEvent e) {
		
		// Do nothing.
	}
	
	/**
	 * @see MouseListener#mouseReleased(MouseEvent)
	 */
	public void mouseReleased(MouseEvent e) {
		
		// Do nothing.
	}
	
	/**
	 * @see MouseListener#mouseEntered(MouseEvent)
	 */
	public void mouseEntered(MouseEvent e) {
		
		// Do nothing.
	}
	
	/**
	 * @see MouseListener#mouseExited(MouseEvent)
	 */
	public void mouseExited(MouseEvent e) {
		
		// Do nothing.
	}
	
	/**
	 * Pops up context menu.
	 *
	 * @see MouseListener#mouseClicked(MouseEvent)
	 */
	public void mouseClicked(MouseEvent e) {
		
		if (Util.isRightButtonPressed(e)) {
			CPopupMenu ppm = this.getFrame().getPopupMenu("SEARCH3D");
			if (ppm != null) {
				// The view selection is set to the selected results before the context menu opens,
				// so menu actions apply to them.
				getPerformer().getController().get3DController().getSelector().set(getSelectedResultEnt());
				ppm.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}
	
	private void notifyDialogStateChanged() {
		notifyDialogState(0);
	}
	
	/**
	 * Returns type of the dialog.
	 *
	 * @return Type of the dialog.
	 */
	protected int getDialogType() {
		
		// 6 identifies this dialog type to the dialog-state mechanism.
		return 6;
	}
	
	/**
	 * Returns all controls that values should be transfered to/from dialog
	 * state.
	 *
	 * @return Components whose values are represented in dialog state.
	 *
	 * @see VueBasicDialog#getStateComponents()
	 */
	protected CComponent[] getStateComponents() {
		
		// Listed controls are saved and restored by the base class; results and tab are handled
		// separately in getDialogState.
		return new CComponent[]{
			this.selectionCombo, this.typeCombo, this.pmiFilterCombo, this.pmiTypeCombo,
			this.showParentCheck,
			this.volumeEnabledCheck, this.locationEnabledCheck, this.completelyContainedCheck,
			this.fitsCompletelyCheck, this.volumeUnitsCombo, this.locationUnitsCombo, this.minXField,
			this.minYField, this.minZField, this.maxXField, this.maxYField, this.maxZField,
			this.point1XField, this.point1YField, this.point1ZField, this.point2XField,
			this.point2YField, this.point2ZField
		};
	}
	
	/**
	 * @see VueBasicDialog#getDialogState(int)
	 */
	public DialogState getDialogState(int state) {
		
		DialogState ds = super.getDialogState(state);
		Object o = ds.getState();
		// Results and the active tab are added to the saved state only right after a Search press
		// or a results-table selection; every other action resets both flags in dialogAction, so
		// ordinary control changes do not snapshot the results list.
		if ((o != null) && (o instanceof Hashtable) && (searchPressed || resultsSelectionPending)) {
			Hashtable hash = (Hashtable)o;
			// The tab is stored as 0 or 1 by comparing the selected component with advancedPanel,
			// matching the two tabs added in buildTabs.
			hash.put(new Integer(STATE_TAB_INDEX_KEY), this.tabbedPane.getSelectedComponent() == this.advancedPanel ? new Integer(1) : new Integer(0));
			Vector v = new Vector(this.resultsModel.getRowCount());
			for (int i = 0; i < this.resultsModel.getRowCount(); ++i) {
				String[] item = new String[2];
				// Results are stored as display strings, not entities, so a restored row holds
				// plain Strings in its name column rather than TableVueEntity objects.
				item[0] = this.resultsModel.getValueAt(i, 0).toString();
				item[1] = this.resultsModel.getValueAt(i, 1).toString();
				v.addElement(item);
			}
			hash.put(new Integer(STATE_RESULTS_KEY), v);
			hash.put(new Integer(STATE_SELECTED_ROWS_KEY), resultsTable.getSelectedRows());
		}
		return ds;
	}
	
	/**
	 * @see VueBasicDialog#setDialogState(DialogState)
	 */
	public void setDialogState(DialogState ds) {
		
		Object o = ds.getState();
		if ((o != null) && (o instanceof Hashtable)) {
			Hashtable hash = (Hashtable)o;
			
			Object obj = hash.get(new Integer(STATE_TAB_INDEX_KEY));
			if (obj != null) {
				this.tabbedPane.setSelectedIndex(((Integer)obj).intValue());
			}
			
			obj = hash.get(new Integer(STATE_RESULTS_KEY));
			if (obj != null) {
				Vector v = (Vector)obj;
				// clearResults is used so that clearing the table while restoring does not push an
				// empty selection to the 3D view.
				clearResults();
				for (int i = 0; i < v.size(); ++i) {
					String[] item = (String[])v.elementAt(i);
					this.resultsModel.addItem(item[0], item[1]);
					// Every restored row is selected as it is added; the stored selected rows, if
					// present, then replace this selection.
					resultsTable.select(i);
				}
				this.resultsTable.updateLayout();
			}
			obj = hash.get(new Integer(STATE_SELECTED_ROWS_KEY));
			if (obj != null) {
				this.resultsTable.clearSelection();
				int[] selectedRows = (int[])obj;
				for (int i = 0; i < selectedRows.length; ++i) {
					resultsTable.select(selectedRows[i]);
				}
        this.resultsTable.updateLayout();
			}
		}
		
		// Remove action listeners so that restoring the combo boxes does not trigger dialog actions.
		this.typeCombo.removeActionListener(this);
		this.pmiFilterCombo.removeActionListener(this);
		super.setDialogState(ds);
		this.typeCombo.addActionListener(this);
		this.pmiFilterCombo.addActionListener(this);
	}
	
    public int getModelUnit()
    {
        int unit = getPerformer().getFileInfo().getInsertion().units;
        // 65535 in the file insertion units means no unit is recorded, so the profile's default
        // file unit is used.
        if( unit == 65535 )
            unit = getDefaultFileUnit();
        return unit;
    }
    
    public int getDefaultFileUnit()
	{ return getSearchProfile().getInteger("Options", "DEFAULTFILEUNITS", 1); }

    protected Profile getSearchProfile() {
      return getFrame().getProfile();
    }
	
	protected class AttribFiltersTableModel implements CTableModel {
		private String[] columnNames = {" ", getResource("DEFINITION")};
		private Vector rows = null;
		
		public void addItem(AttributeCriterion crit) {
			Vector newRow = new Vector();
			newRow.addElement(Boolean.TRUE);
			newRow.addElement(crit);
			rows.addElement(newRow);
		}
		
		public void addItem(Boolean check, String name) {
			Vector newRow = new Vector();
			newRow.addElement(check);
			newRow.addElement(name);
			rows.addElement(newRow);
		}
		
		/**
		 * Creates a new table model.
		 */
		public AttribFiltersTableModel() {
			super();
			this.rows = new Vector();
		}
		
		/**
		 * Returns the value for the cell at columnIndex and rowIndex.
		 * @param rowIndex the row whose value is to be looked up
		 * @param columnIndex the column whose value is to be looked up
		 * @return the value Object at the specified cell
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			return ((Vector)this.rows.elementAt(rowIndex)).elementAt(columnIndex);
		}
		
		/**
		 * Sets the object value for the cell at columnIndex and rowIndex.
		 * @param aValue the new value; this can be null.
		 * @param rowIndex the row whose value is to be changed
		 * @param columnIndex the column whose value is to be changed
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			((Vector)this.rows.elementAt(rowIndex)).setElementAt(aValue, columnIndex);
		}
		
		/**
		 * Returns the number of columns in the model.
		 */
		public int getColumnCount() {
			return this.columnNames.length;
		}
		
		/**
		 * Returns the number of rows in the model.
		 */
		public int getRowCount() {
			return this.rows.size();
		}
		
		/**
		 * Returns the name of the column at columnIndex.
		 * @param columnIndex index of the column
		 * @return the name of the column
		 */
		public String getColumnName(int columnIndex) {
			return this.columnNames[columnIndex];
		}
		
		/**
		 * Returns the type of the column appearing in the view at columnIndex.
		 * @param columnIndex index of the column
		 * @return the type of the object contained in the specified column
		 */
		public Class getColumnClass(int columnIndex) {
			// Takes the class from row 0, so it needs at least one row.
			return getValueAt(0, columnIndex).getClass();
		}
		
		/**
		 * Returns true if the cell at rowIndex and columnIndex is editable,
		 * false otherwise.
		 * @param rowIndex row index of the cell
		 * @param columnIndex col index of the cell
		 * @return true if the specified cell is editable
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == 0;
		}
		
		public void removeItem(int index) {
			this.rows.removeElementAt(index);
		}
		
		/**
		 * Removes all items.
		 */
		public void removeAll() {
			this.rows.removeAllElements();
		}
	}
	
	protected class ResultTableModel implements CSortableTableModel {
		private String[] columnNames = {getResource("TYPE"), getResource("NAME")};
		private Vector rows = null;
		
		public void addItem(VueEntity ent) {
			Vector newRow = new Vector();
			newRow.addElement(EntitySearcher.getTypeDisplayName(EntitySearcher.getTypeKey(ent.getType(), ent.getSubType())));
			newRow.addElement(new TableVueEntity(ent));
			rows.addElement(newRow);
		}
		
		public void addItem(String type, String name) {
			Vector newRow = new Vector();
			newRow.addElement(type);
			newRow.addElement(name);
			rows.addElement(newRow);
		}
		
		/**
		 * Creates a new table model.
		 */
		public ResultTableModel() {
			super();
			this.rows = new Vector();
		}
		
		/**
		 * Returns the value for the cell at columnIndex and rowIndex.
		 * @param rowIndex the row whose value is to be looked up
		 * @param columnIndex the column whose value is to be looked up
		 * @return the value Object at the specified cell
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			return ((Vector)this.rows.elementAt(rowIndex)).elementAt(columnIndex);
		}
	
		public Object getComparableValueAt(int rowIndex, int columnIndex) {
			return getValueAt(rowIndex, columnIndex);
		}
		
		/**
		 * Sets the object value for the cell at columnIndex and rowIndex.
		 * @param aValue the new value; this can be null.
		 * @param rowIndex the row whose value is to be changed
		 * @param columnIndex the column whose value is to be changed
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			((Vector)this.rows.elementAt(rowIndex)).setElementAt(aValue, columnIndex);
		}
		
		/**
		 * Returns the number of columns in the model.
		 */
		public int getColumnCount() {
			return this.columnNames.length;
		}
		
		/**
		 * Returns the number of rows in the model.
		 */
		public int getRowCount() {
			return this.rows.size();
		}
		
		/**
		 * Returns the name of the column at columnIndex.
		 * @param columnIndex index of the column
		 * @return the name of the column
		 */
		public String getColumnName(int columnIndex) {
			return this.columnNames[columnIndex];
		}
		
		/**
		 * Returns the type of the column appearing in the view at columnIndex.
		 * @param columnIndex index of the column
		 * @return the type of the object contained in the specified column
		 */
		public Class getColumnClass(int columnIndex) {
			// Takes the class from row 0, so it needs at least one row.
			return getValueAt(0, columnIndex).getClass();
		}
		
		/**
		 * Returns true if the cell at rowIndex and columnIndex is editable,
		 * false otherwise.
		 * @param rowIndex row index of the cell
		 * @param columnIndex col index of the cell
		 * @return true if the specified cell is editable
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
		
		/**
		 * Answers this model's value sorting preferances per column
		 *
		 * @param columnIndex Index of the cell to check
		 *
		 * @return true if it is supports sorting; false otherwise
		 *
		 */
		public boolean sortable(int columnIndex) {
			return true;
		}
		
		/**
		 * Removes all items.
		 */
		public void removeAll() {
			if (this.rows != null) {
				this.rows.removeAllElements();
			}
		}
		
		/**
		 * Reorders the rows.
		 *
		 * @param order model row indexes in the order they are to be shown
		 */
		public void setOrder(int[] order) {
			Vector oldRows = this.rows;
			Vector newRows = new Vector();
			for(int i = 0; i < order.length; i++){
				// order gives model row indexes in display order; for example, {2,0,1} moves the
				// old row 2 to the top.
				newRows.addElement(oldRows.elementAt(order[i]));
			}
			this.rows = newRows;
		}
		
		/**
		 * Compares two given objects by their string values.
		 * @param o1DataValue First data object
		 * @param o2DataValue Second data object
		 * @return true if the first given object is less than or equal to the second, otherwise false.
		 */
		public boolean compare(Object o1DataValue, Object o2DataValue) {
			// Comparison uses the display strings, so type and name columns sort lexically.
			return o1DataValue.toString().compareTo(o2DataValue.toString()) <= 0;
		}
	}
	
	protected class TableVueEntity {
		protected String entityName;
		protected VueEntity entity;
		
		/** Creates a new TableVueEntity object */
		public TableVueEntity(VueEntity vueEntity) {
			this.entity = vueEntity;
			// The name is captured once, so later renames of the entity are not reflected in the
			// table.
			this.entityName = SMVueSearchDialog.getEntityName(vueEntity);
		}
		
		/**
		 * Gets entity specified for this tablechunk
		 */
		public VueEntity getEntity(){
			return this.entity;
		}
		
		/**
		 * Overwrites the Object toString function.
		 * Used by table to display values.
		 */
		public String toString() {
			return entityName;
		}
	}
	
	public static String getEntityName(VueEntity ent) {
		VueEntityAttributes attribs = ent.getEntityAttributes();
		if (attribs != null &&
				attribs.getEffectiveAttribute(VueEntityAttributes.ATTRIB_NAME) != null) {
			return attribs.getEffectiveAttribute(VueEntityAttributes.ATTRIB_NAME).toString();
		}
		// Entities without attributes or a name attribute show an empty name.
		return "";
	}
	
}
