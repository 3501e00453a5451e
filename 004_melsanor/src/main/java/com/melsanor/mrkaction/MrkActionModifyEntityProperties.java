/*
 * Menu action that builds, initializes and shows an entity properties dialog on the performer's
 * frame each time it is chosen.
 */
package com.melsanor.mrkaction;

import com.melsanor.mrkaction.dialogs.EntityPropertiesDialog;

public class MrkActionModifyEntityProperties  extends MrkActionMultiMenu {
	/**
	 * Constructor for MrkActionModifyEntityProperties.
	 */
	public MrkActionModifyEntityProperties() {
		super("MODIFY_ENTITY_PROPERTIES","MODIFY_ENTITY_PROPERTIES_RMB", null);
	}

	/* (non-Javadoc)
	 * @see com.melsanor.mrkaction.MrkActionMultiMenu#choiceAction()
	 */
	@Override
	public void choiceAction() {
		// A fresh dialog is made on every choice, so nothing carries over between uses.
		EntityPropertiesDialog dialog = new EntityPropertiesDialog(getFrame());
		dialog.initialize();
		dialog.setVisible(true);
	}

}
