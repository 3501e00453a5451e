package com.melsanor.markupbean;

/**
 * Wrapper for a pair of entities.
 */
class EntityPairOperation extends UndoOperation
{

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Instance data members
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * First entity that this wrapper points to.
	 */
	protected MarkupEntityImpl firstEntity = null;

	/**
	 * Second entity.
	 */
	protected MarkupEntityImpl secondEntity = null;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor.
	 *
	 * @param   aFirstEntity  entity present after undo.
	 * @param   aSecondEntity  entity present after redo.
	 * @exception InstantiationException  if either of the given entities is null.
	 */
	public EntityPairOperation(MarkupEntityImpl aFirstEntity, MarkupEntityImpl aSecondEntity)
		throws InstantiationException
	{
		if (aFirstEntity == null || aSecondEntity == null)
			{
			throw new InstantiationException(getClass().getName()
				+ " : constructor called with null entity");
			}
		this.firstEntity = aFirstEntity;
		this.secondEntity = aSecondEntity;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Abstract methods implementation
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Undoes this operation.
	 *
	 * @param   target  layer to undo the operation on.
	 * @return  true if the operation was successfully undone, and false if this is not possible.
	 */
	boolean canUndoOn(MarkupLayerImpl target)
	{
		// Undo puts firstEntity back in place of secondEntity. It fails if secondEntity is not
		// currently in the layer.
		return target.replaceElement(secondEntity, firstEntity);
	}

	/**
	 * Redoes this operation.
	 *
	 * @param   target  layer to redo the operation on.
	 * @return  true if the operation was successfully redone, and false if this is not possible.
	 */
	boolean canRedoOn(MarkupLayerImpl target)
	{
		return target.replaceElement(firstEntity, secondEntity);
	}

	/**
	 * Gets the information about undone action.
	 *
	 * @return  the undo action object describing the undone operation.
	 */
	UndoAction getUndoAction()
	{
		// Entities are listed as being replaced first, then the replacement, so undo reports
		// second followed by first.
		return new UndoAction(UndoAction.KIND_SWAP, secondEntity, firstEntity);
	}

	/**
	 * Gets the information about redone action.
	 *
	 * @return  the redo action object describing the redone operation.
	 */
	UndoAction getRedoAction()
	{
		return new UndoAction(UndoAction.KIND_SWAP, firstEntity, secondEntity);
	}

}
