/*
 * Menu action that opens an entity color dialog over the performer's frame each time it is chosen;
 * it keeps no choice state of its own.
 */
package com.melsanor.mrkaction;

import com.melsanor.mrkaction.dialogs.EntityColorDialog;

public class MrkActionModifyEntityColor extends MrkActionMultiMenu {
	/**
	 * Constructor for MrkActionModifyEntityColor.
	 */
	public MrkActionModifyEntityColor() {
		super("MODIFY_ENTITY_COLOR", "MODIFY_ENTITY_COLOR_RMB", null);
	}

	/* (non-Javadoc)
	 * @see com.melsanor.mrkaction.MrkActionMultiMenu#choiceAction()
	 */
	@Override
	public void choiceAction() {
		new EntityColorDialog(getFrame()).setVisible(true);
	}

	/**
	 * Left empty because this action has no checked item to bring in line with the selection.
	 */
	@Override
	public void updateData() {
	}

}
