package com.melsanor.markupbean;

/**
 * Presents the removal of a layer from its markup.
 */
class LayerRemovalOperation extends LayerOperation
{

	/**
	 * The removed layer.
	 */
	private MarkupLayerImpl layer = null;

	/**
	 * Position the layer had in its markup.
	 */
	private int index = -1;

	/**
	 * Constructor.
	 *
	 * @param  aLayer  the removed layer.
	 * @param  anIndex  position the layer had in its markup.
	 * @exception InstantiationException  if the layer is null.
	 */
	public LayerRemovalOperation(MarkupLayerImpl aLayer, int anIndex)
		throws InstantiationException
	{
		// A null layer is refused because undo and redo both reach the markup through it.
		if (aLayer == null)
			{
			throw new InstantiationException(getClass().getName()
				+ " : constructor called with null layer");
			}
		this.layer = aLayer;
		this.index = anIndex;
	}

	/**
	 * Undo puts the layer back at its old position, without recording another undo step.
	 */
	boolean undo()
	{
		// A negative index from the markup counts as failure.
		return ((MarkupImpl) layer.getMarkup()).insertLayerAt(layer, index, false) >= 0;
	}

	/**
	 * Redo removes the layer again.
	 */
	boolean redo()
	{
		// This succeeds only when the markup returns a non-negative index.
		return ((MarkupImpl) layer.getMarkup()).removeLayerInternal(layer) >= 0;
	}

}
