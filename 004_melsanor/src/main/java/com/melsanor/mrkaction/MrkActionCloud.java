package com.melsanor.mrkaction;

/**
 * Class for action to create a cloud entity in the views
 * 
 */
public class MrkActionCloud extends EntityCreateMenuAction {

	/**
	 * Default constructor
	 */
	public MrkActionCloud() {
		// Initialize graphic and string values
		super("ENTITIES_CLOUD");
		
		setStateFlag(false);
		
		setEntityClassName("com.melsanor.markupbean.MarkupCloud");
		
	}
	
	/**
	 * Override to add the default line type
	 * 
	 * @return the default line type for a cloud
	 */
	public int getDefaultLineType() {
		// Only the cloud action overrides the default line type; the other creators here keep the
		// inherited one.
		return 6;	
	}
}
