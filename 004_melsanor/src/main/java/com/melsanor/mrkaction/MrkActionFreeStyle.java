package com.melsanor.mrkaction;

/**
 * Creates a FreeStyle for selecting entities.
 */
public class MrkActionFreeStyle extends EntityCreateMenuAction {
	
	/**
	 * Construct a mrkActionFreeStyle.
	 */
	public MrkActionFreeStyle() {
		// The string is the resource key for this action; setStateFlag(false) is passed where the
		// highlight action passes true.
		super("ENTITIES_FREESTYLE");
		setStateFlag(false);
		setEntityClassName("com.melsanor.markupbean.MarkupFreeStyle");
	}	
}
