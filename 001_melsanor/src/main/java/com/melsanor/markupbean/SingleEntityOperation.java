package com.melsanor.markupbean;

/**
 * This layer wrapper allows to manipulate with single entity in the layer.
 */
class SingleEntityOperation extends UndoOperation
{

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Instance data members
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * The entity that this wrapper points to.
	 */
	protected MarkupEntityImpl entity = null;

	/**
	 * The position index of this entity.
	 */
	protected int position = -1;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor.
	 *
	 * @param   anEntity  entity that should be wrapped.
	 * @param   pos  position of this entity.
	 * @exception InstantiationException  if the given entity is null.
	 */
	public SingleEntityOperation(MarkupEntityImpl anEntity, int pos)
		throws InstantiationException
	{
		if (anEntity == null)
			{
			throw new InstantiationException(getClass().getName()
				+ " : constructor called with null entity");
			}
		this.entity = anEntity;
		this.position = pos;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Abstract methods implementation
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * If it is undone, then it removes the entity from the layer.
	 *
	 * @param   target  layer to operate on.
	 * @return  true if the operation was successfully undone, and false otherwise.
	 */
	boolean canUndoOn(MarkupLayerImpl target)
	{
		// Undo removes the entity from the layer, and the stored position is not used. The result
		// is false if the entity is not found there.
		return (target.indexOfRemovable(entity) >= 0);
	}

	/**
	 * If it is redone, then it adds the entity to the layer.
	 *
	 * @param   target  layer to operate on.
	 * @return  true if the operation was successfully redone, and false otherwise.
	 */
	boolean canRedoOn(MarkupLayerImpl target)
	{
		// Redo inserts the entity back at its recorded position. A position of -1 is allowed here,
		// and its meaning is left to insertEntity.
		return target.insertEntity(entity, position) >= 0;
	}

	/**
	 * Gets the information about undone action.
	 * This contains the information of removing the entity from the layer.
	 *
	 * @return  the undo action object describing the undone operation.
	 */
	UndoAction getUndoAction()
	{
		return new UndoAction(UndoAction.KIND_BACKWARD, entity);
	}

	/**
	 * Gets the information about redone action.
	 * This contains the information of adding the entity to the layer.
	 *
	 * @return  the redo action object describing the redone operation.
	 */
	UndoAction getRedoAction()
	{
		return new UndoAction(UndoAction.KIND_FORWARD, entity);
	}

}
