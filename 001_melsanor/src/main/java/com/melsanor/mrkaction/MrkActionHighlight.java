/*
 * Active rectangle drawing action tagged Highlight, overriding the inherited default fill type
 * with 2.
 */
package com.melsanor.mrkaction;

public class MrkActionHighlight extends AbstractMarkupAction {
	
	public MrkActionHighlight() {
		super("ENTITIES_HIGHLIGHT");
		setActive(true);
		setEntityClassName("com.melsanor.markupbean.MarkupRectangle|Highlight");
	}
	
	protected int getDefaultFillType() {
		return 2;
	}
}
