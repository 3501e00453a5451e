package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.util.Enumerator;
import com.melsanor.util.Messages;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class is an enumeration class that enumerates the elements of
 * an internal collection of edges of a domain solid
**/

class EdgeEnumeration implements Enumeration {

	// fld owner
	private final HighlightManager owner;

	// fld edgeIds
	private final Enumerator edgeIds;

	// fld solid
	private final GeomEntity solid;

	// fld ends
	private PAN_CtlPoint[] ends;

	// fld matrix
	private final HMatrix matrix;

	//ctor
	/**
	 * Construct an instance of the class
	 * @param edgeIds is an enumerator of the ids of the edges
	 * @param solid is a reference to the geometry the edges belong to
	 * @param matrix is a reference to a transformation matrix that is aplpied to all enumerated points
	**/

	EdgeEnumeration(HighlightManager owner, Enumerator edgeIds, GeomEntity solid, HMatrix matrix) {

		this.owner = owner;
		this.edgeIds = edgeIds;
		this.solid = solid;
		this.matrix = matrix;

		ends = new PAN_CtlPoint[] { new PAN_CtlPoint(), new PAN_CtlPoint()};
	}

	// impl hasMoreElements

	/**
	 * @return true if there is more elements left in this enumerator
	**/
	public boolean hasMoreElements() {
		return edgeIds.hasNext();
	}

	// impl nextElement

	/**
	 * @return the end points of the next enumerated edge in an object array of PAN_CtlPoint type,
	 * or null if the ends cannot be read
	 * @exception NoSuchElementException if there is no more elements left in this enumerator
	**/
	public Object nextElement() throws NoSuchElementException {

		if (!hasMoreElements())
			throw new NoSuchElementException("Out of enumeration scoop");

		// Only the first two vertices of the edge are read as its ends.
		Enumerator vertices = solid.getVerticesOf(edgeIds.next());

		try {
			solid.getPoint(vertices.next(), ends[0]);
			solid.getPoint(vertices.next(), ends[1]);

			if (matrix != null) {
				ends[0] = matrix.transform(ends[0], ends[0]);
				ends[1] = matrix.transform(ends[1], ends[1]);
			}
		}
		catch (Exception ex) {
			Messages.debugMsg("Failed to highlight edge: Invalid ends");
			return null;
		}

		// The returned array and its points are reused by later calls.
		return ends;
	}
}
