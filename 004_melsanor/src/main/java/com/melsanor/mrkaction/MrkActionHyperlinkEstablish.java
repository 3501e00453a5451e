package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupEntity;

/**
 * Creates a HyperlinkEstablish for selecting entities.
 */
public class MrkActionHyperlinkEstablish extends EntityCreateMenuAction {
	
	/**
	 * Construct a mrkActionHyperlinkEstablish.
	 */
	public MrkActionHyperlinkEstablish() {
		super("HYPERLINK_ESTABLISH");
		setStateFlag(false);
		setEntityClassName("com.melsanor.markupbean.MarkupHyperlink");
	}
	
    /**
     * Predicate method: a hyperlink can nest into any nestable entity.
     * @return whether the entity is nestable
     */
    @Override
    protected boolean canNestInto(MarkupEntity entity) {
		// The hyperlink can nest into any entity that isNestable accepts.
		return isNestable(entity);
    }
    
}
