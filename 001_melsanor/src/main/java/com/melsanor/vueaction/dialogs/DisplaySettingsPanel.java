/*
 * Shows and edits display options from a Configuration on a dialog page: checkboxes for CAD
 * drawing features, two radio buttons for the raster mode, a rendering checkbox, and buttons for
 * the base font and background colour. The constructor builds and lays out every widget.
 * loadConfiguration then copies the configuration's values into the widgets and keeps the base
 * font and colour settings as working copies. saveConfiguration, reached through updateProperties,
 * writes the widget states and working copies back into that same Configuration object, so a load
 * has to come before any save.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.BackgroundColorConfiguration;
import com.melsanor.common.Configuration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class DisplaySettingsPanel extends PropertyPage implements ActionListener
{
	/**
	 * Working copy of the base font: taken from the configuration on load, replaced when the font
	 * dialog is confirmed, and written back on save.
	 */
	Font baseFont = null;
	/**
	 * Background colour settings kept from loadConfiguration and handed back as they are by
	 * saveConfiguration.
	 */
	BackgroundColorConfiguration backColorConfig = null;
	/**
	 * Set by loadConfiguration; saveConfiguration writes into it, so it is null until the first
	 * load.
	 */
	Configuration configuration = null;
	int dialogMode = 0;

	CCheckBox textCheckBox;
	CCheckBox xrefsCheckBox;
	CCheckBox linestyleCheckBox;
	CCheckBox dimensionsCheckBox;
	CCheckBox fillingCheckBox;
	CCheckBox forceBlackCheckBox;
	CCheckBox lookAheadCheckBox;
	CCheckBox lineWeightCheckBox;

	CCheckBox extraCheckBox;

	CRadioButton fullResolutionRadio;
	CRadioButton fitToWindowRadio;

	CButtonGroup radioGroup;

	CPanel cadPanel;
	CPanel rasterPanel;

	CButton baseFontButton = null;
	CButton backColorButton = null;

	boolean readOnly = false;

	/**
	 * Widgets exist once construction finishes, but they hold no configuration values until
	 * loadConfiguration is called.
	 */
	public DisplaySettingsPanel(VueBasicDialog parent)
	{
		super(parent);
		initComponents();
	}

	/**
	 * Each checkbox takes its label and its action command from the same page string, so a command
	 * equals the visible text. Every widget is created before the panel builders run, because
	 * those builders only add fields that already exist.
	 */
	protected void initComponents()
	{
		textCheckBox = GUIFactory.createCheckBox();
		textCheckBox.setText(getString("TEXT"));
		textCheckBox.setActionCommand(getString("TEXT"));

		linestyleCheckBox = GUIFactory.createCheckBox();
		linestyleCheckBox.setText(getString("LINESTYLE"));
		linestyleCheckBox.setActionCommand(getString("LINESTYLE"));

		dimensionsCheckBox = GUIFactory.createCheckBox();
		dimensionsCheckBox.setText(getString("DIMENSIONS"));
		dimensionsCheckBox.setActionCommand(getString("DIMENSIONS"));

		fillingCheckBox = GUIFactory.createCheckBox();
		fillingCheckBox.setText(getString("FILLING"));
		fillingCheckBox.setActionCommand(getString("FILLING"));

		xrefsCheckBox = GUIFactory.createCheckBox();
		xrefsCheckBox.setText(getString("LOADXREFS"));
		xrefsCheckBox.setActionCommand(getString("LOADXREFS"));

		forceBlackCheckBox = GUIFactory.createCheckBox();
		forceBlackCheckBox.setText(getString("FORCETOBLACK"));
		forceBlackCheckBox.setActionCommand(getString("FORCETOBLACK"));

		// The two raster radios share this group, and load and save treat them as a choice between
		// raster values 0 and 1.
		radioGroup = GUIFactory.createButtonGroup();

		fullResolutionRadio = GUIFactory.createRadioButton();
		fullResolutionRadio.setText(Resources.getText(getString("FULLRESOLUTION")));
		fullResolutionRadio.setActionCommand(Resources.getText(getString("FULLRESOLUTION")));
		radioGroup.add(fullResolutionRadio);
		fitToWindowRadio = GUIFactory.createRadioButton();
		fitToWindowRadio.setText(Resources.getText(getString("FITTOWINDOW")));
		fitToWindowRadio.setActionCommand(Resources.getText(getString("FITTOWINDOW")));
		radioGroup.add(fitToWindowRadio);

		lookAheadCheckBox = GUIFactory.createCheckBox();
		lookAheadCheckBox.setText(getString("LOOKAHEAD_ENABLE"));
		lookAheadCheckBox.setActionCommand(getString("LOOKAHEAD_ENABLE"));

		lineWeightCheckBox = GUIFactory.createCheckBox();
		lineWeightCheckBox.setText(getString("LINEWEIGHT"));

		baseFontButton = GUIFactory.createButton();
		getDialog().setButtonText(baseFontButton, "BASEFONT");

		backColorButton = GUIFactory.createButton();
		getDialog().setButtonText(backColorButton, "BGCOLOR");

		backColorButton.addActionListener(this);
		baseFontButton.addActionListener(this);

		// The left column stacks the CAD, raster and rendering groups in that order. The right
		// column holds the two buttons inside a 10-pixel empty margin.
		CPanel leftPanel = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
		leftPanel.setBorder(null);

		leftPanel.add(createCadPanel());
		leftPanel.add(createRasterPanel());

		leftPanel.add(createRenderingPanel());
		CPanel rightPanel = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
		rightPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
		rightPanel.add(baseFontButton);
		rightPanel.add(backColorButton);

		getPanel().setLayout(new BorderLayout());
		getPanel().add(leftPanel, BorderLayout.CENTER);
		getPanel().add(rightPanel, BorderLayout.EAST);
	}

	/**
	 * Returns a new titled panel on each call that holds the CAD checkbox fields, so it must run
	 * after initComponents has created them.
	 */
	protected CPanel createCadPanel()
	{
		 CPanel cadPanel = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
		cadPanel.setBorder(GUIFactory.createTitledBorder(" " + getString("CAD") + " "));
		cadPanel.add(textCheckBox);
		cadPanel.add(linestyleCheckBox);
		cadPanel.add(dimensionsCheckBox);
		cadPanel.add(fillingCheckBox);
		cadPanel.add(lineWeightCheckBox);

		cadPanel.add(xrefsCheckBox);

		cadPanel.add(forceBlackCheckBox);

		return cadPanel;
	}

	protected CPanel createRasterPanel()
	{
		CPanel rasterPanel = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
		rasterPanel.setBorder(GUIFactory.createTitledBorder(" " + getString("RASTER") + " "));
		rasterPanel.add(fullResolutionRadio);
		rasterPanel.add(fitToWindowRadio);
		return rasterPanel;
	}

	protected CPanel createRenderingPanel()
	{
		CPanel renderingPanel = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
		renderingPanel.setBorder(GUIFactory.createTitledBorder(" " + getString("RENDERING") + " "));

		renderingPanel.add(lookAheadCheckBox);

		return renderingPanel;
	}

	public void setDialogMode(int dialogMode)
	{
		this.dialogMode = dialogMode;
	}

	/**
	 * Stores config for later saving and copies each flag into its widget. Raster property 0
	 * selects full resolution and 1 selects fit to window. Any other value, such as 2, leaves both
	 * radios clear, and a later save then stores 1.
	 */
	public void loadConfiguration(Configuration config)
	{
		this.configuration = config;

		textCheckBox.setSelected(config.isTextEnabled());
		xrefsCheckBox.setSelected(config.isXRefsEnabled());
		linestyleCheckBox.setSelected(config.isLinestyleEnabled());
		dimensionsCheckBox.setSelected(config.isDimensionsEnabled());
		fillingCheckBox.setSelected(config.isFillingEnabled());
		lineWeightCheckBox.setSelected(config.isLineWeightEnabled());
		forceBlackCheckBox.setSelected(config.isForceToBlackEnabled());

		fullResolutionRadio.setSelected(config.getRasterProperty() == 0);
		fitToWindowRadio.setSelected(config.getRasterProperty() == 1);
		lookAheadCheckBox.setSelected(config.isLookAheadEnabled());
		// The base font and background colour have no widget of their own, so they are held in
		// fields until save.
		baseFont = config.getBaseFont();

		backColorConfig = config.getBackColorConfiguration();
	}

	/**
	 * When mode is true, only the CAD checkboxes are disabled. Passing false records the flag but
	 * changes no widget's enabled state.
	 */
	public void setReadOnlyMode(boolean mode)
	{
		readOnly = mode;

		if (readOnly)
		{
			textCheckBox.setEnabled(false);
			xrefsCheckBox.setEnabled(false);
			linestyleCheckBox.setEnabled(false);
			dimensionsCheckBox.setEnabled(false);
			fillingCheckBox.setEnabled(false);
			lineWeightCheckBox.setEnabled(false);
			forceBlackCheckBox.setEnabled(false);
		}
	}

	public Configuration getConfiguration()
	{
		return configuration;
	}

	/**
	 * Writes every widget state and both working copies into the configuration stored by
	 * loadConfiguration. Before any load that field is null, so a call then throws a
	 * NullPointerException.
	 */
	public void saveConfiguration()
	{
		// Color Config
		configuration.setBackColorConfiguration(backColorConfig);

		configuration.setBaseFont(baseFont);

		configuration.setDimensionsEnabled(dimensionsCheckBox.isSelected());
		configuration.setFillingEnabled(fillingCheckBox.isSelected());
		configuration.setLineWeightEnabled(lineWeightCheckBox.isSelected());
		configuration.setForceToBlack(forceBlackCheckBox.isSelected());
		configuration.setLinestyleEnabled(linestyleCheckBox.isSelected());

		// Stores 0 only when full resolution is selected; otherwise it stores 1, including when
		// neither radio is selected.
		configuration.setRasterProperty(fullResolutionRadio.isSelected() ? 0 : 1);
		configuration.setTextEnabled(textCheckBox.isSelected());
		configuration.setXRefsEnabled(xrefsCheckBox.isSelected());

		configuration.setLookAheadEnabled(lookAheadCheckBox.isSelected());
	}

	public void selectNotify()
	{
	}

	/**
	 * Commits the page by writing the widget states into the configuration.
	 */
	public void updateProperties()
	{
		saveConfiguration();
	}

	public boolean validateProperties()
	{
		return true;
	}

	public void setProperties(Object obj)
	{
	}

	public String getTitle()
	{
		return getString("GENERAL");
	}

	/**
	 * Tells the buttons apart by event source. The base-font button opens a font chooser seeded
	 * with the current working font, and isConfirmed is read right after show(), so only a
	 * confirmed choice replaces baseFont.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if (source == baseFontButton)
		{
			FontDialog fontDialog = new FontDialog(getDialog().getFrame());
			fontDialog.setFont(baseFont);
			fontDialog.setOwner(getDialog());
			fontDialog.center();
			fontDialog.show();
			if (fontDialog.isConfirmed())
			{
				Font font = fontDialog.getFont();
				// A new Font built from name, style and point size keeps only those three
				// properties of the chosen font.
				baseFont = new Font(font.getName(), font.getStyle(), font.getSize());
			}
		}
		else if (source == backColorButton)
		{
		}
	}
}
