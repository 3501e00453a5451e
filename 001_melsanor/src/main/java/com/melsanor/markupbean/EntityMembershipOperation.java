package com.melsanor.markupbean;

/**
 * Wrapper for operations like insertion or removing the layer from the markup.
 */
class EntityMembershipOperation extends LayerOperation
{

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Instance data members
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Layer that this operation points to.
	 */
	private MarkupLayerImpl entity = null;

	/**
	 * Index of the inserted layer.
	 */
	private int index = -1;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor.
	 *
	 * @param   anEntity  layer added to the markup.
	 * @param   anIndex  index of the inserted layer.
	 * @exception InstantiationException  if the given layer is null.
	 */
	public EntityMembershipOperation(MarkupLayerImpl anEntity, int anIndex)
		throws InstantiationException
	{
		if (anEntity == null)
			{
			throw new InstantiationException(getClass().getName()
				+ " : constructor called with null entity");
			}
		this.entity = anEntity;
		this.index = anIndex;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Overridden methods
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Undoes this operation (removes the layer from the markup).
	 */
	boolean isUndoable()
	{
		// Undo removes the layer from its markup, and redo inserts it again at the stored index.
		// The layer's markup reference must still be set at that point.
		return getMarkupImpl().removeLayerInternal(entity) >= 0;
	}

	/**
	 * Redoes this operation.
	 */
	boolean isRedoable()
	{
		// The index is not checked in the constructor, so -1 is passed through to insertLayer.
		return getMarkupImpl().insertLayer(entity, index) >= 0;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Pseudo-private methods
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Gets the markup that this layer belongs to.
	 */
	private MarkupImpl getMarkupImpl()
	{
		return (MarkupImpl) entity.getMarkup();
	}
}
