package com.melsanor.mrkaction;

/**
 * Creates a Leader for selecting entities.
 */
public class MrkActionLeader extends EntityCreateMenuAction {
	
	/**
	 * Construct a mrkActionLeader.
	 */
	public MrkActionLeader() {
		super("ENTITIES_LEADER");
		setStateFlag(false);
		setEntityClassName("com.melsanor.markupbean.MarkupLeader");
	}
	
}
