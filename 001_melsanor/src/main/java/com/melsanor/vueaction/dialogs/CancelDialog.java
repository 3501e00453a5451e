/*
 * Offers a single CANCEL button over a message label and records whether it was pressed, so the
 * flag can be read through the Cancelable interface.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.Cancelable;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.vueframe.VueFrame;

public class CancelDialog extends VueBasicDialog implements Cancelable{
	
	/**
	 * Button index 0 in buttonAction refers to this one entry.
	 */
	private static final String[] BUTTONS = new String[] {"CANCEL"};
	private String m_msgRes; 
	/**
	 * Starts false and only ever becomes true; nothing resets it, so a dialog object records a
	 * single cancel.
	 */
	private boolean m_canceled = false;
	
	public CancelDialog(VueFrame frame, String dialogRes, String msgRes) {
		super(frame, dialogRes, BUTTONS, null, true);
		m_msgRes = msgRes;
	}

	static final long serialVersionUID = -996787577982857459L;

	protected void buildDialog() {
		super.buildDialog();
		// The label is built from m_msgRes, so the constructor must store it before buildDialog
		// runs.
		addCenterComponent(createLabel(m_msgRes));
	}	

	public void buttonAction(int buttonIndex) {
		switch (buttonIndex) {
		    case 0: // Cancel button
			// Set return values.
			m_canceled = true;
			close();
		}
	}//end buttonAction
	
	/* (non-Javadoc)
	 * @see com.melsanor.core.Cancelable#isCanceled()
	 */
	public boolean isCanceled() {
		return m_canceled;
	}//end isCancled
}//end CancelDialog
