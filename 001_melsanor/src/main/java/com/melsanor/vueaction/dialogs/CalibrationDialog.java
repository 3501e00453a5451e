package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Units;
import com.melsanor.util.Util;
import com.melsanor.vueaction.MeasureAction;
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

/**
 * Dialog used to set the calibration of Measure objects.
 */
public class CalibrationDialog extends VueBasicDialog implements ActionListener, ItemListener
{

	/**
	 * Creates a new instance of CalibrationDialog
	 *
	 * @param frame The frame this dialog is associated with.
	 * @param title The title of the dialog.
	 */
	public CalibrationDialog(VueFrame frame, String title)
	{
		// The button order fixes the ids that buttonAction handles: 0 is OK, 1 is CANCEL and 2 is
		// HELP.
		super(frame, title, new String[] {"OK", "CANCEL", "HELP"}, null, false);
		setModal(true);
	}

	/**
	 * Builds the dialog
	 */
	protected void buildDialog()
	{
		super.buildDialog();

		addCenterComponent(createInputPanel());
		getPrimaryPanel().setBorder(GUIFactory.createEmptyBorder(new Insets(15, 0, 0, 0)));

		// This runs after createInputPanel because it writes to the fields that method creates. It
		// reads baseLength and factor once, so setters called after this point do not refresh the
		// fields.
		updateFields();
	}

	/**
	 * Creates the main content panel of the dialog.
	 *
	 * @return The panel, ready to be added to the dialog.
	 */
	private CPanel createInputPanel()
	{
		CPanel p = GUIFactory.createPanel();
		p.setBorder(null);
		p.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.insets.top = 2;
		c.insets.left = 2;
		c.insets.bottom = 0;
		c.insets.right = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;

		CLabel label = GUIFactory.createLabel(getResourceString("DISTANCE"));
		c.gridx = 0;
		c.gridy = 0;
		p.add(label, c);

		distanceField = GUIFactory.createTextField();
		distanceField.setEditable(false);
		distanceField.setPreferredSize(new Dimension(100, 25));
		c.gridy = 1;
		c.insets.top = 0;
		p.add(distanceField , c);

		unitCombo = createUnitCombo();
		c.gridx = 1;
		// spacing on left is automatic combo box spacing
		p.add(unitCombo , c);
		// The item listener is already registered, so this call fires itemStateChanged. Because
		// the selection equals unitIndex, no scale change is applied.
		unitCombo.setSelectedIndex(unitIndex);

		CButtonGroup bg = GUIFactory.createButtonGroup();

		calibrateRadio = createRadioButton("ECAD_CALIBRATE_TO", bg);
		c.insets.top = 10;
		c.gridx = 0;
		c.gridy = 2;
		p.add(calibrateRadio , c);
		calibrateRadio.setSelected(true);

		calibratedField = GUIFactory.createTextField();
		calibratedField.setPreferredSize(new Dimension(100, 25));
		c.gridx = 1;
		p.add(calibratedField , c);

		c.insets.top = 1;
		factorRadio = createRadioButton("ECAD_SET_FACTOR", bg);
		c.gridx = 0;
		c.gridy = 3;
		p.add(factorRadio , c);

		factorField = GUIFactory.createTextField();
		factorField.setEditable(false);
		factorField.setPreferredSize(new Dimension(100, 25));
		c.gridx = 1;
		p.add(factorField , c);

		return p;
	}

	/**
	 * Creates the file units drop-down list.
	 *
	 * @return The combo box.
	 */
	private CComboBox createUnitCombo()
	{
		CComboBox box = GUIFactory.createComboBox();
		box.setMaximumRowCount(3);
		String insertionStr = "";
		Object unitsSelection = null;
		String unitStr;
		for (int i = 0; i < unitCodes.length; i++)
		{
			unitStr = Units.getUnitString(1, unitCodes[i],
				getInsertionUnits());
			box.addItem(unitStr);
		}
		box.setEditable(false);
		box.setFont(new Font("SansSerif", Font.PLAIN, 12));
		box.addItemListener(this);
		return box;
	}


