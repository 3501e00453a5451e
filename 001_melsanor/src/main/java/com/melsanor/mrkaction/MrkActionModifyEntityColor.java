/*
 * Menu action that opens the entity color dialog over the performer's frame when chosen;
 * updateData leaves the enable state unchanged.
 */
package com.melsanor.mrkaction;

import com.melsanor.mrkaction.dialogs.EntityColorDialog;

public class MrkActionModifyEntityColor extends MrkActionMultiMenu {
	
	public MrkActionModifyEntityColor() {
		super("MODIFY_ENTITY_COLOR", "MODIFY_ENTITY_COLOR_RMB", null);
	}
	
	public void choiceAction() {
		new EntityColorDialog(getFrame()).setVisible(true);
	}

	public void updateData() {
	}
}
