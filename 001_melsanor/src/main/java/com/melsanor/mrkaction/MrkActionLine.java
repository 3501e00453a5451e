/*
 * Inactive drawing action that creates line markups.
 */
package com.melsanor.mrkaction;

public class MrkActionLine extends AbstractMarkupAction {
	
	public MrkActionLine() {
		super("ENTITIES_LINE");
		setActive(false);
		setEntityClassName("com.melsanor.markupbean.MarkupLine");
	}
}
