package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class is an enumeration class that enumerates the elements of
 * an internal collection of edges of a domain solid
**/

class PolylineEnumeration implements Enumeration {

	// fld owner
	private final HighlightManager owner;

	// fld source
	private final Enumeration source;

	// fld ends
	private PAN_CtlPoint[] ends;

	// fld matrix
	private final HMatrix matrix;

	//ctor

	/**
	 * Construct an instance of the class
	 * @param source is an enumeration of point pairs
	 * @param matrix is a reference to a transformation matrix that is aplpied to all enumerated points
	**/

	PolylineEnumeration(HighlightManager owner, Enumeration source, HMatrix matrix) {

		this.owner = owner;
		this.source = source;
		this.matrix = matrix;

		ends = new PAN_CtlPoint[] { new PAN_CtlPoint(), new PAN_CtlPoint()};
	}

	// impl hasMoreElements

	/**
	 * @return true if there is more elements left in this enumerator
	**/
	public boolean hasMoreElements() {
		// A null source is treated as empty.
		return source == null ? false : source.hasMoreElements();
	}

	// impl nextElement

	/**
	 * @return the end points of the next enumerated polyline in an object array of PAN_CtlPoint type
	 * @exception NoSuchElementException if there is no more elements left in this enumerator
	**/
	public Object nextElement() throws NoSuchElementException {

		if (!hasMoreElements())
			throw new NoSuchElementException("Out of enumeration scoop");

		PAN_CtlPoint[] pair = (PAN_CtlPoint[]) source.nextElement();

		// Values are copied so the source pair is never changed by the transform.
		ends[0].setPoint(pair[0]);
		ends[1].setPoint(pair[1]);

		if (matrix != null) {
			ends[0] = matrix.transform(ends[0], ends[0]);
			ends[1] = matrix.transform(ends[1], ends[1]);
		}

		// The same two-point array is returned by every call.
		return ends;
	}
}
