package com.melsanor.markupbean;

import com.melsanor.core.PAN_LAYER;

/**
 * Wrapper for a pair of layers.
 */
class LayerPairOperation extends UndoOperation
{

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Instance data members
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * First layer that this wrapper points to.
	 */
	private PAN_LAYER firstLayer = null;

	/**
	 * Second layer.
	 */
	private PAN_LAYER secondLayer = null;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor.
	 *
	 * @param   aFirstLayer  layer info applied on undo.
	 * @param   aSecondLayer  layer info applied on redo.
	 * @exception InstantiationException  if either of the given layers is null.
	 */
	public LayerPairOperation(PAN_LAYER aFirstLayer, PAN_LAYER aSecondLayer)
		throws InstantiationException
	{
		// The exception message says "entity", but it is thrown for a null layer.
		if (aFirstLayer == null || aSecondLayer == null)
			{
			throw new InstantiationException(getClass().getName()
				+ " : constructor called with null entity");
			}
		this.firstLayer = aFirstLayer;
		this.secondLayer = aSecondLayer;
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
		// Undo applies the layer info from before the change, and redo applies the info from
		// after.
		return target.applyLayerInfo(firstLayer);
	}

	/**
	 * Redoes this operation.
	 *
	 * @param   target  layer to redo the operation on.
	 */
	boolean canRedoOn(MarkupLayerImpl target)
	{
		return target.applyLayerInfo(secondLayer);
	}

}
