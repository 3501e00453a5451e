package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Each element is the same two-point array, reused and overwritten on every call. Callers must
 * copy the points before calling nextElement again.
 */
class FaceEnumerator implements Enumeration {

    private int index;
    private boolean hasMore;
    private PAN_CtlPoint[] tempPoints;
    private final boolean closed;
    private final PAN_CtlPoint normal;
    private final JVueMesh mesh;

    FaceEnumerator(JVueMesh m, boolean clsd, PAN_CtlPoint norml) {
	mesh = m;
	closed = clsd;
	normal = norml;
	index = 0;
	hasMore = advance();
	// advance runs before tempPoints is allocated. This is fine only because advance does not
	// touch tempPoints.
	tempPoints = new PAN_CtlPoint[2];
	tempPoints[0] = new PAN_CtlPoint();
	tempPoints[1] = new PAN_CtlPoint();
    }	// Constructor

    public boolean hasMoreElements() {
	return hasMore;
    }	// hasMoreElements

    public Object nextElement() {
	if (!hasMoreElements()) {
	    throw new NoSuchElementException("Out of enumeration scope");
	}   // if

	int poly = mesh.getPolygonOfCorner(index);
	// The two points written are the vertices at corners (index+2)%3 and index%3 of the polygon.
	// index has already been moved past the flagged corner.
	mesh.getPolygonVertex(poly, (index + 2) % 3, tempPoints[0]);
	mesh.getPolygonVertex(poly, index % 3, tempPoints[1]);
	hasMore = advance();
	return tempPoints;
    }	// nextElement

    private boolean advance() {
	boolean found = false;
	// A closed mesh reports no edges at all.
	if(closed) return found;
	do {
	// Skip corners whose flag is zero
	while ((found = index < mesh.getCornerCount()) && JVueMesh.getPolyFlagOf(mesh, index++) == 0) {
	    ;
	}   // while

	if (found) {
	    // An edge is reported where the normal changes sign across the two polygons
	    PAN_CtlPoint tmpNormal0 = mesh.computePolygonNormal(mesh.getPolygonOfCorner(index), mesh.scratch[3]);
	    PAN_CtlPoint tmpNormal1 = mesh.computePolygonNormal(mesh.getPolygonOfCorner(JVueMesh.getPolyFlagOf(mesh, index - 1)), mesh.scratch[4]);
	    // The product is at most 0 when the two normals face opposite sides of normal, or when
	    // either is perpendicular to it. Otherwise the search moves on to the next flagged corner.
	    found = (normal.dot(tmpNormal0) * normal.dot(tmpNormal1) <= 0.0);
	}
	} while (!found && index < mesh.getCornerCount());

	return found;
    }   // advance

}	// Class
