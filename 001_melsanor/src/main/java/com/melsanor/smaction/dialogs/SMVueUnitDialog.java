package com.melsanor.smaction.dialogs;

import com.melsanor.gui.CTextField;
import com.melsanor.smaction.dialogs.units.UnitComboController;
import com.melsanor.smaction.dialogs.units.UnitField;
import com.melsanor.smaction.dialogs.units.event.UnitBroadcaster;
import com.melsanor.smaction.dialogs.units.event.UnitChangeEvent;
import com.melsanor.smaction.profiles.CalibrationProfile;
import com.melsanor.smaction.profiles.SMProfile;
import com.melsanor.smaction.profiles.SMProfileUnits;
import com.melsanor.util.Units;
import com.melsanor.vueframe.VueFrame;

import java.awt.Container;
import java.awt.event.ActionListener;

/**
 * VueDialog Dialog class with unit management
 * 
 */
public abstract class SMVueUnitDialog extends SMVueProfileDialog {
	/**
	 * Number format pattern for displayed values
	 */
	private static final String FORMAT_PATTERN = "#0.##################";
	/**
	 * Array of supported units. This array will be a two dimensionnal.
	 * The first slot is based on the unit type (length, angle etc ..).
	 * The second slot will contain the unit values that
	 * are valid for this first slot element.
	 * 
	 * see Units.java
	 * 
	 */
	private int[][] supportedUnits = null;

	/**
	 * The broadcaster that will send
	 * unit change events to all the registered Unitfield
	 * when there is a change.
	 */
	private UnitBroadcaster unitBroadcaster = null;

	/**
	 * Constructs the dialog
	 * @param frame
	 * @param dialogName
	 */
	public SMVueUnitDialog(VueFrame frame, final String dialogName) {
		this(frame, dialogName, null, true);
	}

	/**
	 * Constructs the dialog
	 * @param frame
	 * @param dialogName
	 * @param readWrite
	 */
	public SMVueUnitDialog(VueFrame frame, final String dialogName, boolean readWrite) {
		this(frame, dialogName, null, readWrite);
	}

	/**
	 * Constructs the dialog
	 * @param frame
	 * @param dialogName
	 * @param tabNames
	 * @param readWrite
	 */
	public SMVueUnitDialog(VueFrame frame, final String dialogName, final String[] tabNames, boolean readWrite) {
		super(frame, dialogName, tabNames, readWrite);
		setUnitBroadCaster(new UnitBroadcaster());
	}

	/**
	 * Constructs the dialog
	 * @param frame
	 * @param dialogName
	 * @param tabNames
	 * @param otherTabNames
	 * @param readWrite
	 */
	public SMVueUnitDialog(VueFrame frame, final String dialogName, final String[] tabNames,
			final String[] otherTabNames, boolean readWrite) {
		super(frame, dialogName, tabNames, otherTabNames, readWrite);
		setUnitBroadCaster(new UnitBroadcaster());
	}

	/**
	 * Constructs the dialog
	 * @param frame
	 * @param dialogName
	 * @param tabNames
	 * @param otherTabNames
	 * @param readWrite
	 * @param supportedUnits
	 */
	public SMVueUnitDialog(VueFrame frame, final String dialogName, final String[] tabNames,
			final String[] otherTabNames, boolean readWrite, int[][] supportedUnits) {
		this(frame, dialogName, tabNames, otherTabNames, readWrite);
		setSupportedUnits(supportedUnits);
	}

	/**
	 * Constructs the dialog
	 * 
	 * @param frame
	 * @param dialogName
	 * @param readWrite
	 * @param supportedUnits
	 */
	public SMVueUnitDialog(VueFrame frame, final String dialogName, boolean readWrite, int[][] supportedUnits) {
		super(frame, dialogName, readWrite);
		setUnitBroadCaster(new UnitBroadcaster());
		setSupportedUnits(supportedUnits);
	}

	/**
	 * Constructs the dialog
	 * @param frame
	 * @param dialogName
	 * @param supportedUnits
	 */
	public SMVueUnitDialog(VueFrame frame, final String dialogName, int[][] supportedUnits) {
		this(frame, dialogName);
		setSupportedUnits(supportedUnits);
	}

	/**
	 * Create and return the graphical unit profile
	 * 
	 * @return the profile
	 */
	protected SMProfile createProfile() {
		return new UnitsProfile(this);
	}

