/*
 * Property page that edits the snap radius stored in an EcadConfiguration through a single
 * labelled text field. setConfiguration loads the radius into the field. validateProperties
 * accepts only integers from 1 to 20 and otherwise shows a warning. updateProperties then writes
 * the field back into the configuration. The field is created during construction, so
 * setConfiguration and the save path depend on initUi having succeeded.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.EcadConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

/**
 * 
 * Property page for the ECAD snap settings.
 * 
 */

public class EcadSnapDialogPanel extends PropertyPage {
	private static final double DEFAULT_VALUE = 24000.0;
	private CTextField snapRadiusField;
	/**
	 * Starts as a fresh instance so that saving works even if setConfiguration is never called.
	 */
	private EcadConfiguration configuration = new EcadConfiguration();

	/**
	 * @param dlg
	 *            property dialog
	 * 
	 */
	public EcadSnapDialogPanel(VueBasicDialog dlg) {
		super(dlg);
		// Any failure while building the UI is only printed, which can leave snapRadiusField null
		// for every later call.
		try {
			initUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void initUi() {

		getPanel().setLayout(new StackLayout(1, 0, 5, 5));
		getPanel().add(createSnapPanel());
	}

	private CPanel createSnapPanel() {

		GridBagConstraints gridCon = new GridBagConstraints();
		CPanel panel = GUIFactory.createPanel(new GridBagLayout());
		panel.setBorder(GUIFactory.createTitledBorder(getString("ECAD_SNAP_SETTINGS")));

		gridCon.gridx = 0;
		gridCon.gridy = 0;
		// The right inset of 10 spaces the label from the field and is reset to 0 before the field
		// is added.
		gridCon.insets.right = 10;
		gridCon.anchor = GridBagConstraints.WEST;

		panel.add(GUIFactory.createLabel(getString("ECAD_SNAP_RADIUS")), gridCon);

		snapRadiusField = GUIFactory.createTextField();
		// The initial "0" fails validation, which needs at least 1, until setConfiguration loads a
		// real value.
		snapRadiusField.setText("0");
		snapRadiusField.setPreferredSize(new Dimension(160, 21));

		gridCon.anchor = GridBagConstraints.CENTER;
		gridCon.fill = GridBagConstraints.HORIZONTAL;
		gridCon.weightx = 1.0;

		gridCon.gridx = 1;
		gridCon.insets.right = 0;
		panel.add(snapRadiusField, gridCon);

		return panel;
	}

	/**
	 * Disables the snap radius field when the argument is true.
	 * 
	 */
	public void setFieldsEnabled(boolean enabled) {
		snapRadiusField.setEnabled(!enabled);
	}

	public void saveSnapRadius() {
		if (configuration != null) {
			// Text that is not an integer makes the Integer constructor throw
			// NumberFormatException; validateProperties rejects the same text.
			configuration.setSnapRadius(new Integer(snapRadiusField.getText()));
		}
	}

	/**
	 * 
	 * @return the ecad configuration
	 */
	public EcadConfiguration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(EcadConfiguration configuration) {
		this.configuration = configuration;
		// A null argument throws NullPointerException here, after the field has already been
		// replaced.
		snapRadiusField.setText(Integer.toString(configuration.getSnapRadius()));
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// implementation of PropertyPage
	////////////////////////////////////////////////////////////////////////////////

	public void setProperties(Object properties)
	{
	}

	@Override
	public void selectNotify() 
	{
	}
	
	@Override
	public void updateProperties()
	{
		saveSnapRadius();
	}
	
	@Override
	public boolean validateProperties()
	{
		boolean rval = true;
		
		int snapRadValue = 0;
		try {
			snapRadValue = Integer.valueOf(snapRadiusField.getText()).intValue();
			// For example, "5" gives true, while "0" or "21" gives false.
			rval = !(snapRadValue < 1 || snapRadValue > 20);
		}
		catch (NumberFormatException exc) {
			// not a number, so the value is invalid
			rval = false;
		}
		
		if (!rval) {
			// These bounds fill the placeholders of the ENTERRANGEINT message in
			// showValidationError.
			Object[] infoParams = { "1", "20" };
			showValidationError("ENTERRANGEINT", infoParams, snapRadiusField);
		}
		
		return rval;
	}
	
	private void showValidationError(String key, Object[] params, CTextComponent tc) {
		if (key != null) {
			String mess = getString(key);
			if (params != null) {
				mess = (new MessageFormat(mess)).format(params);
			}
			GUIFactory.createOptionPane().showMessageDialog(getDialog().getOwnerComponent(), mess,
					Resources.loadFrameString("JVUE_SHORTNAME"), JOptionPane.WARNING_MESSAGE);
			if (tc != null) {
				// Focusing and selecting the bad text lets the user retype it at once.
				tc.requestFocus();
				tc.selectAll();
			}
		}
	}
	
	public String getTitle() 
	{
		return getString("2D");
	}

}
