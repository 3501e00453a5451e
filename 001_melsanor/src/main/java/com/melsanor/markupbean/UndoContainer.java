package com.melsanor.markupbean;

/**
 * UndoContainer interface declares methods that allow to manipulate with the list of Undo objects, or similar to it.
 */
public interface UndoContainer extends Undoable
{

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Interface methods declaration
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Adds an Undoable object to the list.
	 * @param   aSuperUndo  Undoable object to add.
	 */
	public void add(Undoable aSuperUndo);

	/**
	 * Gets the Undoable object that will be used to undo the recent entity operation.
	 */
	public Undoable getUndoable();

}
