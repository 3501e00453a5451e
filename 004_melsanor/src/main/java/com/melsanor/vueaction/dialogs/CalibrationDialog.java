package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Units;
import com.melsanor.util.Util;
import com.melsanor.vueaction.UnitCodes;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;

/**
 * Dialog for entering calibration values.
 * 
 */
public class CalibrationDialog extends VueBasicDialog implements ActionListener, ItemListener {
	private CTextField distanceField = null;
	private CComboBox unitsCombo = null;
	private CRadioButton calibrateRadio = null;
	private CTextField calibrateField = null;
	private CRadioButton factorRadio = null;
	private CTextField factorField = null;

	private double baseDistance;
	private double unitScale = 1.0;
	private int selectedUnitIndex = 0;
	private double factor = 1.0;
	/**
	 * Combo index i maps to UNIT_CODES[i]; selectedUnitIndex is an index into this array, not a
	 * unit code.
	 */
	private static final int[] UNIT_CODES = UnitCodes.UNIT_CODES;

	/**
	 * Creates a new calibraion dialog.
	 * @param parent parent frame
	 * @param title dialog title 
	 */
	public CalibrationDialog(VueFrame parent, String title) {
		super(parent, title, new String[] { "OK", "CANCEL", "HELP" }, null, false);
		setModal(true);
	}

	/**
	   * Construct a dialog.
	   */
	protected void buildDialog() {
		super.buildDialog();
		addToCenter(createInputPanel());

		getPrimaryButtonPanel().setBorder(GUIFactory.createEmptyBorder(new Insets(15, 0, 0, 0)));

		updateFields();
	}

	/**
	 * Create the input panel.
	 */
	private CPanel createInputPanel() {
		CPanel panel = GUIFactory.createPanel();
		panel.setBorder(null);
		panel.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.insets.top = 2;
		c.insets.left = 2;
		c.insets.bottom = 0;
		c.insets.right = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;

		CLabel label = GUIFactory.createLabel(getResource("DISTANCE"));
		c.gridx = 0;
		c.gridy = 0;
		panel.add((Component) label, c);

		distanceField = GUIFactory.createTextField();
		distanceField.setEditable(false);
		distanceField.setPreferredSize(new Dimension(100, 25));
		c.gridy = 1;
		c.insets.top = 0;
		panel.add((Component) distanceField, c);

		unitsCombo = createUnitsCombo();
		c.gridx = 1;
		panel.add((Component) unitsCombo, c);
		// Selecting the index here fires itemStateChanged, but nothing is scaled because the index
		// equals selectedUnitIndex.
		unitsCombo.setSelectedIndex(selectedUnitIndex);

		CButtonGroup group = GUIFactory.createButtonGroup();
		calibrateRadio = createRadioButton("ECAD_CALIBRATE_TO", group);
		c.insets.top = 10;
		c.gridx = 0;
		c.gridy = 2;
		panel.add((Component) calibrateRadio, c);
		calibrateRadio.setSelected(true);

		calibrateField = GUIFactory.createTextField();
		calibrateField.setPreferredSize(new Dimension(100, 25));
		c.gridx = 1;
		panel.add((Component) calibrateField, c);

		c.insets.top = 1;
		factorRadio = createRadioButton("ECAD_SET_FACTOR", group);
		c.gridx = 0;
		c.gridy = 3;
		panel.add((Component) factorRadio, c);

		factorField = GUIFactory.createTextField();
		factorField.setEditable(false);
		factorField.setPreferredSize(new Dimension(100, 25));
		c.gridx = 1;
		panel.add((Component) factorField, c);

		return panel;
	}

