package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

/**
 * Dialog class for setting the view point attributes
 * 
 */
public final class SMVueViewPointDialog extends VueBasicDialog {

	/**
	 * The number of columns in the text field
	 */
	private static int TEXT_FIELD_WIDTH = GUIFactory.getDefaultTextFieldWidth();

	/**
	 * The camera position fields
	 */
	private CTextField cameraX, cameraY, cameraZ;

	/**
	 * The target position fields
	 */
	private CTextField targetX, targetY, targetZ;

	/**
	 * The direction fields
	 */
	private CTextField directionX, directionY, directionZ;

	/**
	 * The camera position for the view
	 */
	private PAN_CtlPoint cameraPos = null;
	/**
	 * The target position for the view
	 */
	private PAN_CtlPoint targetPos = null;
	/**
	 * The direction for the view
	 */
	private PAN_CtlPoint directionPos = null;

	/**
	 * Constructor
	 */
	public SMVueViewPointDialog(VueFrame frame) {
		super(frame, "VPOINT", true);

		// create text fields.
		cameraX = GUIFactory.createTextField();
		cameraY = GUIFactory.createTextField();
		cameraZ = GUIFactory.createTextField();
		targetX = GUIFactory.createTextField();
		targetY = GUIFactory.createTextField();
		targetZ = GUIFactory.createTextField();
		directionX = GUIFactory.createTextField();
		directionY = GUIFactory.createTextField();
		directionZ = GUIFactory.createTextField();
		cameraX.setColumns(TEXT_FIELD_WIDTH);
		cameraY.setColumns(TEXT_FIELD_WIDTH);
		cameraZ.setColumns(TEXT_FIELD_WIDTH);
		targetX.setColumns(TEXT_FIELD_WIDTH);
		targetY.setColumns(TEXT_FIELD_WIDTH);
		targetZ.setColumns(TEXT_FIELD_WIDTH);
		directionX.setColumns(TEXT_FIELD_WIDTH);
		directionY.setColumns(TEXT_FIELD_WIDTH);
		directionZ.setColumns(TEXT_FIELD_WIDTH);

		center();
	}

