package com.melsanor.mrkaction;

/**
 * Creates a  line for selecting entities.
 *
 */
public class MrkActionLine extends EntityCreateMenuAction {
	
	/**
	 * Construct a mrkActionLine.
	 */
	public MrkActionLine() {
		super("ENTITIES_LINE");
		setStateFlag(false);
		setEntityClassName("com.melsanor.markupbean.MarkupLine");
	}
	
}