    /**
     * Retrieve the insertion units from the current file.
     *
     * @return The current file's insertion units.
     */
    public int getInsertionUnits()
    {
    	// The value 65535 means the file has no insertion units, so the profile default is used
    	// instead.
    	int insertionUnits = getBean().getFileInfo().getInsertion().units;
    	// 65535 marks units that are not available
    	if (insertionUnits == 65535)
    	{
    		insertionUnits = getDefaultFileUnits();
    	}
        return insertionUnits;
    }


    /**
     * Retrieve the default file units from the profile.
     *
     * @return The default file units.
     */
    public int getDefaultFileUnits()
    {
    	return getFrame().getProfile().getInteger("Options", "DEFAULTFILEUNITS", 1);
    }


	/**
	 * Creates a radio button and registers it for action events.
	 *
	 * @param key The localization key for the radio button's text.
	 * @param bg Optional button group to which to add button.  May be null.
	 * @return The created and initialized button.
	 */
	public CRadioButton createRadioButton(String key, CButtonGroup bg)
	{
		CRadioButton rb = GUIFactory.createRadioButton();
		String str = getResourceString(key);
		rb.setText(str);
		// The action command is the localized text, so dialogAction tells the buttons apart by
		// event source, not by command string.
		rb.setActionCommand(str);
		rb.addActionListener(this);
		if (bg != null)
		{
			bg.add(rb);
		}
		return rb;
	}

	/**
	 * Set the total base length, without factoring into the
	 * calibration scale.
	 *
	 * @param baseLength total of the base lengths.
	 */
	public void setBaseLength(double baseLength)
	{
		this.baseLength = baseLength;
	}

	/**
	 * Set the displayed unit index.
	 *
	 * @param unitIndex The new unit index.
	 */
	public void setUnitIndex(int unitIndex)
	{
		this.unitIndex = unitIndex;
	}

	/**
	 * Set the current factor.
	 *
	 * @param factor The new factor.
	 */
	public void setFactor(double factor)
	{
		this.factor = factor;
	}

	/**
	 * Update the contents of the fields in this dialog.
	 */
	private void updateFields()
	{
		// No scale is applied here. With baseLength 10 and factor 2, both fields show 20.
		distanceField.setText(formatNumber(baseLength * factor));
		distanceField.setCaretPosition(0);
		calibratedField.setText(formatNumber(baseLength * factor));
		calibratedField.setCaretPosition(0);
		factorField.setText(formatNumber(factor));
		factorField.setCaretPosition(0);
	}

	/**
	 * Handles button actions for this dialog.
	 */
	protected void buttonAction(int id)
	{
		switch (id)
		{
		case 0:  // 'Ok' selected
			setResult(true);
			close();
			break;

		case 1:  // 'Cancel' selected
			setResult(false);
			close();
			break;

		case 2:  // 'Help' selected
			getFrame().showHelp();
			break;

		default:
			break;

		}
	}


	/**
	 * Handle supplemental controls for this dialog.
	 *
	 * @param e event to be handled.
	 */
	protected void dialogAction(ActionEvent e)
	{
		Object src = e.getSource();
		double total;
		if (src == calibrateRadio)
		{
			calibratedField.setEditable(true);
			factorField.setEditable(false);
			try
			{
				// A positive factor takes priority and rebuilds the calibrated total. With
				// baseLength 10, scale 1 and factor 2.5, the total is 25. Otherwise the factor is
				// derived from the calibrated text.
				double targetFactor = Util.parseDouble(factorField.getText());
				if (targetFactor > 0.0)
				{
					total = baseLength * scale * targetFactor;
					calibratedField.setText(formatNumber(total));
					calibratedField.setCaretPosition(0);
				}
				else
				{
					total = Util.parseDouble(calibratedField.getText());
					// The total is divided by scale to return to base units before dividing by
					// baseLength. A zero baseLength gives an infinite or NaN factor rather than an
					// exception.
					total /= scale;
					targetFactor = total / baseLength;
					factorField.setText(formatNumber(targetFactor));
				}
			}
			catch (Exception ex) // ignore all errors
			{
			}
		}
		else if (src == factorRadio)
		{
			factorField.setEditable(true);
			calibratedField.setEditable(false);
			try
			{
				// This mirrors the calibrate branch: a positive calibrated total takes priority
				// and sets the factor, otherwise the factor text sets the total.
				double totalVal = Util.parseDouble(calibratedField.getText());
				if (totalVal > 0.0)
				{
					double totalBase = totalVal / scale;
					double targ = totalBase / baseLength;
					factorField.setText(formatNumber(targ));
					factorField.setCaretPosition(0);
				}
				else
				{
					double targ = Util.parseDouble(factorField.getText());
					calibratedField.setText(formatNumber(baseLength * scale * targ));
				}
			}
			catch (Exception ex) // ignore all errors
			{
			}

		}
	}

