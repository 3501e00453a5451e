/*
 * Markup action that creates filled rectangle entities; it is active from construction and
 * defaults to fill type 1.
 */
package com.melsanor.mrkaction;

public class MrkActionFilledBox extends AbstractMarkupAction {

	public MrkActionFilledBox(){

		super( "ENTITIES_FILLEDBOX" );

		setActive(true);
		setEntityClassName("com.melsanor.markupbean.MarkupRectangle|FilledBox");
	}

	// rectangle type: filled
	protected int getDefaultFillType(){
		return 1;
	}
}
