package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupEntity;

/**
 * Place a Note in the View
 */
public class MrkActionNote extends EntityCreateMenuAction
{

    public MrkActionNote()
    {
        super("ENTITIES_NOTE");  // MARKUP_ACTION_NAME
        setStateFlag(false);
        setEntityClassName("com.melsanor.markupbean.MarkupNote");
    }

    /**
     * Notes may be nested into nestable entities, excluding text boxes
     */
    @Override
    protected boolean canNestInto(MarkupEntity entity)
    {
        if (entity == null) return false;

        // This assumes TextBox based entities are named
        // +"*TextBox" and are not able to nest
        if ( entity.getClass().getName().endsWith("MarkupTextBox") )
            return false;

        // Allow any other Nestable entities to have Notes:
        return isNestable(entity);
    }
}
