package com.melsanor.markupbean;

/**
 * Base class for the operations that can be carried over MarkupLayerImpl directly, yet having
 * possibility to undo themselves (or redo).
 */
abstract class UndoOperation
{

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Abstract methods declaration
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Undoes this operation.
	 *
	 * @param   target  layer to undo the operation on.
	 * @return  true if the operation was undone on this layer, and false otherwise.
	 */
	abstract boolean canUndoOn(MarkupLayerImpl target);

	/**
	 * Redoes this operation.
	 *
	 * @param   target  layer to redo the operation on.
	 * @return  true if the operation was redone on this layer, and false otherwise.
	 */
	abstract boolean canRedoOn(MarkupLayerImpl target);

	/**
	 * Gets the information about undone action.
	 *
	 * @return  the undo action object describing the undone operation, or null if there is none.
	 */
	UndoAction getUndoAction()
	{
		// By default no action is reported. Subclasses override this to describe the entity
		// change.
		return null;
	}

	/**
	 * Gets the information about redone action.
	 *
	 * @return  the undo action object describing the redone operation, or null if there is none.
	 */
	UndoAction getRedoAction()
	{
		return null;
	}
}