	/**
	 * Builds the dialog
	 */
	protected void buildDialog() {
		super.buildDialog();

		// Create label for the components
		CLabel cameraLabel = createLabel("VPOINT_CAMERA");
		CLabel targetLabel = createLabel("VPOINT_TARGET");
		CLabel directionLabel = createLabel("VPOINT_DIRECTION");
		CLabel xLabel = createLabel("X");
		CLabel yLabel = createLabel("Y");
		CLabel zLabel = createLabel("Z");

		// Set up layout manager for gui rep
		GridBagLayout gbLayout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		CPanel panel = GUIFactory.createPanel(gbLayout);
		panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 15, 0)));

		constraints.insets = new Insets(3, 0, 3, 6);

		// component placement
		// row labels and x column
		constraints.gridx = 0;
		constraints.anchor = GridBagConstraints.LINE_END;
		constraints.gridy = 1;
		panel.add((Component) cameraLabel, constraints);
		constraints.gridy = 2;
		panel.add((Component) targetLabel, constraints);
		constraints.gridy = 3;
		panel.add((Component) directionLabel, constraints);
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.gridx = 1;
		constraints.gridy = 0;
		panel.add((Component) xLabel, constraints);
		constraints.gridy = 1;
		panel.add((Component) cameraX, constraints);
		constraints.gridy = 2;
		panel.add((Component) targetX, constraints);
		constraints.gridy = 3;
		panel.add((Component) directionX, constraints);
		// y column
		constraints.gridx = 2;
		constraints.gridy = 0;
		panel.add((Component) yLabel, constraints);
		constraints.gridy = 1;
		panel.add((Component) cameraY, constraints);
		constraints.gridy = 2;
		panel.add((Component) targetY, constraints);
		constraints.gridy = 3;
		panel.add((Component) directionY, constraints);
		// z column
		constraints.gridx = 3;
		constraints.insets.right = 0;
		constraints.gridy = 0;
		panel.add((Component) zLabel, constraints);
		constraints.gridy = 1;
		panel.add((Component) cameraZ, constraints);
		constraints.gridy = 2;
		panel.add((Component) targetZ, constraints);
		constraints.gridy = 3;
		panel.add((Component) directionZ, constraints);

		addCenterComponent(panel);
		addButton(true, "HELP");
		applyLayout();
	}

	/**
	 * @param cameraPos
	 *           The cameraPos to set.
	 */
	public void setCameraPos(PAN_CtlPoint cameraPos) {
		// The point must not be null; it is dereferenced at once. Resetting the caret shows the
		// start of long numbers.
		this.cameraPos = cameraPos;
		// Initialize text fields
		cameraX.setText(formatValue(cameraPos.x));
		cameraY.setText(formatValue(cameraPos.y));
		cameraZ.setText(formatValue(cameraPos.z));
		cameraX.setCaretPosition(0);
		cameraY.setCaretPosition(0);
		cameraZ.setCaretPosition(0);
	}

	/**
	 * Return the camera position
	 * 
	 * @return the position value
	 */
	public PAN_CtlPoint getCameraPos() {
		return cameraPos;
	}

	/**
	 * @param targetPos
	 *           The targetPos to set.
	 */
	public void setTargetPos(PAN_CtlPoint targetPos) {
		this.targetPos = targetPos;
		// Initialize text fields
		targetX.setText(formatValue(targetPos.x));
		targetY.setText(formatValue(targetPos.y));
		targetZ.setText(formatValue(targetPos.z));
		targetX.setCaretPosition(0);
		targetY.setCaretPosition(0);
		targetZ.setCaretPosition(0);
	}

	/**
	 * Gets the target position
	 * 
	 * @return the position value
	 */
	public PAN_CtlPoint getTargetPos() {
		return targetPos;
	}

	/**
	 * @param directionPos
	 *           The direction position to set.
	 */
	public void setDirection(PAN_CtlPoint directionPos) {
		this.directionPos = directionPos;
		// Initialize text fields
		directionX.setText(formatValue(directionPos.x));
		directionY.setText(formatValue(directionPos.y));
		directionZ.setText(formatValue(directionPos.z));
		directionX.setCaretPosition(0);
		directionY.setCaretPosition(0);
		directionZ.setCaretPosition(0);
	}

	/**
	 * Gets the direction vector
	 * 
	 * @return the direction position
	 */
	public PAN_CtlPoint getDirection() {
		return directionPos;
	}

	/**
	 * Handles the button action
	 * 
	 * @param cButtonIndex
	 *           the index of the button that is pressed
	 */
	protected void buttonAction(int cButtonIndex) {
		switch (cButtonIndex) {
		// Index 0 is OK and index 2 is the help button added in buildDialog; other indices go to
		// the base dialog.
		case 0:
			// OK button
			applyInput();
			break;
		case 2:
			// help
			getFrame().showHelp();
			break;
		default:
			super.buttonAction(cButtonIndex);
			break;
		}
	}

	/**
	 * Handles the action events
	 * 
	 * @param e
	 *           the event
	 */
	protected void dialogAction(ActionEvent e) {
		Object obj = e.getSource();
		// Pressing Enter in any coordinate field works like OK.
		if ((obj == cameraX) || (obj == cameraY) || (obj == cameraZ) || (obj == targetX) || (obj == targetY)
				|| (obj == targetZ) || (obj == directionX) || (obj == directionY) || (obj == directionZ)) {
			applyInput();
		}
	}

	/**
	 * Applys the input values in the text fields to the attributes
	 */
	private void applyInput() {
		// A parse failure in any of the nine fields aborts the whole apply, and nothing changes.
		try {
			PAN_CtlPoint newCamera = new PAN_CtlPoint(Util.parseDouble(cameraX.getText()), Util.parseDouble(cameraY
					.getText()), Util.parseDouble(cameraZ.getText()));
			PAN_CtlPoint newTarget = new PAN_CtlPoint(Util.parseDouble(targetX.getText()), Util.parseDouble(targetY
					.getText()),
					Util.parseDouble(targetZ.getText()));
			PAN_CtlPoint newDirection = new PAN_CtlPoint(Util.parseDouble(directionX.getText()),
					Util.parseDouble(directionY.getText()),
					Util.parseDouble(directionZ.getText()));
			// make sure the direction vector is valid
			if (newDirection.equals(new PAN_CtlPoint())) {
				String title = loadString("JVUE_SHORTNAME", "VueFrame");
				String msg = getString("INVALID_DIRECTION");
				GUIFactory.createOptionPane().showMessageDialog(this, msg, title, 2);
				return;
			}

			// determine if the new values are valid
			PAN_CtlPoint cameraDirection = new PAN_CtlPoint(newCamera).scale(-1);
			PAN_CtlPoint targetDirection = new PAN_CtlPoint(newTarget).translate(cameraDirection).normalize().scale(
					-1);
			// A cross product with norm near zero means the direction is parallel to the
			// camera-target line. Such input is still marked modified but not rejected.
			boolean isValid = (new PAN_CtlPoint(newDirection).cross(targetDirection).normalize().norm() > 0.0001);

			// The result tells the action whether to apply the new view point. Requires all three positions to be set beforehand, or the equals calls fail on null.
			setResult(!isValid || !cameraPos.equals(newCamera) || !targetPos.equals(newTarget)
					|| !directionPos.equals(newDirection));

			// New points replace the old only when something changed or the parallel check failed;
			// the dialog closes either way.
			if (getResult()) {
				// update current values
				cameraPos = newCamera;
				targetPos = newTarget;
				directionPos = newDirection;
			}

			close();
		} catch (Exception ex) {
			String title = loadString("JVUE_SHORTNAME", "VueFrame");
			String msg = getString("ENTERNUM");
			GUIFactory.createOptionPane().showMessageDialog(this, msg, title, 2);
		}
	}

	/**
	 * Formats the values entered
	 * 
	 * @param value
	 *           the value
	 * @return the formatted string
	 */
	private String formatValue(double value) {
		try {
			// Formatting is tried with width 12 and the dialog's digits; if that throws, a plain
			// format is used.
			return formatNumberWithDigitsAndScale(value, 12, getDigitsNumber());
		} catch (Exception ex) {
		}
		return formatNumber(value);
	}
}
