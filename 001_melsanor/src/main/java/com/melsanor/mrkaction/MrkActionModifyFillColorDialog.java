/*
 * Menu action that opens the entity fill color dialog over the performer's frame when chosen.
 */
package com.melsanor.mrkaction;

import com.melsanor.mrkaction.dialogs.MarkupEntityFillColorDialog;

public class MrkActionModifyFillColorDialog extends MrkActionMultiMenu {
	
	public MrkActionModifyFillColorDialog() {
		super("MODIFY_ENTITY_FILL_COLOR", "MODIFY_ENTITY_FILL_COLOR_RMB", null);
	}
	
	public void choiceAction() {
		new MarkupEntityFillColorDialog(getFrame()).setVisible(true);	
	}
}