	/**
	 * Creates the combo box that selects the units of measurement.
	 * 
	 * @return a combo box which allows selecting a unit of measurement
	 */
	private CComboBox createUnitsCombo() {
		CComboBox combo = GUIFactory.createComboBox();
		combo.setMaximumRowCount(3);
		String removeFirst = "";
		Object tempObj = null;

		for (int i = 0; i < UNIT_CODES.length; ++i) {
		    tempObj = Units.getUnitString(1, UNIT_CODES[i], getUnits());
			combo.addItem(tempObj);
		}

		combo.setEditable(false); // Insure combo box is not editable
		combo.setFont(new Font("SansSerif", Font.PLAIN, 12));
		combo.addItemListener(this); // Listen for change events

		return combo;
	}
	
	public int getUnits() {
		int insUnits = getPerformer().getFileInfo().getInsertion().units;  
		// 65535 marks unknown units; fall back to the default
		if (insUnits == 65535) {
			insUnits = getDefaultUnits();
		}
		return insUnits;
	}
	
	public int getDefaultUnits() {
		// Falls back to 1 when the profile has no DEFAULTFILEUNITS entry.
		return getFrame().getProfile().getInteger("Options", "DEFAULTFILEUNITS", 1);
	}
	
	/**
	 * Utility method for creating a radio button.
	 * 
	 * @param key   key for the localized string describing the radio button
	 * @param group the group for the radio button
	 * @return  a radio button
	 */
	public CRadioButton createRadioButton(String key, CButtonGroup group) {
		CRadioButton buttonTemp = GUIFactory.createRadioButton();
		String str = getResource(key);
		buttonTemp.setText(str);
		buttonTemp.setActionCommand(str);
		buttonTemp.addActionListener(this);
		if (group != null) {
			group.add(buttonTemp);
		}
		return buttonTemp;
	}

	/**
	 * Method allowing user to indicate the base distance.
	 * 
	 * @param distance   the base distance
	 */
	public void setBaseDistance(double distance) {
		baseDistance = distance;
	}

	/**
	 * Method allowing the user to indicate the starting units.
	 * 
	 * @param units starting units
	 */
	public void setSelectedUnits(int units) {
		selectedUnitIndex = units;
	}

	/**
	 * Method allowing the user to indicate the scaling unit.
	 * 
	 * @param scale intial scale amount
	 */
	public void setUnitScale(double scale) {
		unitScale = scale;
	}

	/**
	 * updates the fields displaying values.
	 * based on the units of measurement the values are multiplied by.
	 */
	private void updateFields() {
		// Update distance field (base distance * scale factor)
		distanceField.setText(formatDouble(baseDistance * unitScale));
		distanceField.setCaretPosition(0);
		// Update calibrate field (base distance * scale factor)
		calibrateField.setText(formatDouble(baseDistance * unitScale));
		calibrateField.setCaretPosition(0);
		// Update factor field (scale factor)
		factorField.setText(formatDouble(unitScale));
		factorField.setCaretPosition(0);
	}

	/**
	 * receives events.
	 */
	protected void buttonAction(int buttonIndex) {
		switch (buttonIndex) {
			case 0: // OK
				setResult(true);
				close();
				break;

			case 1: // CANCEL
				setResult(false);
				close();
				break;
				
			case 2: // HELP
				getFrame().help();
				break;
				
			default:
				break;
		}
	}

