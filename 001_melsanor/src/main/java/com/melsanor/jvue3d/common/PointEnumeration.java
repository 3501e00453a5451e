package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.util.Enumerator;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class is an enumeration class that enumerates the elements of
 * an internal collection of vertices of a domain solid
**/

class PointEnumeration implements Enumeration {

	// fld owner
	private final HighlightManager owner;

	// fld vertexIds
	private final Enumerator vertexIds;

	// fld options
	private final HighlightOptions options;

	// fld solid
	private final GeomEntity solid;

	// fld point
	private PAN_CtlPoint point;

	// fld matrix
	private final HMatrix matrix;

	//ctor
	/**
	 * Construct an instance of the class
	 * @param vertexIds is an enumerator of the ids of the vertices
	 * @param options a reference to a highlight option object.
	 * @param solid is a reference to the geometry of a Vue mesh entity
	 * @param matrix is a reference to a transformation matrix that is aplpied to all enumerated points
	**/

	PointEnumeration(HighlightManager owner, Enumerator vertexIds, HighlightOptions options, GeomEntity solid,
			HMatrix matrix) {

		this.owner = owner;
		this.vertexIds = vertexIds;
		this.options = options;
		this.solid = solid;
		this.matrix = matrix;

		point = new PAN_CtlPoint();
	}

	// impl hasMoreElements

	/**
	 * @return true if there is more elements left in this enumerator
	**/
	public boolean hasMoreElements() {
		// If type 1 fails the geometric filter, the enumeration is empty from the start.
		return vertexIds.hasNext() && HighlightManager.checkFilter(owner, 1, options, true);
	}

	// impl nextElement

	/**
	 * @return the position of the next enumerated vertex in type of PAN_CtlPoint
	 * @exception NoSuchElementException if there is no more elements left in this enumerator
	**/
	public Object nextElement() throws NoSuchElementException {

		if (!hasMoreElements())
			throw new NoSuchElementException("Out of enumeration scoop");

		// Positions are read from the geometry's own geometry, not from the given entity.
		solid.getGeometry().getPoint(vertexIds.next(), point);
		// The returned point is reused and overwritten by each call.
		return (matrix == null ? point : matrix.transform(point, point));
	}
}
