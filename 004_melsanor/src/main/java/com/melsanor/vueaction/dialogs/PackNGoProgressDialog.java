/*
 * A non-modal progress dialog that shows one waiting-message label and a single Cancel button.
 * Cancel sets a flag under the object's lock and closes the dialog; isCanceled reads the flag
 * under the same lock, so another thread polling it sees the change.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.Cancelable;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;

import javax.swing.JDialog;

public class PackNGoProgressDialog extends VueBasicDialog implements Cancelable{
	private static final String [] CANCEL_BUTTON = {"CANCEL"};
	private boolean canceled = false;
	
	public PackNGoProgressDialog(VueFrame frame) {
		super(frame, "CREATE_PACKNGO", CANCEL_BUTTON, null, true);
		// The title-bar close is ignored, so the user can end the wait only through Cancel, which
		// also sets the flag.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setModal(false);
	}

	protected void buildDialog() {
		super.buildDialog();
		CPanel panel = GUIFactory.createPanel(new StackLayout(1));
		panel.add((Component) createLabel("MSG_WAITING_PACKNGO_CREATION"));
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