	/**
	 * Profile slot and unit type differ by one: type 0 is stored in slot 1, type 1 in slot 2, and
	 * type 2 in slot 3. Both branches must keep this mapping.
	 */
	protected boolean transferProfile(SMProfile profile, boolean save) {
		if (profile instanceof SMProfileUnits) {
			SMProfileUnits unitProfile = ((SMProfileUnits) profile);
			// Returns true only for a units profile; any other profile is left untouched and false
			// is returned.
			if (save) {
				// save values
				unitProfile.setUnit(3, getCurrentUnit(2));
				unitProfile.setUnit(1, getCurrentUnit(0));
				unitProfile.setUnit(2, getCurrentUnit(1));
			} else {
				// read values
				setCurrentUnit(2, unitProfile.getUnit(3));
				setCurrentUnit(0, unitProfile.getUnit(1));
				setCurrentUnit(1, unitProfile.getUnit(2));
				// Calibration is looked up by the current file description, so a bean with a file
				// loaded is required here.
				applyCalibration(CalibrationProfile
						.readCalibrationValue(getFrame().getProfile(), getBean().getFileInfo().getDescription()));
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Called with the calibration stored for the loaded file each time the profile is read.
	 */
	protected abstract void applyCalibration(double newCalibValue);

	// ------------------------------------------------------------------
	// ---- Unit Management Methods
	// ------------------------------------------------------------------
	/**
	 * @return the unit list
	 */
	public int[][] getSupportedUnits() {
		return this.supportedUnits;
	}

	/**
	 * set the unit list
	 * @param supportedUnits
	 */
	public void setSupportedUnits(int[][] supportedUnits) {
		this.supportedUnits = supportedUnits;
	}

	/**
	 * @param whichOne the unit type
	 * @return the current unit of the given type
	 */
	public int getCurrentUnit(int whichOne) {
		return getUnitBroadCaster().getUnit(whichOne);
	}

	/**
	 * Set the current unit of the given type
	 * A unit changed event will be propagated to all the registered UnitField.
	 * @param whichOne the unit type
	 * @param unit the unit value
	 */
	public void setCurrentUnit(int whichOne, int unit) {
		// The unit is not stored here; the broadcaster keeps it, and getCurrentUnit reads it back
		// from there.
		getUnitBroadCaster().fireUnitChange(new UnitChangeEvent(this, whichOne, unit));
	}

	/**
	 * @return the unit of the model file, or the default file unit when it is undefined
	 */
	public int getModelUnit() {
		int unitFile = getBean().getFileInfo().getInsertion().units;
		// 65535 marks an undefined unit in the file; the options default is used instead.
		if (unitFile == 65535) {
			unitFile = getDefaultFileUnit();
		}
		return unitFile;
	}

	/**
	 * @return the default file unit from the options profile
	 */
	public int getDefaultFileUnit() {
		// Falls back to unit code 1 when the options profile has no entry.
		return getBean().getProfile().getInteger("Options", "DEFAULTFILEUNITS", 1);
	}

	public UnitBroadcaster getUnitBroadCaster() {
		return unitBroadcaster;
	}

	public void setUnitBroadCaster(UnitBroadcaster broadcaster) {
		unitBroadcaster = broadcaster;
	}

	/**
	 * create a unit selector ( consists in a combo box ) using the given type (
	 * ANGLE,...)
	 * @param parent
	 * @param xPos
	 * @param yPos
	 * @param cols
	 * @param rows
	 * @param type
	 * @return the unit selector
	 */
	protected UnitComboController createUnitSelector(Container parent, int xPos, int yPos, int cols, int rows, int type) {
		return createUnitSelector(parent, xPos, yPos, cols, rows, type, getUnitBroadCaster());
	}

	/**
	 * create a unit selector ( consists in a combo box ) using the given type (
	 * ANGLE,...)
	 * @param parent
	 * @param xPos
	 * @param yPos
	 * @param cols
	 * @param rows
	 * @param type
	 * @param broadcaster
	 * @return the unit selector
	 */
	protected UnitComboController createUnitSelector(Container parent, int xPos, int yPos, int cols, int rows, int type,
			UnitBroadcaster broadcaster) {
		// Only the units of the given type in the supported list are offered; the combo box is
		// created empty.
		int[] unitArray = Units.getList(getSupportedUnits(), type);
		return new UnitComboController(addComboBox((Object) parent, (Object[]) null, xPos, yPos, cols, rows,
				(ActionListener) null), type, unitArray, broadcaster);
	}

	/**
	 * Create a unit field using the given type of unit ( LENGTH, SURF,
	 * ANGLE) see Units.java
	 * @param parent
	 * @param xPos
	 * @param yPos
	 * @param cols
	 * @param rows
	 * @param isEditable
	 * @param type
	 * @return the unit field
	 */
	protected UnitField createUnitField(Container parent, int xPos, int yPos, int cols, int rows, boolean isEditable,
			int type) {
		// Only editable fields get this dialog as their action listener.
		CTextField textField = addTextField(parent, null, xPos, yPos, cols, rows, (isEditable) ? this : null);
		textField.setEditable(isEditable);
		// The field starts from the model's unit, so the bean must have a file loaded before
		// fields are created.
		UnitField field = new UnitField(textField, type, getIntegralDigitsNumber(), getDigitsNumber(), getModelUnit());
		// Registration means later unit changes reformat this field automatically.
		getUnitBroadCaster().addListener(field);
		field.setSupportedUnits(getSupportedUnits());
		return field;
	}

	/**
	 * update the unit
	 * This should be overrided by the dialog having a unit field
	 * to force a loop on the unit change event through
	 * this method
	 */
	public void updateUnitFromProfile() {
	}

}
