package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;

/**
 * This dialog sets up the addition of a new layer.
 * 
 *
 */

public class NewLayerDialog extends VueBasicDialog implements KeyListener
{

	private CTextField nameField = null;
	private CButton okButton;
	
	
	/**
	 * Constructor
	 * @param frame the VueFrame that this dialog is attached to
	 */
	public NewLayerDialog(VueFrame frame)
	{
		super(frame, "NEW_LAYER");
		// Created in the constructor so getLayerName works even before buildDialog runs.
		nameField = GUIFactory.createTextField();
	}

	/**
	 * Builds the dialog box.
	 */
	protected void buildDialog()
	{
		super.buildDialog();

		CPanel nameRow= createRowPanel("ENTER_LAYER_NAME", nameField, true);
		nameField.setPreferredSize(new Dimension(100, 27));
		nameField.setColumns(15);
		// Registers the dialog as listener, so pressing Enter in the field reaches dialogAction
		// and accepts the name, even when it is empty.
		nameField.addActionListener(this);
		addCenterComponent(nameRow);
		CButton[] buttons = getButtons();
		if (buttons != null && buttons.length > 0)
		{
			okButton = buttons[0];
			// OK starts disabled until the user types a non-empty name.
			okButton.setEnabled(false);
		}
		
		((Component) nameField).addKeyListener(this);
	}
	
	/**
	 * Retrieve the typed layer name.
	 * @return Name of the layer wanted.
	 */
	public String getLayerName()
	{
		return nameField.getText();
	}
	
	
	/**
	 * Handles action for the dialog buttons.
	 * @param e The occurred event.
	 */
	protected void dialogAction(ActionEvent e)
	{
		// Every action event accepts the dialog; no check is made on the source.
		setResult(true);
		close();
	}

	/**
	 * Gives the focus to the name field.
	 */
	public void onWindowEvent( WindowEvent event)
	{
		nameField.requestFocus();
	}
	
	public void keyTyped(KeyEvent e)
	{
	}
	public void keyPressed(KeyEvent e)
	{
	}
	public void keyReleased(KeyEvent e)
	{
		// Without an OK button there is nothing to enable, for example when getButtons returns
		// null or an empty array.
		if (okButton == null)
			return;

		Object source = e.getSource();
		if (source == nameField)
		{
			if (nameField.getText() == null)
				return;
			else if (nameField.getText().length() == 0)
				okButton.setEnabled(false);
			else
				okButton.setEnabled(true);
		}
	}
}
