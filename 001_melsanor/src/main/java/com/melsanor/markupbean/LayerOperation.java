package com.melsanor.markupbean;

/**
 * Base class for operation that may be carried over layers (or with them).
 */
abstract class LayerOperation
{

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Abstract methods declaration
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	abstract boolean undo();

	/**
	 * For layer operations, undo and redo perform the change themselves and report
	 * whether it succeeded.
	 */
	abstract boolean redo();
}
