/*
 * A non-modal, resizable progress dialog that shows two read-only fields, the converting and
 * converting-to messages, each under its localized label, with a single Cancel button. Cancel sets
 * a flag under the object's lock and closes the dialog; isCanceled reads the flag under the same
 * lock, so a worker thread polling it sees the change.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.Cancelable;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;

public class ConversionProgressDialog extends VueBasicDialog implements Cancelable{
	private static final String [] CANCEL_BUTTON = {"CANCEL"};
	private static final String[] CONVERTING_KEYS = {"CONVERTING", "CONVERTING_TO"};
	private boolean canceled = false;
	private final String [] messages = new String[2];
	
	public ConversionProgressDialog(VueFrame frame, String converting, String convertingTo) {
		super(frame, "CONVERSION_IN_PROGRESS", CANCEL_BUTTON, null, true);
		setModal(false);
		setResizable(true);
		messages[0] = converting;
		messages[1] = convertingTo;
	}

	protected void buildDialog() {
		super.buildDialog();
		CPanel panel = GUIFactory.createPanel(new StackLayout(1));
		// Each label key is paired by index with the constructor message in the same position.
		for (int i=0; i<CONVERTING_KEYS.length; i++) {
			panel.add((Component) createLabel(CONVERTING_KEYS[i]));
			CTextField tf = GUIFactory.createTextField();
			tf.setText(messages[i]);
			tf.setEditable(false);
			panel.add((Component) tf);
		}
		addCenterComponent(panel);
	}
	
	public void buttonAction(int buttonIndex) {
		if (buttonIndex == 0) {
			synchronized(this) {
				canceled = true;
			}
			//User hit cancel button, get rid of dialog
			close();
		}
	}
	
	public synchronized boolean isCanceled() {
		return canceled;
	}
}
