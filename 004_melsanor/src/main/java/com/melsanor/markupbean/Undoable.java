package com.melsanor.markupbean;

/**
 * The interface defining the behavior required of classes implementing "undo"
 * functionality.
 *
 */
public interface Undoable
{

    /**
     * Returns true if an undo can be performed.
     */
    boolean canUndo();


    /**
     * Performs an undo action.
     */
    MarkupCommand[] undo();


    /**
     * Performs a redo action.
     */
    MarkupCommand[] redo();

}
