package com.melsanor.mrkaction;

/**
 * Class for action to create a circle entity in the views
 * 
 */
public class MrkActionCircle extends EntityCreateMenuAction {

	/**
	 * Default constructor
	 */
	public MrkActionCircle() {
		// Initialize graphic and string values
		super("ENTITIES_CIRCLE");
		
		// Circle and arc pass true to setStateFlag; the other create actions shown pass false.
		setStateFlag(true);
		
		setEntityClassName("com.melsanor.markupbean.MarkupCircle");

	}
}
