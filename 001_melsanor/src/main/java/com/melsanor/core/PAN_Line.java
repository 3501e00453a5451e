package com.melsanor.core;

/**
 * A line segment from p1 to p2 in the pan coordinate system.
 */
public class PAN_Line implements PAN_Shape {
	static final long serialVersionUID = -3183386317420264915L;

	public PAN_CtlPoint p1;
	public PAN_CtlPoint p2;

	public PAN_Line() {
		p1 = new PAN_CtlPoint();
		p2 = new PAN_CtlPoint();
	}

	/**
	 * The end points are copied.
	 */
	public PAN_Line(PAN_CtlPoint a, PAN_CtlPoint b) {
		p1 = new PAN_CtlPoint(a);
		p2 = new PAN_CtlPoint(b);
	}

	public PAN_Line(double x1, double y1, double x2, double y2) {
		p1 = new PAN_CtlPoint(x1, y1);
		p2 = new PAN_CtlPoint(x2, y2);
	}

	public int getType() {
		return TYPE_LINE;
	}

	public double getX1() {
		return p1.x;
	}

	public double getY1() {
		return p1.y;
	}

	public double getX2() {
		return p2.x;
	}

	public double getY2() {
		return p2.y;
	}

	/**
	 * A copy of the start point.
	 */
	public PAN_CtlPoint getP1() {
		// Changing the copy does not move the line; write p1 directly for that.
		return new PAN_CtlPoint(p1);
	}

	/**
	 * A copy of the end point.
	 */
	public PAN_CtlPoint getP2() {
		return new PAN_CtlPoint(p2);
	}

	public void setLine(double x1, double y1, double x2, double y2) {
		p1.setPoint(x1, y1);
		p2.setPoint(x2, y2);
	}

	public void setLine(double x1, double y1, double z1, double x2, double y2, double z2) {
		p1.setPoint(x1, y1, z1);
		p2.setPoint(x2, y2, z2);
	}

	public void setLine(PAN_CtlPoint a, PAN_CtlPoint b) {
		p1.setPoint(a);
		p2.setPoint(b);
	}

	public void setLine(PAN_Line l) {
		setLine(l.p1, l.p2);
	}

	/**
	 * Stores the middle of the segment in result (a new point when null) and returns it.
	 */
	public PAN_CtlPoint getMidPoint(PAN_CtlPoint result) {
		if (result == null)
			result = new PAN_CtlPoint();
		return result.setPoint((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);
	}

	/**
	 * Stores the foot of the perpendicular from p onto the infinite line in result (a new point
	 * when null) and returns it; a zero length line gives p1.
	 */
	public PAN_CtlPoint project(PAN_CtlPoint p, PAN_CtlPoint result) {
		// t is not clamped, so the foot may lie beyond either end. Example: p1 (0, 0), p2 (2, 0)
		// and p (3, 1) give t 1.5 and a result of (3, 0).
		PAN_CtlPoint d = new PAN_CtlPoint(p2).offset(p1);
		double len2 = d.dot(d);
		double t = (len2 == 0d) ? 0d : new PAN_CtlPoint(p).offset(p1).dot(d) / len2;
		if (result == null)
			result = new PAN_CtlPoint();
		return result.setPoint(p1.x + t * d.x, p1.y + t * d.y, p1.z + t * d.z);
	}

	/**
	 * Squared xy distance from p to the nearest point of the segment.
	 */
	public double ptSegDistSq(PAN_CtlPoint p) {
		double dx = p2.x - p1.x, dy = p2.y - p1.y;
		double px = p.x - p1.x, py = p.y - p1.y;
		double len2 = dx * dx + dy * dy;
		// z is ignored, and t is clamped to the segment. Example: p1 (0, 0), p2 (4, 0) and p (6,
		// 3) clamp t to 1, giving 2 * 2 + 3 * 3 = 13.
		double t = (len2 == 0d) ? 0d : Math.max(0d, Math.min(1d, (px * dx + py * dy) / len2));
		double ex = px - t * dx, ey = py - t * dy;
		return ex * ex + ey * ey;
	}

	/**
	 * Finds the closest points of the two infinite 3D lines: ptA on a, ptB on b. Returns false
	 * (leaving the points unchanged) when the lines are parallel; the lines meet when the two
	 * points are equal.
	 */
	public static boolean lines3DIntersect(PAN_Line a, PAN_Line b, PAN_CtlPoint ptA, PAN_CtlPoint ptB) {
		PAN_CtlPoint u = new PAN_CtlPoint(a.p2).offset(a.p1);
		PAN_CtlPoint v = new PAN_CtlPoint(b.p2).offset(b.p1);
		PAN_CtlPoint w = new PAN_CtlPoint(a.p1).offset(b.p1);
		double uu = u.dot(u), uv = u.dot(v), vv = v.dot(v), uw = u.dot(w), vw = v.dot(w);
		double den = uu * vv - uv * uv;
		// den is uu * vv * sin^2 of the angle, so this treats lines within about 1e-6 radians as
		// parallel whatever their length; a zero length line also returns false.
		if (Math.abs(den) <= 1e-12 * uu * vv || uu == 0d || vv == 0d)
			return false;
		// s and t are line parameters, 0 at p1 and 1 at p2; they are not clamped, so the points
		// may lie outside the segments.
		double s = (uv * vw - vv * uw) / den;
		double t = (uu * vw - uv * uw) / den;
		ptA.setPoint(a.p1.x + s * u.x, a.p1.y + s * u.y, a.p1.z + s * u.z);
		ptB.setPoint(b.p1.x + t * v.x, b.p1.y + t * v.y, b.p1.z + t * v.z);
		return true;
	}

	public PAN_Rectangle getBounds() {
		return getBounds(null);
	}

	/**
	 * Stores the xy bounds in r (a new rectangle when null) and returns it.
	 */
	public PAN_Rectangle getBounds(PAN_Rectangle r) {
		if (r == null)
			r = new PAN_Rectangle();
		r.setFrameFromDiagonal(p1.x, p1.y, p2.x, p2.y);
		return r;
	}

	/**
	 * A segment encloses no area, so it contains no point or rectangle.
	 */
	public boolean contains(double x, double y) {
		// Always false, whatever the point.
		return false;
	}

	public boolean contains(PAN_CtlPoint p) {
		return false;
	}

	public boolean contains(double x, double y, double w, double h) {
		return false;
	}

	public boolean contains(PAN_CtlPoint p, PAN_CtlDimensions d) {
		return false;
	}

	public boolean contains(PAN_Rectangle r) {
		return false;
	}

	/**
	 * True when the segment crosses or lies in the rectangle.
	 */
	public boolean intersects(double x, double y, double w, double h) {
		return new PAN_Rectangle(x, y, w, h).intersectsLine(p1.x, p1.y, p2.x, p2.y);
	}

	public boolean intersects(PAN_CtlPoint p, PAN_CtlDimensions d) {
		return intersects(p.x, p.y, d.getWidth(), d.getHeight());
	}

	public boolean intersects(PAN_Rectangle r) {
		return r.intersectsLine(p1.x, p1.y, p2.x, p2.y);
	}

	public void translate(double dx, double dy) {
		p1.translate(dx, dy);
		p2.translate(dx, dy);
	}

	public void translate(PAN_CtlPoint p) {
		// Only x and y of p are used; z is ignored.
		translate(p.x, p.y);
	}

	public String toString() {
		return "PAN_Line[p1=" + p1 + ",p2=" + p2 + "]";
	}
}
