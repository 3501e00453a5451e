package com.melsanor.mrkaction;

/**
 * Class for action to create an arc entity in the views
 * 
 */
public class MrkActionArc extends EntityCreateMenuAction {

	/**
	 * Default constructor
	 */
	public MrkActionArc() {
		// Initialize graphic and string values
		super("ENTITIES_ARC");

		setStateFlag(true);

		// Arc and circle pass true to setStateFlag; box, cloud and attachment pass false.
		setEntityClassName("com.melsanor.markupbean.MarkupArc");

	}
}
