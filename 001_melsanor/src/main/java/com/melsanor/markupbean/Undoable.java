package com.melsanor.markupbean;

/**
 * Undoable interface declares methods providing possibility to undo or redo some action, and to determine if
 * the action can be undone.
 */
public interface Undoable
{

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Interface methods declaration
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Determines if the undo operation can be executed at the moment.
	 *
	 * @return  true if the undo operation can be executed, and false otherwise.
	 */
	public boolean canUndo();

	/**
	 * Undoes the action represented by this Undoable object.
	 *
	 * @return  list of undo actions or null
	 */
	public UndoAction[] undo();

	/**
	 * Redoes the action represented by this Undoable object.
	 *
	 * @return  list of redo actions or null
	 */
	public UndoAction[] redo();

}
