package com.melsanor.markupbean;

/**
 * Wrapper for a pair of position in the layer (especially for moving elements).
 */
class PositionPairOperation extends UndoOperation
{

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Instance data members
	// ////////////////////////////////////

	/**
	 * First position of the moved entity.
	 */
	protected int firstPosition = -1;

	/**
	 * Second position of the moved entity.
	 */
	protected int secondPosition = -1;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Constructor.
	 *
	 * @param   aFirstPosition  position of the entity before the move.
	 * @param   aSecondPosition  position of the entity after the move.
	 * @exception InstantiationException  if either position is negative.
	 */
	public PositionPairOperation(int aFirstPosition, int aSecondPosition)
		throws InstantiationException
	{
		firstPosition = aFirstPosition;
		secondPosition = aSecondPosition;

		// The fields are assigned before the check, but a failed check throws, so the object is
		// never used. Only negative indexes are rejected. Equal positions are allowed.
		if (firstPosition < 0 || secondPosition < 0)
			{
			throw new InstantiationException(
				"Constructor called with null entity or negative position index");
			}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Abstract methods implementation
	// ////////////////////////////////////

	/**
	 * Undoes this operation.
	 *
	 * @param   target  layer to undo the operation on.
	 */
	boolean canUndoOn(MarkupLayerImpl target)
	{
		// Undo moves the entity back from its current position to the original one.
		return target.relocateEntity(secondPosition, firstPosition);
	}

	/**
	 * Redoes this operation.
	 *
	 * @param   target  layer to redo the operation on.
	 */
	boolean canRedoOn(MarkupLayerImpl target)
	{
		return target.relocateEntity(firstPosition, secondPosition);
	}

}
