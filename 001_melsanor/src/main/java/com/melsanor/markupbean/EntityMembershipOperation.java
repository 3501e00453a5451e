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
	private MarkupLayerImpl layer = null;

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
	 * @param   aLayer  layer added to the markup.
	 * @param   anIndex  index of the inserted layer.
	 * @exception InstantiationException  if the given layer is null.
	 */
	public EntityMembershipOperation(MarkupLayerImpl aLayer, int anIndex)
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
	// Overridden methods
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Undoes this operation (removes the layer from the markup).
	 */
	boolean undo()
	{
		// Undo removes the layer from its markup, and redo inserts it again at the stored index.
		// The layer's markup reference must still be set at that point.
		return getMarkupImpl().removeLayerInternal(layer) >= 0;
	}

	/**
	 * Redoes this operation.
	 */
	boolean redo()
	{
		// The index is not checked in the constructor, so -1 is passed through to insertLayer.
		return getMarkupImpl().insertLayer(layer, index) >= 0;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Pseudo-private methods
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Gets the markup that this layer belongs to.
	 */
	private MarkupImpl getMarkupImpl()
	{
		return (MarkupImpl) layer.getMarkup();
	}
}
