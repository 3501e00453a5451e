/*
 * Creates text box markup entities, and refuses to nest them into any entity, whatever that
 * entity's type.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupEntity;

/**
 * Place a Text Box in the View
 */
public class MrkActionText extends EntityCreateMenuAction
{

    public MrkActionText()
    {
        super("ENTITIES_TEXT");  // MARKUP_ACTION_NAME
        setStateFlag(false);
        setEntityClassName("com.melsanor.markupbean.MarkupTextBox");
    }

    @Override
    protected boolean canNestInto(MarkupEntity entity)
    {
        return false;
    }

}
