package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class is an enumeration class that enumerates the corners of
 * a bounding box along a polygon loop.
**/

class BoxEdgeEnumeration implements Enumeration {

	// fld cornerOrder
	private final int[] cornerOrder;

	// fld corners
	private final double[][] corners;

	// fld matrix
	private final HMatrix matrix;

	// fld remaining
	int remaining;

	// fld point
	private PAN_CtlPoint point;

	//ctor
	/**
	 * Construct an instance of the class
	 * @param indices is a reference to a primitive array of corners' indices in a polygon loop
	 * @param vertices is a reference to a primitive array of all corners of a boundig box
	 * @param matrix is a reference to a transformation matrix that is applied to all enumerated points
	**/

	BoxEdgeEnumeration(int[] indices, double[][] vertices, HMatrix matrix) {

		this.cornerOrder = indices;
		this.corners = vertices;
		this.matrix = matrix;

		// Corners are returned from the end of the loop back to the start.
		remaining = cornerOrder.length;
		point = new PAN_CtlPoint();
	}

	// impl hasMoreElements

	/**
	 * @return true if there is more elements left in this enumerator
	**/
	public boolean hasMoreElements() {
		return remaining > 0;
	}

	// impl nextElement

	/**
	 * @return the next corner point of the loop
	 * @exception NoSuchElementException if there is no more elements left in this enumerator
	**/
	public Object nextElement() throws NoSuchElementException {

		if (!hasMoreElements())
			throw new NoSuchElementException("Out of enumeration scoop");

		point.setPoint(corners[cornerOrder[--remaining]]);
		// The same point object is reused and overwritten by each call, so callers must copy it
		// before calling again.
		return (matrix == null ? point : matrix.transform(point, point));
	}
}
