package com.melsanor.markupbean;

/**
 * Base class for operation that may be carried over layers (or with them).
 */
abstract class LayerOperation
{

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Abstract methods declaration
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	abstract boolean isUndoable();

	/**
	 * For layer operations, isUndoable and isRedoable perform the change themselves and report
	 * whether it succeeded.
	 */
	abstract boolean isRedoable();
}
