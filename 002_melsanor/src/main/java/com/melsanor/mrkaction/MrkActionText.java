package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupEntity;

/**
 * This action builds text box markups
 */
public class MrkActionText extends MrkActionEntityBase {
    /**
     * @pre true
     * @post Button and menuitem commands for building text box
     *       markups have been built.
     */
    public MrkActionText(){
        super("ENTITIES_TEXT");
        setNestable(false);
        setEntityClassName("com.melsanor.markupbean.MarkupTextBox");
    }

    /**
     * Text boxes never take a nested child, whatever is selected, so actionPerformed always goes
     * down the normal create path.
     */
    @Override
    protected boolean acceptsNesting(MarkupEntity parent){
        return false;
    }

}
