package com.melsanor.mrkaction;

/**
 * Class for action to create an attachment entity in the views
 * 
 */
public class MrkActionAttachmentCreate extends EntityCreateMenuAction {

	/**
	 * Default constructor
	 */
	public MrkActionAttachmentCreate() {
		// Initialize graphic and string values
		super("ENTITIES_ATTACHMENT");
		
		setStateFlag(false);
		
		// The text after '|' qualifies the class name, as in the box action's
		// "MarkupRectangle|Box".
		String entityClassName = "com.melsanor.markupbean.MarkupHyperlink|Attachment";
		setEntityClassName(entityClassName);

	}
}
