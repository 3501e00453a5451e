package com.melsanor.core;

import java.io.Serializable;
import java.util.Vector;

/**
 * A geometry made of several polys; it is bounded by the segments of all of them.
 */
public class Pan2DPolyPolygon implements Pan2DGeometry, Serializable {
	static final long serialVersionUID = -1945236203472011846L;

	/**
	 * Raw Vector filled only through addPoly, which is why the cast in getPoly holds.
	 */
	private final Vector m_polys = new Vector();
	private int m_layerIndex = -1;
	private double m_thickness = -1.0;

	public Pan2DPolyPolygon() {
	}

	public void addPoly(Pan2DPoly poly) {
		m_polys.addElement(poly);
	}

	private Pan2DPoly getPoly(int index) {
		return (Pan2DPoly) m_polys.elementAt(index);
	}

	public int getGeometryType() {
		return 16;
	}

	public boolean isFilled() {
		return false;
	}

	/**
	 * True when any of the polys contains the point.
	 */
	public boolean contains(PAN_CtlPoint p) {
		for (int i = 0; i < m_polys.size(); i++) {
			if (getPoly(i).contains(p))
				return true;
		}
		return false;
	}

	public int getNumBoundingGeometries() {
		int n = 0;
		for (int i = 0; i < m_polys.size(); i++)
			n += Math.max(getPoly(i).getNumBoundingGeometries(), 0);
		return n;
	}

	/**
	 * The index runs over the segments of the first poly, then of the second, and so on.
	 */
	public Pan2DGeometry getBoundingGeometry(int index, Pan2DGeometryPool pool) {
		for (int i = 0; i < m_polys.size(); i++) {
			Pan2DPoly poly = getPoly(i);
			// This must be the same count getNumBoundingGeometries uses, or the indexes shift
			// between polys.
			int n = Math.max(poly.getNumBoundingGeometries(), 0);
			if (index < n)
				return poly.getBoundingGeometry(index, pool);
			// Example: polys with 3 and 4 segments; index 5 skips 3 and asks the second poly for
			// index 2.
			index -= n;
		}
		// An index at or past the total gives null.
		return null;
	}

	public void accept(Pan2DGeometryVisitor visitor) {
		visitor.visitPolyPolygon(this);
	}

	public void setLayerIndex(int index) {
		m_layerIndex = index;
	}

	public int getLayerIndex() {
		return m_layerIndex;
	}

	public void setThickness(double thickness) {
		m_thickness = thickness;
	}

	public double getThickness() {
		return m_thickness;
	}
}
