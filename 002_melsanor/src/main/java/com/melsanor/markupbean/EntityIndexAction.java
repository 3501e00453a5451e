package com.melsanor.markupbean;

/**
 * An action on an entity whose location is recorded as an index
 * within an EntityList.
 **/
class EntityIndexAction extends EntityAction
{
	/**
	 * Creates a new entity index action that uses the specified
	 * index to identify the location of the entity in the list.
	 *
	 * @param entity The entity associated with the action.
	 * @param index The z-order of the entity in the list.
	 * @exception InstantiationException if entity is null.
	 */
	public EntityIndexAction(MarkupEntityImpl entity, int index)
		throws InstantiationException
	{
		this.entity = null;
		this.index = -1;
		// A null entity is rejected so the containment checks and records always have an entity to
		// refer to.
		if (entity == null) {
			throw new InstantiationException(getClass().getName() + " : constructor called with null entity");
		}
		this.entity = entity;
		this.index = index;
	}

	/**
	 * This convenience method can be used to determine whether
	 * an EntityList already contains the associated entity.
	 *
	 * @param list The list to search.
	 * @return true If the list contains the entity for this action,
	 * false otherwise.
	 */
	@Override
	boolean containsEntity(EntityList list) {
		return list.indexOf(entity) >= 0;
	}

	/**
	 * This convenience method can be used to determine whether the
	 * associated entity is at the location specified when this action
	 * was constructed.
	 *
	 * @param	list	The list to search.
	 * @return	true if the list contains the entity there, false otherwise.
	 */
	@Override
	boolean containsEntityAt(EntityList list) {
		// Unlike containsEntity, this only succeeds when the entity sits at the recorded z-order
		// index.
		return list.indexAt(entity, index) >= 0;
	}

	/**
	 * This convenience method can be used to create a RelationRecord
	 * to undo this action.
	 *
	 * @return A relation record that will undo the associated action.
	 */
	@Override
	RelationRecord createUndoRecord() {
		return new RelationRecord(2, entity);
	}

	/**
	 * This convenience method can be used to create a RelationRecord
	 * to redo this action.
	 *
	 * @return A relation record that will redo the associated action.
	 */
	@Override
	RelationRecord createRedoRecord() {
		return new RelationRecord(1, entity);
	}

	// The entity associated with this action
	protected MarkupEntityImpl entity = null;
	// The index the marked entity will reside at in the list of entities
	protected int index = -1;
}
