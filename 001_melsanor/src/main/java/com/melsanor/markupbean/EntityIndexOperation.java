package com.melsanor.markupbean;

/**
 * Presents the reverse of inserting a layer into the markup: undo inserts the layer, redo removes it.
 */
class EntityIndexOperation extends LayerOperation
{

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Instance data members
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Layer that this operation points to.
	 */
	private MarkupLayerImpl layer = null;

	/**
	 * Index of the layer.
	 */
	private int index = -1;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor.
	 *
	 * @param   aLayer  layer of the markup.
	 * @param   anIndex  index of the layer.
	 * @exception InstantiationException  if the given layer is null.
	 */
	public EntityIndexOperation(MarkupLayerImpl aLayer, int anIndex)
		throws InstantiationException
	{
		if (aLayer == null)
			{
			throw new InstantiationException(getClass().getName()
				+ " : constructor called with null entity");
			}
		this.layer = aLayer;
		this.index = anIndex;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Overriding abstract methods implementation
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Undoes this operation.
	 */
	boolean undo()
	{
		// This is the reverse of EntityMembershipOperation: undo inserts the layer and redo
		// removes it.
		return getMarkupImpl().insertLayer(layer, index) >= 0;
	}

	/**
	 * Redoes this operation.
	 */
	boolean redo()
	{
		return getMarkupImpl().removeLayerInternal(layer) >= 0;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Non-interface methods
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	private MarkupImpl getMarkupImpl()
	{
		// The cast assumes the markup the layer belongs to is a MarkupImpl.
		return (MarkupImpl) layer.getMarkup();
	}

}