	/**
	 * updates fields based on which radio button was pressed.
	 */
	protected void dialogAction(ActionEvent event) {
		Object src = event.getSource();

		if (src == calibrateRadio) {
			calibrateField.setEditable(true);
			factorField.setEditable(false);
			try {
				// Calculate dependent field (base distance * scale factor * factor)
				double ff = Util.parseDouble(factorField.getText());
				// A positive factor drives the calibrate value, e.g. base 10, factor 2 and 1.5
				// entered give 30; otherwise the factor is derived back from the calibrate value.
				if (ff > 0) {
					calibrateField.setText(formatDouble(baseDistance * factor * ff));
					calibrateField.setCaretPosition(0);
				}
				else {
					// Inverse of the above: calibrate 30 with factor 2 and base 10 gives a factor
					// of 1.5.
					double newFactor = Util.parseDouble(calibrateField.getText()) / factor;
					factorField.setText(formatDouble(newFactor / baseDistance));
				}
			}
			catch (ParseException e) {
				Messages.debugMsg("Failed to parse calibration values", e);
			}
		}
		else if (src == factorRadio) {
			// Update factor field (scale factor)
			factorField.setEditable(true);
			calibrateField.setEditable(false);
			try {
				// Calculate factor field (dependent field/scale factor)
				double df = Util.parseDouble(calibrateField.getText());
				if (df > 0) {
					// A positive calibrate value sets the factor field, e.g. 30 / 2 / 10 = 1.5;
					// otherwise the calibrate value is rebuilt from the factor.
					double newFactor = df / factor;
					factorField.setText(formatDouble(newFactor / baseDistance));
					factorField.setCaretPosition(0);
				}
				else {
					// Calculate dependent field (base distance * scale factor * factor)
					double ff = Util.parseDouble(factorField.getText());
					calibrateField.setText(formatDouble(baseDistance * factor * ff));
				}
			}
			catch (ParseException e) {
				Messages.debugMsg("Failed to parse calibration values", e);
			}
		}
	}

	/**
	 * retrieve factor value
	 * @return factor value
	 */
	public double getFactor() 
	{
		double ans = 0;

		try {
			if (calibrateRadio.isSelected()) {
				double dParsed = Util.parseDouble(calibrateField.getText());
				// With base 10, factor 2 and calibrate 30 the result is 1.5; a zero base gives
				// infinity, which is returned unchanged.
				ans = dParsed / factor / baseDistance;
			}
			else {
				ans = Util.parseDouble(factorField.getText());
			}
		}
		catch (Exception e) {
		}

		// Values within 0.001 of 1, or negative, become exactly 1; a parse failure leaves 0, which
		// is returned as 0.
		if (Math.abs(ans - 1.0) < 0.001 || ans < 0) {
			ans = 1;
		}

		return ans;
	}

	/**
	 * retrieve the units combo.
	 * @return CComboBox Units combo box.
	 */
	public CComboBox getUnitsCombo() 
	{ 
		return unitsCombo; 
	}

	/**
	 * Applies a unit conversion scale to the displayed values.
	 * @param scale the new scale factor.
	 */
	public void applyScale(double scale) 
	{
		try {
			double prevFactor = factor;

			// Set new factor value and display it in the distance field(base distance * scale factor)
			factor *= scale;
			distanceField.setText(formatDouble(baseDistance * unitScale * factor));
			distanceField.setCaretPosition(0);

			// Saves previous dependent field (base distance * scale factor * factor)/factor value for calibrateField.
			double oldFactor = Util.parseDouble(calibrateField.getText()) / prevFactor;

			// Set new dependent field value in calibrate field(base distance * scale factor * factor)
			calibrateField.setText(formatDouble(oldFactor * factor));
			calibrateField.setCaretPosition(0);
		}
		catch (Exception e) {
		}
	}

	/**
	 * updates value fields whenever the combo box changes.
	 */
	public void itemStateChanged(ItemEvent e) {
		int selectedUnits = selectedUnitIndex;
		
		if (selectedUnits != getUnitsCombo().getSelectedIndex()) {
			int newUnits = UNIT_CODES[getUnitsCombo().getSelectedIndex()];
			// The x dpi of the insertion, truncated to an int, is passed to both conversion calls,
			// so it matters only if the conversion depends on it.
			int factor = (int) getPerformer().getFileInfo().getInsertion().dpi.x;
			// The ratio of new to old unit conversion; applyScale multiplies factor by it, so
			// switching back and forth returns to the start.
			double scale = Util.getConversionFactor(newUnits, factor) / Util.getConversionFactor(UNIT_CODES[selectedUnits], factor);
			applyScale(scale);
			// The new index is recorded only after scaling, so the next change is measured from
			// the units now shown.
			selectedUnitIndex = getUnitsCombo().getSelectedIndex();
		}
	}
}
