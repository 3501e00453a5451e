/*
 * Inactive drawing action for hyperlink markups; it accepts an entity only when isNestable returns
 * true for it.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupEntity;

public class MrkActionHyperlinkEstablish extends AbstractMarkupAction {

    public MrkActionHyperlinkEstablish() {
        super("HYPERLINK_ESTABLISH");
        setActive(false);
        setEntityClassName("com.melsanor.markupbean.MarkupHyperlink");
    }

    protected boolean acceptsEntity(MarkupEntity e) {
        return isNestable(e);
    }

}
