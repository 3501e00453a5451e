package com.melsanor.mrkaction;

public class MrkActionFilledBox extends q {

	public MrkActionFilledBox(){

		super( "ENTITIES_FILLEDBOX" );

		b(true);
		// Ties this action to the filled variant of the rectangle markup.
		e("com.melsanor.markupbean.MarkupRectangle|FilledBox");
	}

	// rectangle type: filled
	protected int c(){
		// Rectangle type 1 selects the filled box.
		return 1;
	}
}
