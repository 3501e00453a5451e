/*
 * Shows a measured distance and lets the user calibrate it, either by typing the value it should
 * read or by typing a scale factor directly; the other quantity is derived from the measured
 * value. The constructor builds the fields, reads the stored configuration and starts in calibrate
 * mode, and set() then loads the measured value and the current factor. Radio toggles recompute
 * the factor from the field that was active and then switch modes, while OK or Enter in either
 * text field recomputes, records whether the factor changed, saves the configuration and closes.
 * The factor and the mode are shared with a CalibrationProfile through transferProfile in both
 * directions.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.smaction.dialogs.units.AngleUnits;
import com.melsanor.smaction.dialogs.units.UnitComboController;
import com.melsanor.smaction.dialogs.units.UnitField;
import com.melsanor.smaction.profiles.CalibrationProfile;
import com.melsanor.smaction.profiles.SMProfile;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.ParseException;

public final class SMVueCalibratDialog
    extends SMVueUnitDialog {

    private static final int COLUMNS = 10;

    private CLabel messageLabel;
    private CComboBox primaryCombo;
    private CComboBox secondaryCombo;
    private CButton okButton;
    private CButton cancelButton;
    private CButton helpButton;
    private CRadioButton calibrateRadio;
    private CRadioButton setFactorRadio;
    private UnitComboController unitBinder;

    private CComboBox unitCombo;

    private UnitField resultBinder;
    private UnitField calibrateBinder;

    private CTextField factorField;
    private CTextField calibrateField;
    private CTextField resultField;
    private CButtonGroup radioGroup;

    /**
     * Current scale factor; 1.0 means no scaling until applyCalibration replaces it.
     */
    private double calibration = 1.0;

    /**
     * Mirrors which radio is selected; updateCalibration reads it to decide which text field holds
     * the user's input.
     */
    private boolean calibrateMode = true;

    private Color enabledColor = Color.white;
    private Color disabledColor = Color.white;

    /**
	 * Constructor with the default supported units.
	 * @param frame frame
	 */
	public SMVueCalibratDialog(VueFrame frame) {
		this(frame, AngleUnits.DEFAULT_UNITS);
	}

	/**
	 * Constructor.
	 * @param frame frame
	 * @param supportedUnits supports units
	 */
	public SMVueCalibratDialog(VueFrame frame, int[][] supportedUnits) {
		super(frame, "CALIB", false, supportedUnits);

		setDefaultCloseOperation(2);

		// Components must exist before readConfiguration and setCalibrateMode run, because both
		// reach into the text fields and radios.
		initComponents();
        readConfiguration();
        setCalibrateMode(true);
	}

	/**
	 * Sets the resource name.
	 * @param title resource name
	 * @param labelRes resource name
	 */
	public void setRes(String title, String labelRes) {
		setTitle(getBundleString(title));
		messageLabel.setText(getBundleString(labelRes));
	}

    /**
     * Inits the components.
     */
    protected void initComponents() {
        
    	messageLabel = createLabel("");

        radioGroup = GUIFactory.createButtonGroup();

        unitCombo = GUIFactory.createComboBox();
        unitCombo.setMaximumRowCount(4);

		// distance units supported by the dialog
		int[] units = Units.getList(getSupportedUnits(),
				1);

        
        // The controller and both UnitFields registered below share the dialog's unit broadcaster.
        unitBinder = new UnitComboController(unitCombo, 1, units, getUnitBroadCaster());

        calibrateRadio = GUIFactory.createRadioButton();
        calibrateRadio.setText(Resources.getText(getBundleString("CALIBRATE_TO")));
        setFactorRadio = GUIFactory.createRadioButton();
        setFactorRadio.setText(Resources.getText(getBundleString("SET_FACTOR")));

        resultField = GUIFactory.createTextField();
                
        calibrateField = GUIFactory.createTextField();
        
        factorField = GUIFactory.createTextField();
        
        calibrateField.setColumns(COLUMNS);
        // Enter in this field reaches dialogAction, which applies the changes and closes.
        calibrateField.addActionListener(this);
        radioGroup.add(calibrateRadio);
        // Radio clicks also go to dialogAction, where they switch the active field instead of
        // closing.
        calibrateRadio.addActionListener(this);
        radioGroup.add(setFactorRadio);
        setFactorRadio.addActionListener(this);

        factorField.setColumns(COLUMNS);
        factorField.addActionListener(this);
        
        // Holds the measured value; buildDialog makes its field read-only, and its scale later
        // remembers the factor in effect when set() was called.
        resultBinder = new UnitField(resultField, 1,
        		getIntegralDigitsNumber(), getDigitsNumber());
        
        // Registered as a unit listener so it takes part in the unit changes carried by the
        // broadcaster.
        getUnitBroadCaster().addListener(resultBinder);
        
        resultBinder.setSupportedUnits(getSupportedUnits());
        
        
        calibrateBinder = new UnitField(calibrateField, 1,
				getIntegralDigitsNumber(), getDigitsNumber());
        
        getUnitBroadCaster().addListener(calibrateBinder);
        
        // sets supported units
        calibrateBinder.setSupportedUnits(getSupportedUnits());
    }

    /**
     * Builds the dialog.
     */
    protected void buildDialog() {
		super.buildDialog();

        resultField.setColumns(COLUMNS);
        resultField.setEditable(false);
        
        CPanel resultPanel = GUIFactory.createPanel(
        		new StackLayout(2, 3,
		 5, 5));
        // Insets of 10 at the bottom only, separating the result row from the factor rows.
        resultPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 10,
                                                                    0)));
        resultPanel.add(resultField);
        resultPanel.add(unitCombo);
        
        CPanel factorPanel = GUIFactory.createPanel(
        new StackLayout(2,
                        3, 5, 5));
        factorPanel.setBorder(null);
        factorPanel.add(calibrateRadio);
        factorPanel.add(calibrateField);
        factorPanel.add(setFactorRadio);
        factorPanel.add(factorField);

        CPanel panel = GUIFactory.createPanel(
        new StackLayout(1, 3,
                        5, 5));
        panel.add(messageLabel);
        panel.add(resultPanel);
        panel.add(factorPanel);

        addCenterComponent(panel);
        addButton(true, "HELP");

        // Runs after every component and the extra button are added, so the layout sees the
        // complete dialog.
        applyLayout();
    }

	/**
	 * creates profile instance.
	 */
	protected SMProfile createProfile() {
		return new CalibrationProfile(getBean().getFileInfo().getDescription());
	}

	/**
	 * transfers calibration data between dialog and the profile.
	 * 
	 * @param profile Vue profile instance
	 * @param direction <code>true</code> means transfers the data from dialog
	 *            to profile <code>false</code> means transfers the data from
	 *            profile to dialog
	 * @throws NumberFormatException 
	 */
	protected boolean transferProfile(SMProfile profile, boolean direction) throws NumberFormatException {
		// Profiles of any other type are left untouched and reported with false.
		if (profile instanceof CalibrationProfile) {
			CalibrationProfile calibrationProfile = (CalibrationProfile) profile;
			if (direction) {
				// Saving: the mode comes from the radio state, and the factor is parsed from its
				// text field rather than taken from the calibration field.
				calibrationProfile.setCalibrationMode(calibrateRadio.isSelected());
				try {
					calibrationProfile.setScale(Util.parseDouble(factorField
							.getText()));
				} catch (ParseException e) {
					// On a parse failure the error is reported and the profile keeps its previous
					// scale, but the method still returns true.
					Messages.error(
							"Bad double format " + factorField.getText(), e);
				}
			} else {
				// Loading: the mode is restored first, then applyCalibration sets both the stored
				// factor and the factor field text.
				setCalibrateMode(calibrationProfile.isCalibrationMode());
				applyCalibration(calibrationProfile.getScale());
			}
			return true;
		}
		return false;
	}
    
	/**
	 * <p>
	 * Handles the button action.
	 * @param index index
	 */
	protected void buttonAction(int index) {

	    switch (index) {
			case 0:
				// OK goes through applyChanges, which closes the dialog itself.
				applyChanges();
				break;
			case 2:
				getFrame().showHelp();
				break;
			default:
				super.buttonAction(index);
		}
	}

    /**
     * Handles dialog action.
     * @param e action event
     */
    protected void dialogAction(ActionEvent e) {
        Object source = e.getSource();
	    // updateCalibration must run before setCalibrateMode, because it reads whichever field the
	    // old mode made active; switching first would read the stale field.
	    if ((source == calibrateRadio) || (source == setFactorRadio)) {

		     updateCalibration();
			// update active fields 
		     setCalibrateMode(source == calibrateRadio);
		} else {
			// Any other source is Enter in the calibrate or factor field.
			applyChanges();
		}
    }

	/**
	 * sets the result.
	 * @param result resulted value
	 * @param units is units.
	 */
	public void set(double result, int units) {
		
		// sets current units
		setCurrentUnit(1, units);
		
		// sets values
		int digits = getDigitsNumber();
		// Example: result 50 with a factor of 1.2 shows 50 here and 60 in the calibrate field
		// below.
		resultBinder.initValue(result, digits);
		// Storing the factor as this binder's scale gives applyChanges a baseline for detecting
		// whether the user changed it.
		resultBinder.setScale(getCalibration());
		
		// initialize calibration value 
		calibrateBinder.initValue(result * getCalibration(), digits);
		
		// the calibrated value is shown unscaled
		calibrateBinder.setScale(1.0);
	}

    /**
     * Gets the calibration.
     * @return calibrated value
     */
     public double getCalibration() {
        return calibration;
    }

    /**
     * Applays the calibration.
     * @param calibration calibrated value
     */
    protected void applyCalibration(double calibration) {
        // Stored before formatting, so a formatting failure still keeps the new factor even though
        // the field text stays unchanged.
        this.calibration = calibration;
        try {
            factorField.setText(formatNumber(calibration));
        }
        catch (IllegalArgumentException e) {
        	Messages.debugMsg("Failed to format calibration factor", e);
            Double.toString(calibration);
        }
    }

    /**
     * Checks if the calibrate mode is used.
     * @return true indicates the calibrate mode is used
     */
    private boolean isCalibrateMode() {
        return calibrateMode;
    }

    /**
     * Sets the calibrate mode.
     * @param calibrateMode indicates whether the calibrate mode is used
     */
    private void setCalibrateMode(boolean calibrateMode) {
        // Keeps the radios, the enabled state and the background colours in step; exactly one of
        // the two text fields is editable.
        this.calibrateMode = calibrateMode;
        calibrateRadio.setSelected(calibrateMode);
        setFactorRadio.setSelected(!calibrateMode);
        calibrateField.setEnabled(calibrateMode);
        factorField.setEnabled(!calibrateMode);
        if (isCalibrateMode()) {
        	// The active field takes enabledColor in calibrate mode or disabledColor in factor
        	// mode, both white, while the locked field turns light gray.
        	calibrateField.setBackground(enabledColor);
        	factorField.setBackground(Color.lightGray);
        } else {
        	calibrateField.setBackground(Color.lightGray);
        	factorField.setBackground(disabledColor);                    	
        }
    }

    /**
     * Updates the calibration.
     */
    private void updateCalibration() {
        // The current factor and calibrate value serve as fallbacks, so on bad input the old
        // numbers are written back after the error message.
        double calibration = getCalibration();
        
        double result = calibrateBinder.getValue();
        try {
            if (isCalibrateMode()) {
                
            	// Calibrate mode: factor = entered / measured, e.g. 60 / 50 = 1.2; a zero measured
            	// value gives an infinite or NaN factor without an exception.
            	result = Util.parseDouble(calibrateBinder.getTextField().getText());
            	calibration = result / resultBinder.getValue();
            } else {
                // Factor mode: the calibrate value is derived instead, e.g. 1.5 × 50 = 75.
                calibration = Util.parseDouble(
                		factorField.getText());
                result = calibration * resultBinder.getValue();
            }
            
        } catch (Exception pex) {
            showError();
        }
        
        calibrateBinder.setValue(result);
        applyCalibration(calibration);
    }
    
    /**
     * Applys the changes.
     */
    private void applyChanges() {
        try {
            // Bad input inside updateCalibration is reported there and does not stop the save and
            // close below.
            updateCalibration();
            double calibration = getCalibration();
        	// check if new calibration value was entered
            setResult(Math.abs(calibration - resultBinder.getScale())
                      > 1e-12 );
            saveConfiguration();
            close();
        }
        catch (Exception pex) {
            // An exception here leaves the dialog open after the message.
            showError();
        }
    }
    /**
     * Shows the error message.
     */
    private void showError() {
        // The message box title is loaded under the JVUE_SHORTNAME key, and its text comes from
        // the bundle's ENTERNUM entry.
        String title = loadString("JVUE_SHORTNAME", "VueFrame");
        String labelRes = getBundleString("ENTERNUM");
        GUIFactory.createOptionPane().showMessageDialog(this, labelRes, title,
                                      2);
    }
}
