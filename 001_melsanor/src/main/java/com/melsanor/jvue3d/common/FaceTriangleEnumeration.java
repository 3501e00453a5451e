package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.MeshEntity;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.util.Enumerator;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class is an enumeration class that enumerates the elements of
 * an internal collection of triangles of all faces of a domain
**/

class FaceTriangleEnumeration implements Enumeration {

	// fld solid
	private final MeshEntity solid;

	// fld faceIds
	private final Enumerator faceIds;

	// fld triangle
	private PAN_CtlPoint[][] triangle;

	// fld matrix
	private final HMatrix matrix;

	// fld faces
	Enumerator faces;

	// fld options
	private final HighlightOptions options;

	//fld owner
	private final HighlightManager owner;

	//ctor

	/**
	 * Construct an instance of the class
	 * @param domain is a reference to the mesh geometry
	 * @param matrix is a reference to a transformation matrix that is aplpied to all enumerated points
	**/

	FaceTriangleEnumeration(HighlightManager owner, MeshEntity domain, HMatrix matrix, Enumerator faceIds,
			HighlightOptions options) {

		this.owner = owner;
		this.solid = domain;
		this.matrix = matrix;
		this.faceIds = faceIds;
		this.options = options;

		// Row 0 holds the corner positions and row 1 the values that come with them, filled
		// together for each triangle.
		triangle = new PAN_CtlPoint[][] {
				{ new PAN_CtlPoint(), new PAN_CtlPoint(), new PAN_CtlPoint()},
				{ new PAN_CtlPoint(), new PAN_CtlPoint(), new PAN_CtlPoint()}};

		// Faces are fetched ahead so that hasMoreElements can be a plain null test.
		faces = findNextFaces();
	}

	// impl hasMoreElements

	/**
	 * @return true if there is more elements left in this enumerator
	**/
	public boolean hasMoreElements() {
		return faces != null;
	}

	// impl nextElement

	/**
	 * @return the corner points of the next enumerated triangle in an object array of PAN_CtlPoint type
	 * @exception NoSuchElementException if there is no more elements left in this enumerator
	**/
	public Object nextElement() throws NoSuchElementException {

		if (!hasMoreElements())
			throw new NoSuchElementException("Out of enumeration scoop");

		solid.getFacePoints(faces.next(), triangle[0], triangle[1]);

		// The next face is fetched before the transform so that an exhausted enumerator reads as
		// finished at once.
		if (!faces.hasNext())
			faces = findNextFaces();

		if (matrix != null) {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 2; j++)
					matrix.transform(triangle[j][i], triangle[j][i]);
				// Row 1 is normalized after transform; the returned array is reused by every call.
				triangle[1][i].normalize();
			}
		}

		return triangle;
	}

	// meth findNextFaces

	private Enumerator findNextFaces() {

		Enumerator rc = null;

		while (rc == null && faceIds.hasNext()) {
			int id = faceIds.next();
			solid.getGeometry().countLinks(id);

			// Faces whose geometric type fails the filter, or that have no triangles, are skipped.
			if (HighlightManager.checkFilter(owner, solid.getGeometry().countLinks(id), options, true)) {
				rc = solid.getFaceEnumerator(id);
				if (rc == null || !rc.hasNext())
					rc = null;
			}
		}
		return rc;
	}

}
