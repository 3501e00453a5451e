package com.melsanor.mrkaction;

/**
 * Class for action to create a box in the views
 * 
 */
public class MrkActionBox extends EntityCreateMenuAction {

	/**
	 * Default constructor
	 */
	public MrkActionBox() {
		// Initialize graphic and string values
		super("ENTITIES_BOX");
		
		setStateFlag(false);
		
		// Rectangle class qualified with "|Box"; the part after '|' is passed along with the name.
		String entityClassName = "com.melsanor.markupbean.MarkupRectangle|Box";
		setEntityClassName(entityClassName);
	}
}
