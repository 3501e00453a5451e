package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.Geometry;
import com.melsanor.geom3d.GeometrySource;
import com.melsanor.geom3d.MeshException;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.OrientedRanges;

import java.io.IOException;
import java.util.Vector;

/**
 * Holds a group of Geometries which should act as a single geometry.
 */

public class CompositeGeometry implements GeometrySource {

	private Geometry[] geometries;

	/**
	 * Creates a composite over the given geometries.
	 */

	public CompositeGeometry(Geometry[] geometries) {
		this.geometries = geometries;
	}    // end CompositeGeometry()

	/**
	 * Creates a composite over the children of the given element.
	 */

	public CompositeGeometry(CompositeMeshElement element) {
		setGeometries(element.getChildren());
	}    // end CompositeGeometry()

	void setGeometries(Geometry[] geometries) {
		this.geometries = geometries;
	}    // end of setGeometries()

	/**
	 * Retrieve area of this geometry.
	 * 
	 * @return geom's area
	 */

	public double getArea() throws MeshException, IllegalStateException {
		final Geometry[] geometries = this.geometries;
		if (geometries == null || geometries.length == 0) {
			throw new IllegalStateException("Area not yet availble");
		}  // end if

		// Composite surface area is the sum of the contained objects surface areas.
		double area = 0.0;
		// A null element here throws, unlike in the tensor and box methods, which skip nulls.
		for (int i = 0; i < geometries.length; i++) {
			area += geometries[i].getMeasurements().getArea();
		}  // end for

		return area;
	}  // end of getArea()

	/**
	 * Retrieve volume of this geometry.
	 * 
	 * @return geom's volume
	 */

	public double getVolume() throws MeshException, IllegalStateException {
		final Geometry[] geos = this.geometries;
		if (geos == null || geos.length == 0) {
			throw new IllegalStateException("Volume not yet availble");
		}  // end if

		// Composite volume is the sun of the contained objects volumes.
		double vol = 0;
		for (int i = 0; i < geos.length; i++) {
			vol += geos[i].getMeasurements().getVolume();
		}  // end for

		return vol;
	}  // end of getVolume()

	/**
	 * Retrieve Center of gravity of this geometry.
	 * Note: The composite centroid is the sum of the individual
	 * centroid points.
	 * 
	 * @param p
	 *            pre-alloccated buffer, if any
	 * @return CenterOfGravity geom's Center of gravity
	 */

	public PAN_CtlPoint getCenterOfGravity(PAN_CtlPoint p)
		throws MeshException, IllegalStateException {
		final Geometry[] geos = this.geometries;
		if (geos == null || geos.length == 0) {
			throw new IllegalStateException("Center of gravity not yet availble");
		}  // end if

		PAN_CtlPoint centroid = null;
		// The result is the plain sum of the parts' centroids, not an average or a mass-weighted
		// mean. Null centroids are skipped, and if all of them are null the result is null even
		// when p is given.
		for (int i = 0; i < geos.length; i++) {
			PAN_CtlPoint pt = geos[i].getMeasurements().getCenterOfGravity((PAN_CtlPoint) null);
			if (pt != null) {
				if (centroid == null)
					centroid = new PAN_CtlPoint(pt);
				else {
					centroid.translate(pt);
				}    // end if
			}    // end if
		}    // end for

		if (centroid != null && p != null) {
			p.setPoint(centroid);
			centroid = p;
		}    // end if

		return centroid;
	}  // end of getCenterOfGravity()

	/**
	 * Gets the inertia tensor as a 2 dimensions double array.
	 * 
	 * @param itv
	 *            array, pre-allocated
	 * @return buffer filled with the vector values
	 */

	public double[][] getInertiaTensor(double[][] itv)
		throws MeshException, IllegalStateException {
		final Geometry[] geos = this.geometries;
		if (geos == null || geos.length == 0) {
			throw new IllegalStateException("Area not yet availble");
		}  // end if

		// Composite Inertia tensor is the sum of the contained measurable objects Inertia tensor.
		if (itv == null)
			itv = new double[3][3];
		int i, j;
		for (i = 0; i < 3; i++) {
			for (j = 0; j < 3; j++) {
				itv[i][j] = 0.0;
			}  // end for
		}    // end for

		double OOI_Tmp[][] = new double[3][3];

		for (i = 0; i < geos.length; i++) {
			Geometry g = geos[i];
			if (g == null)
				continue;
			// getInertiaTensor fills OOI_Tmp in place; a null return skips that part.
			if (g.getMeasurements().getInertiaTensor(OOI_Tmp) == null)
				continue;

			for (j = 0; j < 3; j++) {
				int k;
				for (k = 0; k < 3; k++) {
					itv[j][k] += OOI_Tmp[j][k];
				}    // end for
			}    // end for
		}    // end for

		return itv;
	}    // end getInertiaTensor()

