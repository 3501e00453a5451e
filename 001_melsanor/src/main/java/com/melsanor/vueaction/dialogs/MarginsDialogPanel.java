package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintMargins;
import com.melsanor.common.PrintProperties;
import com.melsanor.core.Constants;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.ParseException;

import javax.swing.JOptionPane;

/**
 * This class represents a property page containing buttons, labels, and textfields used to edit print margin settings.
 */
class MarginsDialogPanel extends PropertyPage implements ActionListener, Constants {
	// backing variables
	private PrintMargins margins = null;

	private CComboBox unitsCombo;
	private CLabel leftLabel, topLabel, rightLabel, bottomLabel;
	private CTextField leftField, topField, rightField, bottomField;
	private CButton minimumButton;
	private CLabel unitsLabel;
	private CPanel marginsPanel;

	// 1 = inches, 2 = millimetres
	int currentUnits = 1;

	double minValue = 0.0;
	double maxValue = 0.0;
	CTextField invalidField = null;

	MarginsDialogPanel(VueBasicDialog dlg) {
		super(dlg);
		String[] units = { "INCHES", "MMS" };

		getPanel().setLayout(new StackLayout(2, 0, 10, 10));
		getPanel().setBorder(GUIFactory.createEmptyBorder(new Insets(20, 20, 10, 10)));

		// the unit panel holds the UI to select the units
		CPanel unitPanel = GUIFactory.createPanel(new StackLayout(2, 2, 10, 10));
		unitPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
		// the button panel will hold the Minimum button
		CPanel buttonPanel = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
		buttonPanel.setBorder(null);
		marginsPanel = GUIFactory.createPanel(new StackLayout(2, 0, 20, 20));
		unitsCombo = GUIFactory.createComboBox(getStrings(units));
		unitsCombo.addActionListener(this);
		unitsCombo.setEditable(false);

		// labels for the textfields
		leftLabel = getDialog().createLabel("LEFT");
		topLabel = getDialog().createLabel("TOP");
		rightLabel = getDialog().createLabel("RIGHT");
		bottomLabel = getDialog().createLabel("BOTTOM");

		// textfields for doing the actual work of changing the margins
		// and the listeners associated with them
		leftField = GUIFactory.createTextField();
		leftField.addActionListener(this);
		leftField.setColumns(8);

		topField = GUIFactory.createTextField();
		topField.addActionListener(this);
		topField.setColumns(8);

		rightField = GUIFactory.createTextField();
		rightField.addActionListener(this);
		rightField.setColumns(8);

		bottomField = GUIFactory.createTextField();
		bottomField.addActionListener(this);
		bottomField.setColumns(8);

		// button to cause page margins to be set to minimum
		minimumButton = getDialog().createButton("MINIMUM");
		minimumButton.addActionListener(this);

		// label for the unit selection
		unitsLabel = getDialog().createLabel("UNITS");

		unitPanel.add(unitsLabel);
		unitPanel.add(unitsCombo);

		marginsPanel.add(leftLabel);
		marginsPanel.add(leftField);
		marginsPanel.add(topLabel);
		marginsPanel.add(topField);
		marginsPanel.add(rightLabel);
		marginsPanel.add(rightField);
		marginsPanel.add(bottomLabel);
		marginsPanel.add(bottomField);
	
		buttonPanel.add(minimumButton);

		// add the main panel divisions
		getPanel().add(marginsPanel);
		getPanel().add(buttonPanel);
		getPanel().add(unitPanel);

		// create a titled border for the marginsPanel and pass the localized title to
		// it
		CTitledBorder border = GUIFactory.createTitledBorder(" " + getString("MARGINS") + " ");
		marginsPanel.setBorder(border);

	}

	/**
	 * This method gets the localized title for the panel, identifying the proper usage for it.
	 * 
	 * @return the localized title for the panel, identifying the proper usage for it.
	 */
	public String getTitle() {
		return getString("MARGINS");
	}

	/**
	 * This method loads the margins of the entered property object into the panel.
	 * 
	 * @param props an object of type PrintProperties, identifying a group of properties associated with a print
	 *        operation.
	 */
	public void setProperties(Object props) {
		if (props instanceof PrintProperties) {
			PrintProperties printProps = (PrintProperties) props;
			loadMargins(printProps.getMargins());
		}
	}

	/**
	 * This method returns the program's validation of the properties associated with the panel.
	 * 
	 * @return a boolean value indicating whether the properties associated with the panel are proper.
	 */
	public boolean validateProperties() {
		// A field that is not a number is reported first; the range is checked only once all four
		// fields parse.
		if (!validateFields())
			return false;

		return checkMargins();
	}

	/**
	 * This method writes the values of the fields back to the margins.
	 */
	public void updateProperties() {
		applyMargins();
	}

	public void selectNotify() {
	}

