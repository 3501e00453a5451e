package com.melsanor.vueframe;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Transform;

/**
 * Computes the inverse matrix of a transformation.
 */
class InverseTransform implements Transform
{
	/**
	 * Computed once in the constructor; later changes to the source matrix are not reflected.
	 */
	private HMatrix inverseMatrix;
	private final HMatrix matrix;
	private final VuePrinter owner;

	/**
	 * Constructs an inverse transform and sets the printer and
	 * transformation matrix.
	 *
	 * @param printer the printer
	 * @param m the matrix to use
	 */
	InverseTransform(final VuePrinter printer, final HMatrix m)
	{
		super();
		this.owner = printer;
		this.matrix = m;
		// A null target asks invert for a new matrix.
		this.inverseMatrix = this.matrix.invert(null);
	}

	/**
	 * Translates the specified source point by the inverse matrix.
	 *
	 * @param src the source point
	 * @param dst the destination point
	 * @return the translated destination point
	 */
	public PAN_CtlPoint transform(final PAN_CtlPoint src, final PAN_CtlPoint dst)
	{
		// Maps points back through the stored inverse.
		return this.inverseMatrix.transform(src, dst);
	}
}
