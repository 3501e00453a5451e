/*
 * Menu action that opens the line color dialog over the frame; on view activation it is disabled
 * while a collaboration session is running.
 */
package com.melsanor.mrkaction;

import com.melsanor.mrkaction.dialogs.LineColorDialog;

public class MrkActionModifyLineColorDialog extends MrkActionMultiMenu {
	
	public MrkActionModifyLineColorDialog() {
		super("MODIFY_ENTITY_LINE_COLOR", "MODIFY_ENTITY_LINE_COLOR_RMB", null);
	}
	
	public void choiceAction() {
		new LineColorDialog(getFrame()).setVisible(true);
	}
	
	public void viewActivated() {
		super.viewActivated();
		if (isInClbSession()) {
			setEnabled(false);
		}
	}

	
}
