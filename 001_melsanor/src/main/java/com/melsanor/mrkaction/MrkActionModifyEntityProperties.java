/*
 * Menu action that opens the entity properties dialog over the performer's frame when chosen.
 */
package com.melsanor.mrkaction;

import com.melsanor.mrkaction.dialogs.MarkupEntityPropertiesDialog;

public class MrkActionModifyEntityProperties extends MrkActionMultiMenu {
	
	public MrkActionModifyEntityProperties() {
		super("MODIFY_ENTITY_PROPERTIES", "MODIFY_ENTITY_PROPERTIES_RMB", null);
	}
	
	public void choiceAction() {
		new MarkupEntityPropertiesDialog(getFrame()).setVisible(true);	
	}
}
