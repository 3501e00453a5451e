/*
 * Shows a modal dialog of design-rule checks, each a checkbox, most paired with a threshold field,
 * and turns the user's choices into a DRCRequest. buildDialog lays out the rows, records them in
 * two tables (rule id to checkbox, checkbox to field), selects the document's units in the combo
 * and then loads saved settings from the ECAD profile section. Length fields are shown in the
 * combo's unit: loading divides stored values by getDefaultScale, saving multiplies by it, and a
 * combo change rescales every length field. On Run the inputs are validated and saved, and
 * buildRequest later reads the same widgets, converting lengths with getUnitsScale.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.DRCRequest;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

public class DrcSettingsDialog extends VueBasicDialog implements ItemListener
{
	/**
	 * Rule ids 1 to 19 are keys into checkBoxesByRule and also fix each row's grid position,
	 * because addRuleRow places a rule on row id + 1, below the top row and the header.
	 */
	private static final int RULE_PAD_TO_PAD = 1;
	private static final int RULE_PAD_TO_TRACE = 2;
	private static final int RULE_TRACE_TO_TRACE = 3;
	private static final int RULE_COMP_TO_COMP = 4;
	private static final int RULE_ANNULAR_RING = 5;
	private static final int RULE_PAD_DIAMETER = 6;
	private static final int RULE_VIA_COUNT = 7;
	private static final int RULE_ACUTE_ANGLE = 8;
	private static final int RULE_MIN_DRILL_SIZE = 9;
	private static final int RULE_MAX_DRILL_SIZE = 10;
	private static final int RULE_MIN_ROUTE_WIDTH = 11;
	private static final int RULE_MAX_ROUTE_WIDTH = 12;
	private static final int RULE_MIN_ROUTE_LENGTH = 13;
	private static final int RULE_MAX_ROUTE_LENGTH = 14;
	private static final int RULE_EMPTY_NETS = 15;
	private static final int RULE_UNROUTED_TRACES = 16;
	private static final int RULE_SINGLE_CONNECTION = 17;
	private static final int RULE_SHORT_CIRCUIT = 18;
	private static final int RULE_UNCONNECTED_PIN = 19;

	/**
	 * Profile section and keys; each rule has a CHECK key for its checkbox and, for rules with a
	 * field, an EDIT key for its threshold.
	 */
	private static final String PROFILE_SECTION = "ECAD";
	private static final String MAX_VIOLATION_KEY = "ECAD_DRC_EDIT_MAXVIOLATION";
	private static final String CHECK_SHORT_CIRCUIT_KEY = "ECAD_DRC_CHECK_SHORTCIRCUIT";
	private static final String CHECK_PAD_TO_PAD_KEY = "ECAD_DRC_CHECK_PP";
	private static final String EDIT_PAD_TO_PAD_KEY = "ECAD_DRC_EDIT_PP";
	private static final String CHECK_PAD_TO_TRACE_KEY = "ECAD_DRC_CHECK_PT";
	private static final String EDIT_PAD_TO_TRACE_KEY = "ECAD_DRC_EDIT_PT";
	private static final String CHECK_TRACE_TO_TRACE_KEY = "ECAD_DRC_CHECK_TT";
	private static final String EDIT_TRACE_TO_TRACE_KEY = "ECAD_DRC_EDIT_TT";
	private static final String CHECK_COMP_TO_COMP_KEY = "ECAD_DRC_CHECK_CC";
	private static final String EDIT_COMP_TO_COMP_KEY = "ECAD_DRC_EDIT_CC";
	private static final String CHECK_ANNULAR_RING_KEY = "ECAD_DRC_CHECK_ANULARRING";
	private static final String EDIT_ANNULAR_RING_KEY = "ECAD_DRC_EDIT_ANULARRING";
	private static final String CHECK_PAD_DIAMETER_KEY = "ECAD_DRC_CHECK_PADDIA";
	private static final String EDIT_PAD_DIAMETER_KEY = "ECAD_DRC_EDIT_PADDIA";
	private static final String CHECK_ACUTE_ANGLE_KEY = "ECAD_DRC_CHECK_ACUTEANGLE";
	private static final String EDIT_ACUTE_ANGLE_KEY = "ECAD_DRC_EDIT_ACUTEANGLE";
	private static final String CHECK_MIN_ROUTE_WIDTH_KEY = "ECAD_DRC_CHECK_MINROUTEWIDTH";
	private static final String EDIT_MIN_ROUTE_WIDTH_KEY = "ECAD_DRC_EDIT_MINROUTEWIDTH";
	private static final String CHECK_MAX_ROUTE_WIDTH_KEY = "ECAD_DRC_CHECK_MAXROUTEWIDTH";
	private static final String EDIT_MAX_ROUTE_WIDTH_KEY = "ECAD_DRC_EDIT_MAXROUTEWIDTH";
	private static final String CHECK_MIN_ROUTE_LENGTH_KEY = "ECAD_DRC_CHECK_MINROUTELENGTH";
	private static final String EDIT_MIN_ROUTE_LENGTH_KEY = "ECAD_DRC_EDIT_MINROUTELENGTH";
	private static final String CHECK_MAX_ROUTE_LENGTH_KEY = "ECAD_DRC_CHECK_MAXROUTELENGTH";
	private static final String EDIT_MAX_ROUTE_LENGTH_KEY = "ECAD_DRC_EDIT_MAXROUTELENGTH";
	private static final String CHECK_VIA_COUNT_KEY = "ECAD_DRC_CHECK_VIACOUNT";
	private static final String EDIT_VIA_COUNT_KEY = "ECAD_DRC_EDIT_VIACOUNT";
	private static final String CHECK_MIN_DRILL_SIZE_KEY = "ECAD_DRC_CHECK_MINDRILLSIZE";
	private static final String EDIT_MIN_DRILL_SIZE_KEY = "ECAD_DRC_EDIT_MINDRILLSIZE";
	private static final String CHECK_MAX_DRILL_SIZE_KEY = "ECAD_DRC_CHECK_MAXDRILLSIZE";
	private static final String EDIT_MAX_DRILL_SIZE_KEY = "ECAD_DRC_EDIT_MAXDRILLSIZE";
	private static final String CHECK_EMPTY_NETS_KEY = "ECAD_DRC_CHECK_EMPTYNETS";
	private static final String CHECK_UNROUTED_TRACES_KEY = "ECAD_DRC_CHECK_UNROUTEDTRACES";
	private static final String CHECK_SINGLE_CONNECTION_KEY = "ECAD_DRC_CHECK_SINGLECONN";
	private static final String CHECK_UNCONNECTED_PIN_KEY = "ECAD_DRC_CHECK_UNCONNECTEDPIN";

	/**
	 * buttonAction treats index 0 as run, 1 as close and 2 as help, matching the order of these
	 * labels.
	 */
	private static final String[] BUTTON_LABELS = new String[] {"ECAD_RUNDRC",
		"ECAD_CLOSE", "HELP"};

	/* These are the units supported by the drop down list. */
	private static final int[] UNIT_CODES = new int[] {1, 9, 10, 2, 5, 7, 14, 12, 13, 15};

	private static final int FIELD_WIDTH = 200;

	/**
	 * Initial capacities match the 19 rules and the 14 rules that have a value field; the second
	 * table is keyed by the checkbox object, not by rule id.
	 */
	private final Hashtable checkBoxesByRule = new Hashtable(19);
	private final Hashtable fieldsByCheckBox = new Hashtable(14);

	/**
	 * Combo item indices line up one to one with UNIT_CODES, so a selected index is turned back
	 * into a unit code through that array.
	 */
	private CComboBox unitsCombo = null;
	private CTextField maxViolationField = null;

	/**
	 * One constraints object is shared by every row added in buildDialog, so any anchor, width or
	 * inset set for one cell carries over to later cells unless it is reset.
	 */
	private GridBagConstraints layoutConstraints = null;

	/**
	 * Unit code the length fields are currently expressed in; itemStateChanged reads it as the old
	 * unit before replacing it with the new selection.
	 */
	private int currentUnits = 1;

	/**
	 * The dialog stays unbuilt until buildDialog runs, and buildRequest relies on the widgets it
	 * creates.
	 */
	public DrcSettingsDialog( VueFrame parentFrame)
	{
		super(parentFrame, "ECAD_VERIFYDESIGN", BUTTON_LABELS, null, true);
		// Closing with the window control disposes the dialog without going through buttonAction,
		// so nothing is validated or saved on that path.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}

	/**
	 * Builds the whole grid in a fixed order: row 0 holds the max violation and units panels, row
	 * 1 the header, rows 2 to 20 the rules.
	 */
	protected void buildDialog()
	{
		super.buildDialog();

		final CPanel panel = GUIFactory.createPanel( new GridBagLayout());

		layoutConstraints = new GridBagConstraints();
		layoutConstraints.gridx = 0;
		layoutConstraints.gridy = 0;
		layoutConstraints.anchor = GridBagConstraints.WEST;

		// The max violation panel spans the label and checkbox columns so the units panel lands
		// over the value column at x = 2.
		layoutConstraints.gridwidth = 2;
		panel.add( (Component)createMaxViolationPanel(), layoutConstraints);
		layoutConstraints.gridwidth = 1;
		layoutConstraints.gridx = 2;
		panel.add( (Component)createUnitsPanel(), layoutConstraints);

		addHeaderRow( panel);

		// addHeaderRow leaves the anchor at CENTER, so it is set back to WEST before the rule
		// rows.
		layoutConstraints.anchor = GridBagConstraints.WEST;

		addRuleRow( panel, RULE_PAD_TO_PAD, "ECAD_MINCLEARANCE_PADTOPAD", true);
		addRuleRow( panel, RULE_PAD_TO_TRACE, "ECAD_MINCLEARANCE_PADTOTRACE", true);
		addRuleRow( panel, RULE_TRACE_TO_TRACE, "ECAD_MINCLEARANCE_TRACETOTRACE", true);
		addRuleRow( panel, RULE_COMP_TO_COMP, "ECAD_MINCLEARANCE_COMPTOCOMP", true);
		addRuleRow( panel, RULE_ANNULAR_RING, "ECAD_MINANNULARRING", true);
		addRuleRow( panel, RULE_PAD_DIAMETER, "ECAD_MINPADDIAMETER", true);
		addRuleRow( panel, RULE_VIA_COUNT, "ECAD_MAXVIACOUNT", true);
		addRuleRow( panel, RULE_ACUTE_ANGLE, "ECAD_ACUTEANGLE", true);
		addRuleRow( panel, RULE_MIN_DRILL_SIZE, "ECAD_MINDRILLHOLESIZE", true);
		addRuleRow( panel, RULE_MAX_DRILL_SIZE, "ECAD_MAXDRILLHOLESIZE", true);
		addRuleRow( panel, RULE_MIN_ROUTE_WIDTH, "ECAD_MINROUTEWIDTH", true);
		addRuleRow( panel, RULE_MAX_ROUTE_WIDTH, "ECAD_MAXROUTEWIDTH", true);
		addRuleRow( panel, RULE_MIN_ROUTE_LENGTH, "ECAD_MINROUTELENGTH", true);
		addRuleRow( panel, RULE_MAX_ROUTE_LENGTH, "ECAD_MAXROUTELENGTH", true);

		// From the empty nets rule onward each row gets a top inset of 2; since the insets object
		// is shared, the gap applies to all five checkbox-only rows.
		layoutConstraints.insets.top = 2;
		addRuleRow( panel, RULE_EMPTY_NETS, "ECAD_EMPTYNETS", false);
		addRuleRow( panel, RULE_UNROUTED_TRACES, "ECAD_UNROUTEDTRACES", false);
		addRuleRow( panel, RULE_SINGLE_CONNECTION, "ECAD_SINGLECONNECTION", false);
		addRuleRow( panel, RULE_SHORT_CIRCUIT, "ECAD_SHORTCIRCUIT", false);
		addRuleRow( panel, RULE_UNCONNECTED_PIN, "ECAD_UNCONNECTEDPIN", false);

		addCenterComponent( (CComponent)panel);
		// loadSettings converts values with the combo's selected unit, so the combo must already
		// show the document's units; the selection change fired here finds the fields still empty,
		// and rescaleRule leaves them alone.
		selectCurrentUnits();
		loadSettings();
	}

	/**
	 * Small panel pairing the distance-units caption, anchored right, with the units combo,
	 * anchored left.
	 */
	private CPanel createUnitsPanel()
	{
		final CPanel panel = GUIFactory.createPanel( new GridBagLayout());
		panel.setBorder( null);

		final CLabel caption = GUIFactory.createLabel( getResourceString( "DIST_UNITS"));
		final GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.EAST;
		panel.add( (Component)caption, gbc);

		gbc.gridx = 1;
		gbc.anchor = GridBagConstraints.WEST;
		panel.add( (Component)createUnitsCombo(), gbc);

		return panel;
	}

	/**
	 * Fills the combo with one entry per UNIT_CODES element, in the same order, and listens for
	 * selection changes to rescale the fields.
	 */
	private CComboBox createUnitsCombo()
	{
		unitsCombo = GUIFactory.createComboBox();
		unitsCombo.setMaximumRowCount(3);

		String unit = null;
		String key = null;
		String label = null;

		for( int i = 0; i < UNIT_CODES.length; i++ )
		{
			// A code of 65535 is shown under the name "UNKNOWN"; every other code is looked up in
			// row 1 of Constants.UNITS.
			unit = UNIT_CODES[i] == 65535 ? "UNKNOWN"
				: Constants.UNITS[1][UNIT_CODES[i]];
			key = "MEASURE_" + unit;

			label = getResourceString( key);
			// When no resource string exists for the "MEASURE_" key, the raw unit name is shown
			// instead.
			unitsCombo.addItem( label != null ? label : unit);
		}

		unitsCombo.setEditable( false);
		unitsCombo.setFont( new Font( "SansSerif", Font.PLAIN, 12));
		unitsCombo.addItemListener( this);

		return unitsCombo;
	}

	/**
	 * Header labels sit on row 1: the description over the two left columns, the value over column
	 * 2.
	 */
	private void addHeaderRow( CPanel panel)
	{
		final CLabel desc = GUIFactory.createLabel( getResourceString( "ECAD_DESCRIPTION"));
		final CLabel value = GUIFactory.createLabel( getResourceString( "ECAD_VALUE"));

		layoutConstraints.gridx = 0;
		layoutConstraints.gridy = 1;
		layoutConstraints.gridwidth = 2;
		layoutConstraints.anchor = GridBagConstraints.CENTER;
		panel.add( (Component)desc, layoutConstraints);

		layoutConstraints.gridx = 2;
		layoutConstraints.gridwidth = 1;
		panel.add( (Component)value, layoutConstraints);
	}

	/**
	 * Adds one rule row at grid row rule + 1: number label, checkbox, and, when hasValue is true,
	 * a right-aligned text field linked to the checkbox in fieldsByCheckBox. Rules without a field
	 * never get an entry there, so getRuleField returns null for them.
	 */
	private void addRuleRow( CPanel panel, int rule, String labelKey, boolean hasValue)
	{
		final CLabel label = createRowLabel( rule);
		layoutConstraints.gridx = 0;
		layoutConstraints.gridy = rule + 1;
		panel.add( (Component)label, layoutConstraints);

		final CCheckBox checkBox = createCheckBoxWithListener( labelKey);

		layoutConstraints.gridx = 1;
		panel.add( (Component)checkBox, layoutConstraints);

		checkBoxesByRule.put( new Integer( rule), checkBox);

		if( hasValue)
		{
			final CTextField field = createTextField();
			layoutConstraints.gridx = 2;
			// The field is anchored right, and the anchor is put back to WEST so the next row's
			// label and checkbox stay left-aligned.
			layoutConstraints.anchor = GridBagConstraints.EAST;
			panel.add( (Component)field, layoutConstraints);
			layoutConstraints.anchor = GridBagConstraints.WEST;

			fieldsByCheckBox.put( checkBox, field);
		}
	}

	private CPanel createMaxViolationPanel()
	{
		final FlowLayout layout = new FlowLayout();
		final CPanel panel = GUIFactory.createPanel( layout);
		panel.setBorder( null);

		final CLabel label = GUIFactory.createLabel( getResourceString( "ECAD_MAX_VIOLATION"));
		maxViolationField = createTextField();

		panel.add( (Component)label);
		panel.add( (Component)maxViolationField);

		return panel;
	}

	private void addMaxViolationRow( CPanel panel)
	{
		final FlowLayout layout = new FlowLayout();
		final CPanel panel2 = GUIFactory.createPanel( layout);
		panel2.setBorder( null);

		final CLabel label = GUIFactory.createLabel( getResourceString( "ECAD_MAX_VIOLATION"));
		maxViolationField = createTextField();

		panel2.add( (Component)label);
		panel2.add( (Component)maxViolationField);

		layoutConstraints.gridx = 1;
		layoutConstraints.gridy = 20;
		layoutConstraints.anchor = GridBagConstraints.CENTER;
		panel.add( (Component)panel2, layoutConstraints);
	}

	/**
	 * The row label is just the rule's id number as text.
	 */
	private CLabel createRowLabel( int rule)
	{
		return GUIFactory.createLabel( "" + rule);
	}

	private CCheckBox createCheckBoxWithListener( String labelKey)
	{
		final CCheckBox checkBox = GUIFactory.createCheckBox();
		checkBox.setText( getResourceString( labelKey));
		// Action events go to dialogAction, which toggles the row's field and the run button.
		checkBox.addActionListener( this);

		return checkBox;
	}

	/**
	 * Every text field, including the max violation one, gets the same fixed preferred size of 85
	 * by 21.
	 */
	private CTextField createTextField()
	{
		final CTextField field = GUIFactory.createTextField();
		field.setPreferredSize( new Dimension( 85, 21));

		return field;
	}

	/**
	 * Run validates first and returns with the dialog open and nothing saved if any check fails;
	 * only then are the result set, settings saved and the dialog closed. Close sets a false
	 * result without saving.
	 */
	protected void buttonAction( int button)
	{
		switch( button)
		{
		case 0:
			if( !validateInputs())
			{
				return;
			}
			setResult( true);
			saveSettings();
			close();
			break;

		case 1:
			setResult( false);
			close();
			break;

		case 2:
			getFrame().showHelp();
			break;
		}
	}

	/**
	 * Selects the combo entry whose code equals the document's units and records it in
	 * currentUnits; if no entry matches, both the combo and currentUnits keep their previous
	 * values.
	 */
	private void selectCurrentUnits()
	{
		final int units = getCurrentUnits();

		for( int i = 0; i < UNIT_CODES.length; i++ )
		{
			if( units == UNIT_CODES[i])
			{
				// Setting the index fires itemStateChanged, which also updates currentUnits; the
				// assignment below keeps it right even when the selection did not change and no
				// event fired.
				unitsCombo.setSelectedIndex( i);
				currentUnits = UNIT_CODES[i];
				break;
			}
		}
	}

	/**
	 * Fills every widget from the profile, using the stated default when a key is missing. Length
	 * values are stored in a common base and divided by getDefaultScale for display; for example a
	 * stored 1 with a scale of 2 shows as 0.5.
	 */
	private void loadSettings()
	{
		final Profile profile = getBean().getProfile();
		final double scale = 1 / getDefaultScale();
		// Max violations defaults to 500 and is shown as a plain integer.
		maxViolationField.setText( "" + profile.getInteger( PROFILE_SECTION, MAX_VIOLATION_KEY, 500));

		setRuleChecked( RULE_PAD_TO_PAD, profile.getBoolean( PROFILE_SECTION, CHECK_PAD_TO_PAD_KEY, true));
		setRuleValue( RULE_PAD_TO_PAD, scale * profile.getDouble( PROFILE_SECTION, EDIT_PAD_TO_PAD_KEY, 1));
		setRuleChecked( RULE_PAD_TO_TRACE, profile.getBoolean( PROFILE_SECTION, CHECK_PAD_TO_TRACE_KEY, true));
		setRuleValue( RULE_PAD_TO_TRACE, scale * profile.getDouble( PROFILE_SECTION, EDIT_PAD_TO_TRACE_KEY, 1));
		setRuleChecked( RULE_TRACE_TO_TRACE, profile.getBoolean( PROFILE_SECTION, CHECK_TRACE_TO_TRACE_KEY, true));
		setRuleValue( RULE_TRACE_TO_TRACE, scale * profile.getDouble( PROFILE_SECTION, EDIT_TRACE_TO_TRACE_KEY, 1));
		setRuleChecked( RULE_COMP_TO_COMP, profile.getBoolean( PROFILE_SECTION, CHECK_COMP_TO_COMP_KEY, true));
		setRuleValue( RULE_COMP_TO_COMP, scale * profile.getDouble( PROFILE_SECTION, EDIT_COMP_TO_COMP_KEY, 1));

		setRuleChecked( RULE_VIA_COUNT, profile.getBoolean( PROFILE_SECTION, CHECK_VIA_COUNT_KEY, true));
		// Via count is an integer and is not converted between units.
		setRuleCount( RULE_VIA_COUNT, profile.getInteger( PROFILE_SECTION, EDIT_VIA_COUNT_KEY, 10));
		setRuleChecked( RULE_MIN_DRILL_SIZE, profile.getBoolean( PROFILE_SECTION, CHECK_MIN_DRILL_SIZE_KEY, true));
		setRuleValue( RULE_MIN_DRILL_SIZE, scale * profile.getDouble( PROFILE_SECTION, EDIT_MIN_DRILL_SIZE_KEY, 1));
		setRuleChecked( RULE_MAX_DRILL_SIZE, profile.getBoolean( PROFILE_SECTION, CHECK_MAX_DRILL_SIZE_KEY, true));
		setRuleValue( RULE_MAX_DRILL_SIZE, scale * profile.getDouble( PROFILE_SECTION, EDIT_MAX_DRILL_SIZE_KEY, 10));

		setRuleChecked( RULE_MIN_ROUTE_WIDTH, profile.getBoolean( PROFILE_SECTION, CHECK_MIN_ROUTE_WIDTH_KEY, true));
		setRuleValue( RULE_MIN_ROUTE_WIDTH, scale * profile.getDouble( PROFILE_SECTION, EDIT_MIN_ROUTE_WIDTH_KEY, 1));
		setRuleChecked( RULE_MAX_ROUTE_WIDTH, profile.getBoolean( PROFILE_SECTION, CHECK_MAX_ROUTE_WIDTH_KEY, true));
		setRuleValue( RULE_MAX_ROUTE_WIDTH, scale * profile.getDouble( PROFILE_SECTION, EDIT_MAX_ROUTE_WIDTH_KEY, 10));
		setRuleChecked( RULE_MIN_ROUTE_LENGTH, profile.getBoolean( PROFILE_SECTION, CHECK_MIN_ROUTE_LENGTH_KEY, true));
		setRuleValue( RULE_MIN_ROUTE_LENGTH, scale * profile.getDouble( PROFILE_SECTION, EDIT_MIN_ROUTE_LENGTH_KEY, 1));
		setRuleChecked( RULE_MAX_ROUTE_LENGTH, profile.getBoolean( PROFILE_SECTION, CHECK_MAX_ROUTE_LENGTH_KEY, true));
		setRuleValue( RULE_MAX_ROUTE_LENGTH, scale * profile.getDouble( PROFILE_SECTION, EDIT_MAX_ROUTE_LENGTH_KEY, 100));
		setRuleChecked( RULE_PAD_DIAMETER, profile.getBoolean( PROFILE_SECTION, CHECK_PAD_DIAMETER_KEY, true));
		setRuleValue( RULE_PAD_DIAMETER, scale * profile.getDouble( PROFILE_SECTION, EDIT_PAD_DIAMETER_KEY, 1));

		setRuleChecked( RULE_SHORT_CIRCUIT, profile.getBoolean( PROFILE_SECTION, CHECK_SHORT_CIRCUIT_KEY, true));
		setRuleChecked( RULE_UNCONNECTED_PIN, profile.getBoolean( PROFILE_SECTION, CHECK_UNCONNECTED_PIN_KEY, true));

		setRuleChecked( RULE_EMPTY_NETS, profile.getBoolean( PROFILE_SECTION, CHECK_EMPTY_NETS_KEY, true));
		setRuleChecked( RULE_UNROUTED_TRACES, profile.getBoolean( PROFILE_SECTION, CHECK_UNROUTED_TRACES_KEY, true));
		setRuleChecked( RULE_SINGLE_CONNECTION, profile.getBoolean( PROFILE_SECTION, CHECK_SINGLE_CONNECTION_KEY, true));
		setRuleChecked( RULE_ANNULAR_RING, profile.getBoolean( PROFILE_SECTION, CHECK_ANNULAR_RING_KEY, true));
		setRuleValue( RULE_ANNULAR_RING, scale * profile.getDouble( PROFILE_SECTION, EDIT_ANNULAR_RING_KEY, 1));
		setRuleChecked( RULE_ACUTE_ANGLE, profile.getBoolean( PROFILE_SECTION, CHECK_ACUTE_ANGLE_KEY, true));

		// angle's don't need to be scaled
		setRuleValue( RULE_ACUTE_ANGLE, profile.getDouble( PROFILE_SECTION, EDIT_ACUTE_ANGLE_KEY, 45));
	}

	/**
	 * Checks or clears a rule's box and makes its field editable only when checked; setSelected
	 * fires no action event, so dialogAction would not do this on its own.
	 */
	private void setRuleChecked( int rule, boolean check)
	{
		final Object checkBox = checkBoxesByRule.get( new Integer( rule));
		if( checkBox != null)
		{
			((CCheckBox)checkBox).setSelected( check);
			final CTextField field = getRuleField( rule);
			if( field != null)
			{
				field.setEditable( check);
			}
		}
	}

	/**
	 * Writes a value into a rule's field; rules without a field are skipped.
	 */
	private void setRuleValue( int rule, double value)
	{
		final CTextField field = getRuleField( rule);

		if( field != null)
		{
			field.setText( formatNumber( value));
		}
	}

	/**
	 * Writes an integer count into a rule's field, with no number formatting.
	 */
	private void setRuleCount( int rule, int count)
	{
		final CTextField field = getRuleField( rule);

		if( field != null)
		{
			field.setText( "" + count);
		}
	}

	/**
	 * Writes the dialog state back to the profile. Every check flag is saved, but a threshold is
	 * saved only when its rule is checked, so an unchecked rule keeps its earlier stored value for
	 * the next load.
	 */
	private void saveSettings()
	{
		final Profile profile = getBean().getProfile();
		// The reverse of loadSettings: the displayed value times this scale gives the stored
		// value, so 0.5 with a scale of 2 is stored as 1.
		final double scale = getDefaultScale();

		/* Always save the max violations count. */
		profile.addInteger( PROFILE_SECTION, MAX_VIOLATION_KEY, parseIntField( maxViolationField));

		boolean check = isRuleChecked( RULE_PAD_TO_PAD);
		profile.addBoolean( PROFILE_SECTION, CHECK_PAD_TO_PAD_KEY, check);
		if( check)
		{
			profile.addDouble( PROFILE_SECTION, EDIT_PAD_TO_PAD_KEY, scale * getRuleValue( RULE_PAD_TO_PAD));
		}

		check = isRuleChecked( RULE_PAD_TO_TRACE);
		profile.addBoolean( PROFILE_SECTION, CHECK_PAD_TO_TRACE_KEY, check);
		if( check)
		{
			profile.addDouble( PROFILE_SECTION, EDIT_PAD_TO_TRACE_KEY, scale * getRuleValue( RULE_PAD_TO_TRACE));
		}

		check = isRuleChecked( RULE_TRACE_TO_TRACE);
		profile.addBoolean( PROFILE_SECTION, CHECK_TRACE_TO_TRACE_KEY, check);
		if( check)
		{
			profile.addDouble( PROFILE_SECTION, EDIT_TRACE_TO_TRACE_KEY, scale * getRuleValue( RULE_TRACE_TO_TRACE));
		}

		check = isRuleChecked( RULE_COMP_TO_COMP);
		profile.addBoolean( PROFILE_SECTION, CHECK_COMP_TO_COMP_KEY, check);
		if( check)
		{
			profile.addDouble( PROFILE_SECTION, EDIT_COMP_TO_COMP_KEY, scale * getRuleValue( RULE_COMP_TO_COMP));
		}

		check = isRuleChecked( RULE_VIA_COUNT);
		profile.addBoolean( PROFILE_SECTION, CHECK_VIA_COUNT_KEY, check);
		if( check)
		{
			profile.addInteger( PROFILE_SECTION, EDIT_VIA_COUNT_KEY, getRuleCount( RULE_VIA_COUNT));
		}

		check = isRuleChecked( RULE_MIN_DRILL_SIZE);
		profile.addBoolean( PROFILE_SECTION, CHECK_MIN_DRILL_SIZE_KEY, check);
		if( check)
		{
			profile.addDouble( PROFILE_SECTION, EDIT_MIN_DRILL_SIZE_KEY, scale * getRuleValue( RULE_MIN_DRILL_SIZE));
		}

		check = isRuleChecked( RULE_MAX_DRILL_SIZE);
		profile.addBoolean( PROFILE_SECTION, CHECK_MAX_DRILL_SIZE_KEY, check);
		if( check)
		{
			profile.addDouble( PROFILE_SECTION, EDIT_MAX_DRILL_SIZE_KEY, scale * getRuleValue( RULE_MAX_DRILL_SIZE));
		}

		check = isRuleChecked( RULE_MIN_ROUTE_WIDTH);
		profile.addBoolean( PROFILE_SECTION, CHECK_MIN_ROUTE_WIDTH_KEY, check);
		if( check)
		{
			profile.addDouble( PROFILE_SECTION, EDIT_MIN_ROUTE_WIDTH_KEY, scale * getRuleValue( RULE_MIN_ROUTE_WIDTH));
		}

		check = isRuleChecked( RULE_MAX_ROUTE_WIDTH);
		profile.addBoolean( PROFILE_SECTION, CHECK_MAX_ROUTE_WIDTH_KEY, check);
		if( check)
		{
			profile.addDouble( PROFILE_SECTION, EDIT_MAX_ROUTE_WIDTH_KEY, scale * getRuleValue( RULE_MAX_ROUTE_WIDTH));
		}

		check = isRuleChecked( RULE_MIN_ROUTE_LENGTH);
		profile.addBoolean( PROFILE_SECTION, CHECK_MIN_ROUTE_LENGTH_KEY, check);
		if( check)
		{
			profile.addDouble( PROFILE_SECTION, EDIT_MIN_ROUTE_LENGTH_KEY, scale * getRuleValue( RULE_MIN_ROUTE_LENGTH));
		}

		check = isRuleChecked( RULE_MAX_ROUTE_LENGTH);
		profile.addBoolean( PROFILE_SECTION, CHECK_MAX_ROUTE_LENGTH_KEY, check);
		if( check)
		{
			profile.addDouble( PROFILE_SECTION, EDIT_MAX_ROUTE_LENGTH_KEY, scale * getRuleValue( RULE_MAX_ROUTE_LENGTH));
		}

		check = isRuleChecked( RULE_PAD_DIAMETER);
		profile.addBoolean( PROFILE_SECTION, CHECK_PAD_DIAMETER_KEY, check);
		if( check)
		{
			profile.addDouble( PROFILE_SECTION, EDIT_PAD_DIAMETER_KEY, scale * getRuleValue( RULE_PAD_DIAMETER));
		}

		/* Always save Short Circuit, Unconnected Pin
		 * EmptyNet, UnRoutedTraces, and the SingleConnection. */
		profile.addBoolean( PROFILE_SECTION, CHECK_SHORT_CIRCUIT_KEY, isRuleChecked( RULE_SHORT_CIRCUIT));
		profile.addBoolean( PROFILE_SECTION, CHECK_UNCONNECTED_PIN_KEY, isRuleChecked( RULE_UNCONNECTED_PIN));
		profile.addBoolean( PROFILE_SECTION, CHECK_EMPTY_NETS_KEY, isRuleChecked( RULE_EMPTY_NETS));
		profile.addBoolean( PROFILE_SECTION, CHECK_UNROUTED_TRACES_KEY, isRuleChecked( RULE_UNROUTED_TRACES));
		profile.addBoolean( PROFILE_SECTION, CHECK_SINGLE_CONNECTION_KEY, isRuleChecked( RULE_SINGLE_CONNECTION));

		check = isRuleChecked( RULE_ANNULAR_RING);
		profile.addBoolean( PROFILE_SECTION, CHECK_ANNULAR_RING_KEY, check);
		if( check)
		{
			profile.addDouble( PROFILE_SECTION, EDIT_ANNULAR_RING_KEY, scale *getRuleValue( RULE_ANNULAR_RING));
		}

		check = isRuleChecked( RULE_ACUTE_ANGLE);
		profile.addBoolean( PROFILE_SECTION, CHECK_ACUTE_ANGLE_KEY, check);
		if( check)
		{
			// angle's don't need to be scaled
			profile.addDouble( PROFILE_SECTION, EDIT_ACUTE_ANGLE_KEY, getRuleValue( RULE_ACUTE_ANGLE));
		}
	}

	/**
	 * Runs for checkbox actions: the clicked box's field, if any, follows its checked state, and
	 * the run button (index 0) is enabled only while at least one rule checkbox is checked.
	 */
	protected void dialogAction( ActionEvent event)
	{
		boolean hasSelection = false;

		final Object source = event.getSource();

		if( source != null)
		{
			final Object field = fieldsByCheckBox.get( source);
			if( field != null)
			{
				((CTextField)field).setEditable( ((CCheckBox)source).isSelected());
			}

			final Enumeration e = checkBoxesByRule.elements();
			while( e.hasMoreElements())
			{
				final CCheckBox checkBox = (CCheckBox)e.nextElement();
				if( checkBox.isSelected())
				{
					hasSelection = true;
					break;
				}
			}

			getButtons()[0].setEnabled( hasSelection);
		}
	}

	/**
	 * Checks, in rule order, each checked rule that has a numeric threshold and stops at the first
	 * failure, which has already shown a warning and focused the field. Length thresholds must
	 * parse and be 0 or more, via count must be an integer 0 or more, and max violations must be
	 * an integer of at least 1.
	 */
	private boolean validateInputs()
	{
		boolean valid = true;

		if( isRuleChecked( RULE_PAD_TO_PAD))
		{
			valid = isPositiveValue( getRuleField( RULE_PAD_TO_PAD));
			if( !valid)
			{
				return valid;
			}
		}

		if( isRuleChecked( RULE_PAD_TO_TRACE))
		{
			valid = isPositiveValue( getRuleField( RULE_PAD_TO_TRACE));
			if( !valid)
			{
				return valid;
			}
		}

		if( isRuleChecked( RULE_TRACE_TO_TRACE))
		{
			valid = isPositiveValue( getRuleField( RULE_TRACE_TO_TRACE));
			if( !valid)
			{
				return valid;
			}
		}

		if( isRuleChecked( RULE_COMP_TO_COMP))
		{
			valid = isPositiveValue( getRuleField( RULE_COMP_TO_COMP));
			if( !valid)
			{
				return valid;
			}
		}

		if( isRuleChecked( RULE_VIA_COUNT))
		{
			valid = isAtLeast( getRuleField( RULE_VIA_COUNT), 0);
			if( !valid)
			{
				return valid;
			}
		}

		if( isRuleChecked( RULE_MIN_DRILL_SIZE))
		{
			valid = isPositiveValue( getRuleField( RULE_MIN_DRILL_SIZE));
			if( !valid)
			{
				return valid;
			}
		}

		if( isRuleChecked( RULE_MAX_DRILL_SIZE))
		{
			valid = isPositiveValue( getRuleField( RULE_MAX_DRILL_SIZE));
			if( !valid)
			{
				return valid;
			}
		}

		if( isRuleChecked( RULE_MIN_ROUTE_WIDTH))
		{
			valid = isPositiveValue( getRuleField( RULE_MIN_ROUTE_WIDTH));
			if( !valid)
			{
				return valid;
			}
		}

		if( isRuleChecked( RULE_MAX_ROUTE_WIDTH))
		{
			valid = isPositiveValue( getRuleField( RULE_MAX_ROUTE_WIDTH));
			if( !valid)
			{
				return valid;
			}
		}

		if( isRuleChecked( RULE_MIN_ROUTE_LENGTH))
		{
			valid = isPositiveValue( getRuleField( RULE_MIN_ROUTE_LENGTH));
			if( !valid)
			{
				return valid;
			}
		}

		if( isRuleChecked( RULE_MAX_ROUTE_LENGTH))
		{
			valid = isPositiveValue( getRuleField( RULE_MAX_ROUTE_LENGTH));
			if( !valid)
			{
				return valid;
			}
		}

		if( isRuleChecked( RULE_PAD_DIAMETER))
		{
			valid = isPositiveValue( getRuleField( RULE_PAD_DIAMETER));
			if( !valid)
			{
				return valid;
			}
		}

		return isAtLeast( maxViolationField, 1);
	}

	/**
	 * Accepts any number that parses and is 0 or more, so zero passes; text that fails to parse or
	 * a negative value shows the warning.
	 */
	private boolean isPositiveValue( CTextField field)
	{
		boolean valid = true;

		try
		{
			double number = Util.parseDouble( field.getText());
			if( number < 0)
			{
				valid = false;
			}
		}
		catch( ParseException e)
		{
			valid = false;
		}

		if( !valid)
		{
			showValidationError( "ASKPOSITIVEVALUE", null, field);
		}

		return valid;
	}

	/**
	 * Accepts only whole-number text, since Integer.valueOf rejects "12.5" or "", with a value of
	 * at least count; otherwise it shows the warning.
	 */
	private boolean isAtLeast( CTextField field, int count)
	{
		boolean valid = true;

		try
		{
			final Integer number = Integer.valueOf( field.getText());
			if( number.intValue() < count)
			{
				valid = false;
			}
		}
		catch( NumberFormatException e)
		{
			valid = false;
		}

		if( !valid)
		{
			showValidationError( "ASKPOSITIVEINTEGER", null, field);
		}

		return valid;
	}

	/**
	 * Shows a warning box with the resource message, filled in with MessageFormat when parameters
	 * are given, then focuses the offending field and selects its text so the user can retype it.
	 * A null key shows nothing.
	 */
	private void showValidationError( String key, Object[] parameter, CTextField field)
	{
		if( key != null)
		{
			String msg = getResourceString( key);
			if( parameter != null)
			{
				final MessageFormat form = new MessageFormat( msg);
				msg = form.format( parameter);
			}

			GUIFactory.createOptionPane().showMessageDialog(
				getClientArea(), msg, Resources.loadFrameString(
				"JVUE_SHORTNAME"), JOptionPane.WARNING_MESSAGE);

			if( field != null)
			{
				field.requestFocus();
				field.selectAll();
			}
		}
	}

	/**
	 * Builds the check request from the current widgets. Checked length rules are multiplied by
	 * getUnitsScale; unchecked rules leave their setters uncalled, so the request keeps its own
	 * defaults for them. The five yes/no checks are always set, true or false.
	 */
	public DRCRequest buildRequest()
	{
		final DRCRequest request = new DRCRequest();
		final double scale = getUnitsScale();

		if( isRuleChecked( RULE_PAD_TO_PAD))
		{
			request.setMinClearancePadToPad( scale * getRuleValue( RULE_PAD_TO_PAD));
		}

		if( isRuleChecked( RULE_PAD_TO_TRACE))
		{
			request.setMinClearancePadToTrace( scale * getRuleValue( RULE_PAD_TO_TRACE));
		}

		if( isRuleChecked( RULE_TRACE_TO_TRACE))
		{
			request.setMinClearanceTraceToTrace( scale * getRuleValue( RULE_TRACE_TO_TRACE));
		}

		if( isRuleChecked( RULE_COMP_TO_COMP))
		{
			request.setMinClearanceCompToComp( scale * getRuleValue( RULE_COMP_TO_COMP));
		}

		if( isRuleChecked( RULE_VIA_COUNT))
		{
			request.setMaxViaCount( getRuleCount( RULE_VIA_COUNT));
		}

		if( isRuleChecked( RULE_MIN_DRILL_SIZE))
		{
			request.setMinDrillHoleSize( scale * getRuleValue( RULE_MIN_DRILL_SIZE));
		}

		if( isRuleChecked( RULE_MAX_DRILL_SIZE))
		{
			request.setMaxDrillHoleSize( scale * getRuleValue( RULE_MAX_DRILL_SIZE));
		}

		if( isRuleChecked( RULE_MIN_ROUTE_WIDTH))
		{
			request.setMinRouteWidth( scale * getRuleValue( RULE_MIN_ROUTE_WIDTH));
		}

		if( isRuleChecked( RULE_MAX_ROUTE_WIDTH))
		{
			request.setMaxRouteWidth( scale * getRuleValue( RULE_MAX_ROUTE_WIDTH));
		}

		if( isRuleChecked( RULE_MIN_ROUTE_LENGTH))
		{
			request.setMinRouteLength( scale * getRuleValue( RULE_MIN_ROUTE_LENGTH));
		}

		if( isRuleChecked( RULE_MAX_ROUTE_LENGTH))
		{
			request.setMaxRouteLength( scale * getRuleValue( RULE_MAX_ROUTE_LENGTH));
		}

		if( isRuleChecked( RULE_PAD_DIAMETER))
		{
			request.setMinPadDia( scale * getRuleValue( RULE_PAD_DIAMETER));
		}

		request.setShortCircuit( isRuleChecked( RULE_SHORT_CIRCUIT));
		request.setUnconnectedPin( isRuleChecked( RULE_UNCONNECTED_PIN));

		request.setEmptyNets( isRuleChecked( RULE_EMPTY_NETS));
		request.setUnRoutedTraces( isRuleChecked( RULE_UNROUTED_TRACES));
		request.setSingleConnection( isRuleChecked( RULE_SINGLE_CONNECTION));

		if( isRuleChecked( RULE_ANNULAR_RING))
		{
			request.setMinAnnularRing( scale * getRuleValue( RULE_ANNULAR_RING));
		}

		if( isRuleChecked( RULE_ACUTE_ANGLE))
		{
			// The angle and via count are passed through without unit conversion.
			request.setAcuteAngle( getRuleValue( RULE_ACUTE_ANGLE));
		}

		// An unparseable max violations field reaches the request as -1.
		request.setMaxViolations( parseIntField( maxViolationField));

		/* Pass the selected units along with the request. */
		request.setUnitsFactor( 1 / scale);
		// The request also gets the inverse of the length scale, so a scale of 0.5 gives a factor
		// of 2, plus the combo's displayed unit label.
		request.setUnitsString( (String)unitsCombo.getCSelectedItem());

		return request;
	}

	/**
	 * Rescales only the length rules; via count and acute angle are left as typed, as they are on
	 * load and save.
	 */
	private void rescaleAllRules( double scale)
	{
		rescaleRule( RULE_PAD_TO_PAD, scale);
		rescaleRule( RULE_PAD_TO_TRACE, scale);
		rescaleRule( RULE_TRACE_TO_TRACE, scale);
		rescaleRule( RULE_COMP_TO_COMP, scale);

		rescaleRule( RULE_MIN_DRILL_SIZE, scale);
		rescaleRule( RULE_MAX_DRILL_SIZE, scale);
		rescaleRule( RULE_MIN_ROUTE_WIDTH, scale);
		rescaleRule( RULE_MAX_ROUTE_WIDTH, scale);
		rescaleRule( RULE_MIN_ROUTE_LENGTH, scale);
		rescaleRule( RULE_MAX_ROUTE_LENGTH, scale);
		rescaleRule( RULE_PAD_DIAMETER, scale);
		rescaleRule( RULE_ANNULAR_RING, scale);
	}

	/**
	 * A negative result from getRuleValue, which is what an empty or unparseable field gives,
	 * leaves the field untouched.
	 */
	private void rescaleRule( int rule, double scale)
	{
		final double value = getRuleValue( rule);

		if( value >= 0)
		{
			setRuleValue( rule, scale * value);
		}
	}

	/**
	 * Unknown rule ids count as unchecked.
	 */
	private boolean isRuleChecked( int rule)
	{
		final Object checkBox = checkBoxesByRule.get( new Integer( rule));
		boolean check = false;

		if( checkBox != null)
		{
			check = ((CCheckBox)checkBox).isSelected();
		}

		return check;
	}

	/**
	 * Goes through the rule's checkbox to its field; null when the rule is unknown or has no
	 * field.
	 */
	private CTextField getRuleField( int rule)
	{
		final Object checkBox = checkBoxesByRule.get( new Integer( rule));
		CTextField field = null;

		if( checkBox != null)
		{
			field = (CTextField)fieldsByCheckBox.get( checkBox);
		}

		return field;
	}

	private double getRuleValue( int rule)
	{
		return parseDoubleField( getRuleField( rule));
	}

	/**
	 * Returns -1 for a missing field or text that does not parse; callers that scale values treat
	 * negatives as no value.
	 */
	private double parseDoubleField( CTextField field)
	{
		if( field != null)
		{
			try
			{
				return Util.parseDouble( field.getText());
			}
			catch( Exception e)
			{
				return -1;
			}
		}

		return -1;
	}

	private int getRuleCount( int rule)
	{
		return parseIntField( getRuleField( rule));
	}

	/**
	 * Parses the field as a whole integer; a missing field or text such as "3.5" gives -1.
	 */
	private int parseIntField( CTextField field)
	{
		if( field != null)
		{
			try
			{
				return new Integer( field.getText()).intValue();
			}
			catch( Exception e)
			{
				return -1;
			}
		}

		return -1;
	}

	/**
	 * When the units combo changes, every length field is multiplied by the ratio of two
	 * conversion factors, one for the new unit and one for the old, both relative to the
	 * document's units; with factors 4 and 2, a field showing 3 becomes 6.
	 */
	public void itemStateChanged( ItemEvent event)
	{
		final Object source = event.getSource();

		if( source == unitsCombo)
		{
			final int pos = unitsCombo.getSelectedIndex();

			// No selection means no target unit, so nothing is rescaled.
			if( pos < 0)
			{
				return;
			}

			final int selectedUnits = UNIT_CODES[pos];
			final int resolution = (int)getBean().getFileInfo().getInsertion().dpi.x;
			final double scale = Util.getConversionFactor( selectedUnits, resolution, getCurrentUnits());
			final double scale2 = Util.getConversionFactor( currentUnits, resolution, getCurrentUnits());
			// Updating currentUnits here means a second event for the same change computes a ratio
			// of 1 and leaves the fields as they are.
			currentUnits = selectedUnits;

			rescaleAllRules( scale / scale2);
		}
	}

	/**
	 * Factor for converting displayed lengths into request values: the document unit's base factor
	 * divided by the factor for the selected unit relative to the document unit. It needs a
	 * selected combo item, as an index of -1 cannot be used on UNIT_CODES.
	 */
	private double getUnitsScale()
	{
		final int appUnits = getCurrentUnits();
		final int selectedUnits = UNIT_CODES[unitsCombo.getSelectedIndex()];

		final int resolution = (int)getBean().getFileInfo().getInsertion().dpi.x;
		final double scale = Util.getConversionFactor( appUnits, resolution);
		final double scale2 = Util.getConversionFactor( selectedUnits, resolution, appUnits);

		return scale / scale2;
	}

	/**
	 * Factor between displayed lengths and the values kept in the profile; unit code 2 is the
	 * fixed base, divided by the selected unit's factor relative to the document unit. Like
	 * getUnitsScale it needs a selected combo item.
	 */
	private double getDefaultScale()
	{
		final int selectedUnits = UNIT_CODES[unitsCombo.getSelectedIndex()];

		final int resolution = (int)getBean().getFileInfo().getInsertion().dpi.x;
		final double scale = Util.getConversionFactor( 2, resolution);
		final double scale2 = Util.getConversionFactor( selectedUnits, resolution, getCurrentUnits());

		return scale / scale2;
	}

	/**
	 * The document's insertion units, with the 65535 value replaced by unit code 1 so it maps to
	 * an entry in UNIT_CODES.
	 */
	private int getCurrentUnits()
	{
		int appUnits = getBean().getFileInfo().getInsertion().units;
		if( appUnits == 65535)
		{
			appUnits = 1;
		}

		return appUnits;
	}
}
