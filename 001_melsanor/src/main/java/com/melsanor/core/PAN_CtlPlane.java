package com.melsanor.core;

import java.io.Serializable;

/**
 * A plane given by a point on it and its normal (kept at unit length). The positive side is the
 * one the normal points to.
 */
public class PAN_CtlPlane implements Serializable {
	static final long serialVersionUID = 2281764037893364511L;

	private final PAN_CtlPoint point = new PAN_CtlPoint();
	private final PAN_CtlPoint normal = new PAN_CtlPoint();

	/**
	 * A plane with no normal yet: not inited.
	 */
	public PAN_CtlPlane() {
	}

	public PAN_CtlPlane(PAN_CtlPoint point, PAN_CtlPoint normal) {
		setPoint(point);
		setNormal(normal);
	}

	/**
	 * True once the plane has a normal.
	 */
	public boolean isInited() {
		// A zero normal stays zero after normalize, so setting one leaves the plane not inited.
		return normal.norm() != 0d;
	}

	public void setPoint(PAN_CtlPoint p) {
		point.setPoint(p);
	}

	/**
	 * A copy of the point on the plane.
	 */
	public PAN_CtlPoint getPoint() {
		return new PAN_CtlPoint(point);
	}

	public void setNormal(PAN_CtlPoint n) {
		normal.setPoint(n).normalize();
	}

	/**
	 * A copy of the unit normal.
	 */
	public PAN_CtlPoint getNormal() {
		return getNormal(null);
	}

	/**
	 * Stores the unit normal in result (a new point when null) and returns it.
	 */
	public PAN_CtlPoint getNormal(PAN_CtlPoint result) {
		if (result == null)
			result = new PAN_CtlPoint();
		return result.setPoint(normal);
	}

	/**
	 * Signed distance of p from the plane, positive on the normal's side.
	 */
	public double relativePosition(PAN_CtlPoint p) {
		// This is a true distance only because the normal is unit length. Without a normal, every
		// point gives 0.
		return (p.x - point.x) * normal.x + (p.y - point.y) * normal.y + (p.z - point.z) * normal.z;
	}

	/**
	 * Stores the foot of the perpendicular from p onto the plane in result (a new point when
	 * null; it may be p) and returns it.
	 */
	public PAN_CtlPoint project(PAN_CtlPoint p, PAN_CtlPoint result) {
		double d = relativePosition(p);
		if (result == null)
			result = new PAN_CtlPoint();
		return result.setPoint(p.x - d * normal.x, p.y - d * normal.y, p.z - d * normal.z);
	}

	/**
	 * Keeps the part of the segment p1-p2 on the positive side (or on the plane), moving an end
	 * point that lies on the other side onto the plane. Returns false when the whole segment is
	 * on the other side.
	 */
	public boolean clipSegment(PAN_CtlPoint p1, PAN_CtlPoint p2) {
		double d1 = relativePosition(p1);
		double d2 = relativePosition(p2);
		// Points on the plane count as kept, so a segment that touches the plane from the other
		// side shrinks to a single point.
		if (d1 < 0d && d2 < 0d)
			return false;
		if (d1 < 0d || d2 < 0d) {
			// Exactly one distance is negative, so d1 - d2 is nonzero and t lies in [0, 1]. For
			// example, d1 = -1 and d2 = 3 give t = 0.25.
			double t = d1 / (d1 - d2);
			PAN_CtlPoint cut = new PAN_CtlPoint(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y),
					p1.z + t * (p2.z - p1.z));
			if (d1 < 0d)
				p1.setPoint(cut);
			else
				p2.setPoint(cut);
		}
		return true;
	}

	/**
	 * Moves the plane by the matrix: the point is transformed and the normal is mapped by the
	 * inverse transpose of the matrix's linear part.
	 */
	public void transform(HMatrix m) {
		m.transform(point, point);
		// The inverse transpose keeps the normal perpendicular under unequal scaling: scaling x by
		// 2 turns normal (1,1,0) into one along (1,2,0).
		HMatrix n = new HMatrix(m).removeTranslation().invert().transpose();
		n.transformRelative(normal, normal).normalize();
	}

	public String toString() {
		return "PAN_CtlPlane[point=" + point + ",normal=" + normal + "]";
	}
}
