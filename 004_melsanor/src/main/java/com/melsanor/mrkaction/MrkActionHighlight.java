package com.melsanor.mrkaction;

/**
 * Highlight menu item.
 */
public class MrkActionHighlight extends EntityCreateMenuAction {
	
	/**
	 * Construct a mrkActionHighight.
	 */
	public MrkActionHighlight() {
		// Highlight reuses the rectangle entity; the text after the bar selects the highlight
		// variant of it.
		super("ENTITIES_HIGHLIGHT");
		setStateFlag(true);
		setEntityClassName("com.melsanor.markupbean.MarkupRectangle|Highlight");
	}

	/**
	 * Fill type used for highlight entities.
	 * 
	 * @return int
	 */
	@Override
	protected int getFillType() {
		// Highlights use fill type 2 in place of the default that the base class returns.
		return 2;
	}
	
}
