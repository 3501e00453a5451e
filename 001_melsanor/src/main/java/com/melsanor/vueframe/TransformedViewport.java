package com.melsanor.vueframe;

import com.melsanor.core.Transform;
import com.melsanor.core.ViewState;
import com.melsanor.graphics.TransformPair;

/**
 * Transformation and viewport.
 */
class TransformedViewport extends TransformPair
{
	/**
	 * Kept for the printer that made this viewport.
	 */
	private final VuePrinter owner;

	/**
	 * Creates a transformed viewport and sets the transform pair.
	 *
	 * @param printer the printer
	 * @param first the first transform to use
	 * @param second the second transform to use
	 */
	TransformedViewport(final VuePrinter printer, final Transform first, final Transform second)
	{
		super(first, second);
		this.owner = printer;
	}

	/**
	 * Returns <code>true</code> since this is a transformed viewport.
	 *
	 * @return true
	 */
	public boolean isTransformed()
	{
		// Always reports being transformed.
		return true;
	}

	/**
	 * Returns a null <code>ViewState</code>.
	 *
	 * @return  null
	 */
	public ViewState getViewState()
	{
		// Always null, as a transformed viewport has no view state.
		return null;
	}
}
