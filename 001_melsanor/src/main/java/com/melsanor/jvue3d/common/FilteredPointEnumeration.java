package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.HighlightOptions;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class is an enumeration class that enumerates the elements of
 * an internal collection of vertices of a domain solid
**/

class FilteredPointEnumeration implements Enumeration {

	// fld owner
	private final HighlightManager owner;

	// fld source
	private final Enumeration source;

	// fld options
	private final HighlightOptions options;

	// fld matrix
	private final HMatrix matrix;

	// fld point
	private PAN_CtlPoint point;

	//ctor
	/**
	 * Construct an instance of the class
	 * @param source is an enumeration of points
	 * @param options a reference to a highlight option object.
	 * @param matrix is a reference to a transformation matrix that is aplpied to all enumerated points
	**/

	FilteredPointEnumeration(HighlightManager owner, Enumeration source, HighlightOptions options, HMatrix matrix) {

		this.owner = owner;
		this.source = source;
		this.options = options;
		this.matrix = matrix;

		point = new PAN_CtlPoint();
	}

	// impl hasMoreElements

	/**
	 * @return true if there is more elements left in this enumerator
	**/
	public boolean hasMoreElements() {
		// When type 1 fails the geometric filter, no points are produced at all.
		return source.hasMoreElements() && HighlightManager.checkFilter(owner, 1, options, true);
	}

	// impl nextElement

	/**
	 * @return the position of the next enumerated vertex in type of PAN_CtlPoint
	 * @exception NoSuchElementException if there is no more elements left in this enumerator
	**/
	public Object nextElement() throws NoSuchElementException {

		if (!hasMoreElements())
			throw new NoSuchElementException("Out of enumeration scoop");

		// The source's own point is transformed in place, so the source object itself is changed.
		point = (PAN_CtlPoint) source.nextElement();
		return (point == null ? null : matrix == null ? point : matrix.transform(point, point));
	}
}
