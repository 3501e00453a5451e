package com.melsanor.core;

import java.util.Enumeration;
import java.util.NoSuchElementException;

// This class provides a means to scoop out the corner points
// of the specified range: four in 2D, eight in 3D.
// It enumerates over four corners and four from the opposite
// side (in XYZ-space), hence the name.  The name is a hint
// to think in terms of an open-ended scoop shovel.
// The same point instance is filled and returned on every call.

class CornerEnumerator implements Enumeration {
	private int index;
	private final int dimensions;
	private final PAN_CtlRange range;
	private final PAN_CtlPoint point;

	CornerEnumerator(PAN_CtlRange r,	int dimensions,	PAN_CtlPoint tmp) {
		range = r;
		this.dimensions = dimensions;
		point = tmp;
		index = 0;
	} // CornerEnumerator(PAN_CtlRange, int, PAN_CtlPoint)

	public boolean hasMoreElements() {
		// Yields 8 corners when dimensions is 3, otherwise 4.
		return index < 8 && (dimensions == 3 || index < 4);
	} // hasMoreElements()

	/**
	 * Fills and returns the same point on every call, so callers must copy it before asking for
	 * the next corner.
	 */
	public Object nextElement() {
		if (!hasMoreElements())
			throw new NoSuchElementException("Out of enumeration scoop");
		for (int i = 0 ; i < dimensions ; i++)
			point.set(i, ((index & 1 << i) == 0) ? range.min.coord(i) : range.max.coord(i));
		index++;

		return point;
	} // nextElement()
} // class CornerEnumerator