	/**
	 * Retrieve the newly entered factor value.
	 *
	 * @return would be the new target factor
	 */
	public double getEnteredFactor()
	{
		// If parsing throws, this stays 0.0, and the check below does not replace 0.0.
		double targetScale = 0.0;
		try
		{
			if (calibrateRadio.isSelected())
			{
				targetScale = Util.parseDouble(calibratedField.getText());
				targetScale /= scale;
				targetScale /= baseLength;
			}
			else
			{
				targetScale = Util.parseDouble(factorField.getText());
			}
		}
		catch (Exception ex) // ignore all errors
		{
		}
		// Results within 0.001 of 1 snap to exactly 1.0, so 1.0005 becomes 1.0. Negative results
		// also become 1.0.
		if (Math.abs(targetScale - 1.0) < 0.001 || targetScale < 0)
		{
			targetScale = 1.0;
		}
		return targetScale;
	}

	/**
	 * Retrieve a reference to the unit combo box.
	 *
	 * @return The combo box.
	 */
	public CComboBox getUnitCombo()
	{
		return unitCombo;
	}

	/**
	 * Apply a scale change. Done automatically when
	 * the user changes the units.
	 *
	 * @param dScale factor by which the current scale is multiplied
	 */
	public void applyScale(double dScale)
	{
		try
		{
			double oldScale = scale;
			scale *= dScale;
			// Unlike updateFields, this display includes scale.
			distanceField.setText(formatNumber(baseLength * factor * scale));
			distanceField.setCaretPosition(0);
			double calField = Util.parseDouble(calibratedField.getText());
			// The total is converted to base units with the old scale. For example, 25 at scale 1
			// with dScale 2 gives 25 base units, then 50 is displayed.
			double totalBase = calField / oldScale;
			calField = totalBase * scale;
			calibratedField.setText(formatNumber(calField));
			calibratedField.setCaretPosition(0);
		}
		catch (Exception ex) // ignore all problems
		{
		}
	}

	/**
	 * Adjust display if the unit selection changes.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		// Re-selecting the current unit produces no change, including the event from the initial
		// setSelectedIndex.
		if (unitIndex != getUnitCombo().getSelectedIndex())
		{
			int newUnits = unitCodes[getUnitCombo().getSelectedIndex()];
			// The x dpi is truncated to an int before the conversion factors are computed.
			int dpi = (int) getBean().getFileInfo().getInsertion().dpi.x;
			// The ratio of new to old unit conversion factors uses unitIndex as the old unit.
			double d = Util.getConversionFactor(newUnits, dpi)
				/ Util.getConversionFactor(unitCodes[unitIndex], dpi);
			applyScale(d);
			// unitIndex is updated only after the ratio has been computed from the old index.
			unitIndex = getUnitCombo().getSelectedIndex();
		}
	}

	// member variables

	/**
	 * Displays the total unit length factored by the current calibration.
	 */
	private CTextField distanceField = null;
	/**
	 * Units in which to display format numbers.
	 */
	private CComboBox unitCombo = null;
	/**
	 * Selection for editing the calibrated distance.
	 */
	private CRadioButton calibrateRadio = null;
	/**
	 * Width that can be edited for calibration.
	*/
	private CTextField calibratedField = null;
	/**
	 * Selection for editing the factor.
	 */
	private CRadioButton factorRadio = null;
	/**
	 * Field containing the factor.
	 */
	private CTextField factorField = null;
	/**
	 * Total of baseLength(s) of selected items.
	 */
	private double baseLength;
	/**
	 * Stored factor.
	 */
	private double factor = 1.0;
	/**
	 * Units index.
	 */
	private int unitIndex = 0;
	/**
	 * Current scale.
	 */
	private double scale = 1.0;
	/**
	 * Unit codes in which to display format numbers.
	 */
	private static final int[] unitCodes = MeasureAction.lengthUnits;
}