	/**
	 * Gets the oriented bounding box for this geoemtry.
	 *
	 * @param obb
	 *            pre-alalocated buffer, if any
	 * @return oriented bounding box
	 */

	public PAN_CtlOrientedRange getOrientedBoundingBox(PAN_CtlOrientedRange obb)
		throws MeshException, IllegalStateException {
		final Geometry[] geos = this.geometries;
		if (geos == null || geos.length == 0)
			throw new IllegalStateException("Oriented Bounding box not yet availble");

		// A null part is skipped, but a part whose box is null is still added.
		Vector boxes = new Vector(geos.length);

		// Collect the individual objects oriented bounding boxes.
		for (int i = 0; i < geos.length; i++) {
			final Geometry g = geos[i];

			if (g != null)
				boxes.addElement(g.getMeasurements().getOrientedBoundingBox((PAN_CtlOrientedRange) null));
		}    // end for

		// Combine them into the composite oriented bounding box.
		if (obb == null)
			obb = new PAN_CtlOrientedRange();
		else {
			obb.clear();
		}    // end if
		OrientedRanges.merge(boxes, obb);

		return obb;
	}    // end of getOrientedBoundingBox()

	/**
	 * Gets the edge midpoint.
	 *
	 * @param pts
	 *            pre-allocated buffer
	 * @param index
	 *            index (1-based)
	 * @return mid-point
	 */

	public PAN_CtlPoint getEdgeMidpoint(int index, PAN_CtlPoint pts)
		throws IllegalStateException {
		final Geometry[] geos = this.geometries;
		int beg = 0;
		for (int i = 0; i < geos.length; i++) {
			Geometry g = geos[i];

			if (g == null)
				continue;

			final int cnt = g.getGeometry().getItemCount(8);

			// Uses >= so the last edge of a part still maps to that part.
			if (beg + cnt >= index) {
				return g.getMeasurements().getEdgeMidpoint(index - beg, pts);
			}    // end if

			beg += cnt;
		}    // end for

		return null;
	}    // end of getEdgeMidpoint()

	/**
	 * Returns the measure value for a given entity type,
	 * mapping the index onto the contained Geometry that owns it.
	 * 
	 * @param type
	 *            entity type
	 * @param index
	 *            entity index
	 * @return measure of the entity
	 */

	public double getMeasure(int type, int index)
		throws IllegalStateException {
		final Geometry[] geos = this.geometries;
		int beg = 0;

		for (int i = 0; i < geos.length; i++) {
			Geometry g = geos[i];
			if (g == null) {
				continue;
			}    // end if

			final int cnt = g.getGeometry().getItemCount(type);

			// Uses the same 1-based mapping as getEdgeMidpoint; an index out of range returns 0.
			if (beg + cnt >= index) {
				return g.getMeasurements().getMeasure(type, index - beg);
			}    // end if

			beg += cnt;
		}    // end if

		return 0.0;
	}    // end of getMeasure()

	/**
	 * Reads the measurements of the contained geometries.
	 * For each geometry a flag is read; if it is set and the geometry
	 * is of type 1, its measurements are restored from the stream.
	 *
	 * @param ois
	 *            input stream
	 * @return result of the current operation
	 */

	public boolean restore(ConvertedInputStream ois) {
		if (geometries == null) {
			return false;
		}  // end if

		boolean ok = true;
		try {
			for (int i = 0; i < geometries.length; i++) {
				if (ois.readBoolean()) {
					if (geometries[i].getGeometryType() == 1) {
						ok = geometries[i].getMeasurements().restore(ois) && ok;
					}    // end if
				}    // end if
			}    // end for
		} catch (IOException ex) {
			ok = false;
		}  // end try-catch

		return ok;
	}  // end restore mass properties

	/**
	 * Gets whether these measures need a recomputation.
	 * 
	 * @return <TT>true</TT> if modified.
	 *         <TT>false</TT> otherwise.
	 */

	public boolean isDirty() {
		// An empty composite counts as dirty; only parts of type 1 are checked.
		if (geometries == null || geometries.length == 0) {
			return true;
		}  // end if

		for (int i = 0; i < geometries.length; i++) {
			Geometry g = geometries[i];
			if (g.getGeometryType() == 1) {
				if (g.getMeasurements().isDirty()) {
					return true;
				}    // end if
			}    // end if
		}    // end for

		return false;
	}  // end of isDirty()

}  // end CompositeGeometry
