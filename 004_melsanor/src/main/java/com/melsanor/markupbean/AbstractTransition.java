package com.melsanor.markupbean;

/**
 * A helper class which creates undoable commands for start and end transitions.
 *
 */
abstract class AbstractTransition
{

    /**
     * Returns true if an undoable action can be created on this transition for the
     * layer.
     */
    abstract boolean canApplyStart( MarkupLayerImpl layer );


    /**
     * Returns true if an undoable action can be created on this transition for the
     * layer.
     */
    abstract boolean canApplyEnd( MarkupLayerImpl layer );


    /**
     * Creates an undoable action for the layer.
     */
    MarkupCommand createStartAction()
    {
        // Returns null by default, meaning there is no undoable start action; subclasses override
        // this.
        return null;
    }


    /**
     * Creates an undoable action for the layer.
     */
    MarkupCommand createEndAction()
    {
        // Returns null by default, meaning there is no undoable end action.
        return null;
    }

}
