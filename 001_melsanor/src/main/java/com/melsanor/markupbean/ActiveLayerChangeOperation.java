package com.melsanor.markupbean;

/**
 * Presents the operation for changing active layer in the same markup.
 */
class ActiveLayerChangeOperation extends LayerOperation
{

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Instance data members
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Initially active layer.
	 */
	private MarkupLayerImpl firstLayer = null;

	/**
	 * Finally active layer.
	 */
	private MarkupLayerImpl secondLayer = null;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor.
	 *
	 * @param  aFirstLayer  initially active layer.
	 * @param  aSecondLayer  finally active layer, that will be an active layer in the same markup
	 * after redo operation.
	 * @exception InstantiationException  if either layer is null, or the layers belong to different markups.
	 */
	public ActiveLayerChangeOperation(MarkupLayerImpl aFirstLayer, MarkupLayerImpl aSecondLayer)
		throws InstantiationException
	{
		if (aFirstLayer == null || aSecondLayer == null)
			{
			throw new InstantiationException(getClass().getName()
				+ " : constructor called with null entity");
			}
		else if (aFirstLayer.getMarkup() != aSecondLayer.getMarkup())
			{
			// Both layers must belong to the same markup, because each undo or redo step assigns
			// the active layer through that layer's own markup.
			throw new InstantiationException(
				"Change active layer should only be done within one markup");
			}
		this.firstLayer = aFirstLayer;
		this.secondLayer = aSecondLayer;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Implementation of abstract methods
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Undoable operation must now assign (this time for sure, not toggling) this layer active.
	 */
	boolean undo()
	{
		// This assigns the layer directly instead of toggling, so repeating the undo has the same
		// effect.
		return ((MarkupImpl) firstLayer.getMarkup()).assignActiveLayer(firstLayer);
	}

	/**
	 * The redo operation of this action sets the final active layer as active again.
	 */
	boolean redo()
	{
		return ((MarkupImpl) secondLayer.getMarkup()).assignActiveLayer(secondLayer);
	}

}
