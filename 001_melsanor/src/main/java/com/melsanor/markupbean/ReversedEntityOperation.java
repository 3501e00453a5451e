package com.melsanor.markupbean;

/**
 * Presents entity operation which logical meaning is the opposite of SingleEntityOperation:
 * undo adds the entity to the layer and redo removes it.
 */
class ReversedEntityOperation extends SingleEntityOperation
{

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor.
	 *
	 * @param   anEntity  entity that should be wrapped.
	 * @param   pos  position of this entity.
	 * @exception InstantiationException  if the given entity is null, or position is negative.
	 */
	public ReversedEntityOperation(MarkupEntityImpl anEntity, int pos)
		throws InstantiationException
	{
		super(anEntity, pos);
		// The check runs after super(), so a null entity is reported first. A negative position is
		// rejected because undo inserts at that index.
		if (pos < 0)
			{
			throw new InstantiationException(getClass().getName()
				+ " : constructor called with negative position index");
			}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Overriding abstract methods implementation
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Undoes this operation.
	 *
	 * @param   target  layer to undo the operation on.
	 */
	boolean canUndoOn(MarkupLayerImpl target)
	{
		// Undo reinserts the entity at its original index, which mirrors the redo of
		// SingleEntityOperation.
		return target.insertEntity(entity, position) >= 0;
	}

	/**
	 * Redoes this operation.
	 *
	 * @param   target  layer to redo the operation on.
	 */
	boolean canRedoOn(MarkupLayerImpl target)
	{
		return (target.indexOfRemovable(entity) >= 0);
	}

	/**
	 * Gets the information about undone action.
	 * This contains the information of adding the entity to the layer.
	 *
	 * @return  the undo action object describing the undone operation.
	 */
	UndoAction getUndoAction()
	{
		return new UndoAction(UndoAction.KIND_FORWARD, entity);
	}

	/**
	 * Gets the information about redone action.
	 * This contains the information of removing the entity from the layer.
	 *
	 * @return  the redo action object describing the redone operation.
	 */
	UndoAction getRedoAction()
	{
		return new UndoAction(UndoAction.KIND_BACKWARD, entity);
	}

}