	private void loadMargins(PrintMargins margins) {
		this.margins = margins;
		bottomField.setText(getDialog().formatNumber(this.margins.getBottom()));
		leftField.setText(getDialog().formatNumber(this.margins.getLeft()));
		rightField.setText(getDialog().formatNumber(this.margins.getRight()));
		topField.setText(getDialog().formatNumber(this.margins.getTop()));
		// currentUnits must be set before the combo selection changes, so the action event fired
		// by setSelectedIndex finds the units equal and converts nothing.
		setCurrentUnits(this.margins.getUnits());
		switch (this.margins.getUnits()) {
		case 1:
			unitsCombo.setSelectedIndex(0);
			break;
		case 2:
			unitsCombo.setSelectedIndex(1);
			break;
		default:
			break;
		}
		// Focus codes are 0 = left, 1 = top, 2 = right, 3 = bottom; any other code leaves focus
		// unchanged.
		switch (this.margins.getFocusedField()) {
		case 0:
			leftField.requestFocus();
			break;
		case 1:
			topField.requestFocus();
			break;
		case 2:
			rightField.requestFocus();
			break;
		case 3:
			bottomField.requestFocus();
			break;
		default:
			break;
		}
	}

	void applyMargins() {
		// A parse failure stops the remaining setters, so margins may be left partly updated; the
		// focused field is still recorded afterwards.
		try {
			margins.setBottom(Util.parseDouble(bottomField.getText()));
			margins.setLeft(Util.parseDouble(leftField.getText()));
			margins.setRight(Util.parseDouble(rightField.getText()));
			margins.setTop(Util.parseDouble(topField.getText()));
			switch (unitsCombo.getSelectedIndex()) {
			case 0:
				margins.setUnits(1);
				break;
			case 1:
				margins.setUnits(2);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Messages.error("Wrong type of information in print margins.", e);
		}
		// focused field: 0 = left, 1 = top, 2 = right, 3 = bottom
		if (topField.hasFocus()) {
			margins.setFocusedField(1);
		} else if (rightField.hasFocus()) {
			margins.setFocusedField(2);
		} else if (bottomField.hasFocus()) {
			margins.setFocusedField(3);
		} else {
			// If no field has focus, including when the combo or button does, left is recorded.
			margins.setFocusedField(0);
		}
	}

	boolean checkMargins() {
		String range = checkRange();

		if (range != null) {
			return showRangeWarning(range);
		}

		return true;
	}

	boolean showRangeWarning(String message) {
		DecimalFormat df = new DecimalFormat("0.00");
		MessageFormat mf = new MessageFormat(getString("WARNMARGINS"));
		Object o[] = new Object[2];
		o[0] = df.format(getMinValue());
		o[1] = df.format(getMaxValue());

		// The dialog asks yes or no; yes accepts the out-of-range values and returns true, while
		// no returns false so the page stays invalid.
		int response = GUIFactory.createOptionPane().showConfirmDialog(getDialog().getOwnerComponent(), message + mf.format(o),
		        getString("WARNING"),
		        JOptionPane.YES_NO_OPTION);
		if (response == JOptionPane.YES_OPTION) {
			// invalidField is set only when a bound check fails, so this call relies on checkRange
			// having recorded a field.
			getInvalidField().requestFocus();
			return true;
		}

		return false;
	}

	public void setCurrentUnits(int units) {
		currentUnits = units;
	}

	// returns the minimum value associated with the range exceeded
	public double getMinValue() {
		return minValue;
	}

	// returns the maximum value associated with the range exceeded
	public double getMaxValue() {
		return maxValue;
	}

	// retrieves the field containing the out of range data
	public CTextField getInvalidField() {
		return invalidField;
	}

	/** Handles action events for this dialog panel. */
	public void actionPerformed(ActionEvent aev) {

		Object src = aev.getSource();

		// if the user presses the minimum button
		// set all fields to small values
		if (src == minimumButton) {
			// These minimums match the lower bounds in checkRange, which are given in inches, so
			// the units are forced back to inches as well.
			leftField.setText(getDialog().formatNumber(.25d));
			topField.setText(getDialog().formatNumber(.25d));
			rightField.setText(getDialog().formatNumber(.25d));
			bottomField.setText(getDialog().formatNumber(.21d));
			currentUnits = 1;
			unitsCombo.setSelectedIndex(0);
			return;
		}
		// if the user chooses a different units
		// convert the values in the boxes
		else if (src == unitsCombo) {
			// Combo index 0 maps to unit code 1 (inches) and index 1 to code 2 (millimetres), the
			// same mapping used in loadMargins and applyMargins.
			int toUnits = unitsCombo.getSelectedIndex() == 0 ? 1 : 2;

			// Selecting the unit already in use must not convert again, or the values would be
			// scaled twice.
			if (toUnits == currentUnits) {
				return;
			}
			try {

				double leftValue = Util.parseDouble(leftField.getText());
				double topValue = Util.parseDouble(topField.getText());
				double rightValue = Util.parseDouble(rightField.getText());
				double bottomValue = Util.parseDouble(bottomField.getText());

				// Each value is converted from currentUnits to toUnits; the argument 600 is passed
				// through to Util.translateUnits unchanged.
				leftValue = Util.translateUnits(leftValue, 600, currentUnits, toUnits);
				topValue = Util.translateUnits(topValue, 600, currentUnits, toUnits);
				rightValue = Util.translateUnits(rightValue, 600, currentUnits, toUnits);
				bottomValue = Util.translateUnits(bottomValue, 600, currentUnits, toUnits);

				leftField.setText(getDialog().formatNumber(leftValue));
				topField.setText(getDialog().formatNumber(topValue));
				rightField.setText(getDialog().formatNumber(rightValue));
				bottomField.setText(getDialog().formatNumber(bottomValue));
				// currentUnits is updated only after every field has parsed, so a parse failure
				// leaves both the text and the units unconverted.
				currentUnits = toUnits;

			} catch (ParseException pe) {
				// do nothing
			}

			unitsCombo.hidePopup();
		}
		// if the user presses enter in one of the margins boxes
		// check the values against the allowable range
		else {
			Object obj = null;
			if (src == leftField || src == topField || src == rightField || src == bottomField) {
				if (!validateFields() || !checkMargins()) {
					return;
				}
			}
		}
	}

	/**
	 * Check to see if the margins values are all numbers.
	 */
	public boolean validateFields() {
		String message;

		message = getString("ENTERNUM");

		try {
			Util.parseDouble(leftField.getText());
		} catch (Exception e) {
			showError(message, leftField);
			return false;
		}
		try {
			Util.parseDouble(topField.getText());
		} catch (Exception e) {
			showError(message, topField);
			return false;
		}
		try {
			Util.parseDouble(rightField.getText());
		} catch (Exception e) {
			showError(message, rightField);
			return false;
		}
		try {
			Util.parseDouble(bottomField.getText());
		} catch (Exception e) {
			showError(message, bottomField);
			return false;
		}
		return true;
	}

	/**
	 * Returns null if the current entries for the margins meet the defined
	 * requirements, otherwise the message to show.
	 */
	public String checkRange() {
		String message = getString("ENTERNUM");

		double minval = 0;
		CTextField invalid = null;

		String msg = getString("MARGINOVER");
		int UNIT_SCALE = -1;
		UNIT_SCALE = unitsCombo.getSelectedIndex() == 0 ? 1 : 2;
		// Scale for the range limits, which are written in inches; millimetres multiply them by
		// 25.4, so the left limit 0.25 in becomes 6.35 mm and 8.25 in becomes 209.55 mm.
		float units = (float) (UNIT_SCALE == 1 ? 1.0 : 25.4);

		try {

			// Left, Right range: .25 - 8.25
			// Top range: .25 - 10.78
			// Bottom range: .21 - 10.75
			invalid = leftField;
			double value = Util.parseDouble(leftField.getText());
			float upperBound = (float) (8.25 * units);
			float lowerBound = (float) (0.25 * units);

			// Bounds are held as float, so the limits compared here may differ slightly from the
			// exact decimal values shown in the warning.
			if (value > upperBound || value < lowerBound) {
				// These limits and the field are kept so that showRangeWarning can print the
				// allowed range and return focus to the offending field.
				minValue = lowerBound;
				maxValue = upperBound;
				invalidField = leftField;
				return msg;
			}
			invalid = topField;
			value = Util.parseDouble(topField.getText());
			upperBound = 10.78f * units;
			lowerBound = 0.25f * units;
			if (value > upperBound || value < lowerBound) {
				minValue = lowerBound;
				maxValue = upperBound;
				invalidField = topField;
				return msg;
			}
			invalid = rightField;
			value = Util.parseDouble(rightField.getText());
			upperBound = 8.25f * units;
			lowerBound = 0.25f * units;
			if (value > upperBound || value < lowerBound) {
				minValue = lowerBound;
				maxValue = upperBound;
				invalidField = rightField;
				return msg;
			}
			invalid = bottomField;
			value = Util.parseDouble(bottomField.getText());
			upperBound = 10.75f * units;
			lowerBound = 0.21f * units;
			if (value > upperBound || value < lowerBound) {
				minValue = lowerBound;
				maxValue = upperBound;
				invalidField = bottomField;
				return msg;
			}
		} catch (Exception e) {
			// The caller receives a non-null message here, so showRangeWarning formats the earlier
			// limits and moves focus to the field stored earlier, which may still be null.
			return message;
		}
		return null;
	}
}
