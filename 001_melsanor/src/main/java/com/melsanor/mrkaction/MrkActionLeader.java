/*
 * Inactive drawing action that creates leader markups.
 */
package com.melsanor.mrkaction;

public class MrkActionLeader extends AbstractMarkupAction {
	
	public MrkActionLeader() {
		super("ENTITIES_LEADER");
		setActive(false);
		setEntityClassName("com.melsanor.markupbean.MarkupLeader");
	}
}
