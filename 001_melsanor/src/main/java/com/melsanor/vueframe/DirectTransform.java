package com.melsanor.vueframe;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Transform;

/**
 * Applies a transformation matrix.
 */
class DirectTransform implements Transform
{
	/**
	 * Starts equal to the original matrix; transforms go through this field.
	 */
	private HMatrix matrix;
	private final HMatrix originalMatrix;
	private final VuePrinter owner;

	/**
	 * Constructs a transformation and sets the printer and
	 * transformation matrix.
	 *
	 * @param printer the printer
	 * @param m the matrix to use
	 */
	DirectTransform(final VuePrinter printer, final HMatrix m)
	{
		super();
		this.owner = printer;
		this.originalMatrix = m;
		this.matrix = this.originalMatrix;
	}

	/**
	 * Performs the transformation of a point.
	 *
	 * @param src the source point
	 * @param dst the destination point
	 * @return the transformed destination point
	 */
	public PAN_CtlPoint transform(final PAN_CtlPoint src, final PAN_CtlPoint dst)
	{
		// Delegates to the matrix, which fills dst and returns it.
		return this.matrix.transform(src, dst);
	}
}
