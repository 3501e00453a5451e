package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.smaction.dialogs.units.UnitComboController;
import com.melsanor.util.Units;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Measure Page to measure vertices
 * 
 */
public class VertexCoordinatesPage extends MeasurePage implements ItemListener {

	/**
	 * Snap types used by this page; addEntity only acts on entities of type 9.
	 */
	public static final short[] TYPES = { 0 };

	private static final int COLUMN_COUNT = 12;

	private PAN_CtlPoint point;

	private CoordFields coordFields;

	private UnitComboController unitSelector;

	private CComboBox unitCombo;

	private double calibration = 1;

	/**
	 * Constructor
	 * 
	 * @param dialog
	 */
	public VertexCoordinatesPage(VueBasicDialog dialog) {
		super(dialog);
		initFields();
		buildPanel();
	}

	/**
	 * Initialize data
	 */
	protected void initFields() {
		coordFields = new CoordFields(this);
		// Only length units are offered; the starting selection comes from the MEASUREMENTUNITS
		// option, default 1.
		int[] supportedUnits = Constants.LENGTHUNITS_LIST;
		unitCombo = GUIFactory.createComboBox();
		unitCombo.setMaximumRowCount(5);
		unitSelector = new UnitComboController(unitCombo, 1, supportedUnits, getUnitsManager(),
				getModelUnit());
		unitSelector.setSelectedUnit(getProfile().getInteger("Options", "MEASUREMENTUNITS", 1));
		unitCombo.addItemListener(this);
	}

	/**
	 * Build the panel
	 */
	public void buildPanel() {
		// coords
		CPanel coordsPanel = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
		coordsPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
		coordFields.getxTextField_GUI().setColumns(COLUMN_COUNT);
		coordFields.getyTextField_GUI().setColumns(COLUMN_COUNT);
		coordFields.getzTextField_GUI().setColumns(COLUMN_COUNT);
		coordsPanel.add((Component) coordFields.getxLabel());
		coordsPanel.add((Component) coordFields.getxTextField_GUI());
		coordsPanel.add((Component) coordFields.getyLabel());
		coordsPanel.add((Component) coordFields.getyTextField_GUI());
		coordsPanel.add((Component) coordFields.getzLabel());
		coordsPanel.add((Component) coordFields.getzTextField_GUI());
		// units
		CPanel distUnitsPanel = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
		distUnitsPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
		distUnitsPanel.add((Component) createDialogLabel("UNITS_"));
		distUnitsPanel.add((Component) unitCombo);
		// parent coords panel
		CPanel vertPanel = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
		vertPanel.setBorder(GUIFactory.createTitledBorder(getDialogText("COORDINATES")));
		vertPanel.add((Component) coordsPanel);
		vertPanel.add((Component) distUnitsPanel);
		// panels
		CPanel mainPanel = getPanel();
		mainPanel.setLayout(new StackLayout(1, 3, 5, 5));
		mainPanel.setBorder(null);
		mainPanel.setName(getTitle());

		mainPanel.add((Component) vertPanel);
	}

	public double getCalibration() {
		return calibration;
	}

	protected void setCalibration(double calibration) {
		// Stored as a unit-1 factor, not the raw value, so displayed coordinates scale by it.
		this.calibration = Units.getCalibrationFactor(1, calibration);
	}

	/**
	 * Adds the entity to the dialog
	 * 
	 * @param points
	 *           the selected entity data
	 * @return always 0
	 */
	public int addEntity(EntityControlPoints points, boolean showSnap) {
		VueEntity entity = points.getEntity();
		if ((entity != null) && (entity.getType() == VueEntity.TYPE_VERTEX)) {
			// The previous point is passed in; the snap result replaces it.
			point = getSnapOptions().getHitPoint(entity, point);
			updateCoordinates();
			setMeasurementPerformed(true);
		}
		// Always returns 0, whatever the entity was.
		return (0);
	}

	/**
	 * Handle the coordinate system changed
	 */
	public void onCoordinateSystemChanged() {
		updateCoordinates();
	}

	/**
	 * Called to draw during interaction
	 * 
	 * @param g
	 */
	public void draw(Graphics g) {
		drawPointMarker(g, point, 0);
	}

	/**
	 * Return the types of entities to snap to
	 * 
	 * @return the types
	 */
	public short[] getCurrentTypes() {
		return (TYPES);
	}

	/**
	 * Return the title of the measure page
	 * 
	 * @return the title
	 */
	public String getTitle() {
		return getDialogText("VERTEX");
	}

	/**
	 * Reset the non-persisent data.
	 */
	public void reset() {
		setMeasurementPerformed(false);
		point = null;
		coordFields.clear();
		getVueBean().repaint();
	}

	/**
	 * Clear the measurement and save the selected length unit
	 * 
	 * @param performCancel
	 *           true to cancel current command
	 */
	public void clear(boolean performCancel) {
		setMeasurementPerformed(false);
		super.clear(performCancel);
		// Clearing saves the selected unit under VERTEX_LENGTH_UNIT, separate from the option read
		// at start.
		getProfile().addInteger("SMView", "VERTEX_LENGTH_UNIT", unitSelector.getSelectedUnit());
	}

	/**
	 * Update the coordinates in the fields
	 */
	private void updateCoordinates() {
		if (point == null) {
			coordFields.clear();
		} else {
			PAN_CtlPoint temp = new PAN_CtlPoint(point);
			// A copy is scaled so the stored point stays in model units.
			coordFields.setPoint(temp.scale(getCalibration()));
		}
	}

	/**
	 * Handle unit selection changes
	 * 
	 * @param e
	 *           the event
	 */
	public void itemStateChanged(ItemEvent e) {
		// The null check covers events fired while the selector is still being built.
		if ((unitSelector != null) && (e.getSource() == unitCombo)) {
			setMeasurementUnits(unitSelector.getSelectedUnit());
		}
	}

	public void updateLengthUnitFromProfile() {
		unitSelector.setSelectedUnit(getMeasurementUnits());
	}

}
