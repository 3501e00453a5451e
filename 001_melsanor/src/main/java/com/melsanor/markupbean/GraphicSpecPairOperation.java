package com.melsanor.markupbean;

/**
 * Wrapper for a pair of graphic specifications, used in changing the graphic attributes of an entity.
 */
class GraphicSpecPairOperation extends UndoOperation
{

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Instance data members
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * First graphic specs.
	 */
	private MarkupGraphicSpec fromSpec = null;

	/**
	 * Second graphic spec.
	 */
	private MarkupGraphicSpec toSpec = null;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor.
	 *
	 * @param   aFromSpec  graphic spec restored on undo.
	 * @param   aToSpec  graphic spec restored on redo.
	 * @exception InstantiationException  if either of the given specs is null.
	 */
	public GraphicSpecPairOperation(MarkupGraphicSpec aFromSpec, MarkupGraphicSpec aToSpec)
		throws InstantiationException
	{
		// The exception message says "entity", but it is thrown for a null spec.
		if (aFromSpec == null || aToSpec == null)
			{
			throw new InstantiationException(getClass().getName()
				+ " : constructor called with null entity");
			}
		fromSpec = aFromSpec;
		toSpec = aToSpec;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Abstract methods implementation
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Undoes this operation.
	 *
	 * @param   target  layer to undo the operation on.
	 */
	boolean canUndoOn(MarkupLayerImpl target)
	{
		// Undo and redo both restore a whole spec, so each one replaces the current spec rather
		// than applying a difference.
		return target.restoreGraphicSpec(fromSpec);
	}

	/**
	 * Redoes this operation.
	 *
	 * @param   target  layer to redo the operation on.
	 */
	boolean canRedoOn(MarkupLayerImpl target)
	{
		return target.restoreGraphicSpec(toSpec);
	}

}
