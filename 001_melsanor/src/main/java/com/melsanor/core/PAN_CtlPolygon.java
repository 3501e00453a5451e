package com.melsanor.core;

import java.awt.Polygon;
import java.io.Serializable;

/**
 * A polygon (or polyline) of pan points. The first npoints entries of points are used; added
 * points are copied. bounds caches getBounds and is dropped (set to null) when points change.
 */
public class PAN_CtlPolygon implements PAN_Shape {
	static final long serialVersionUID = 7434619226361802154L;

	public int npoints;
	public PAN_CtlPoint[] points;
	public PAN_Rectangle bounds;

	private int windingRule;

	public PAN_CtlPolygon() {
		this(4);
	}

	public PAN_CtlPolygon(int capacity) {
		// A negative capacity gives an empty array rather than an exception.
		points = new PAN_CtlPoint[Math.max(capacity, 0)];
	}

	public PAN_CtlPolygon(PAN_CtlPolygon p) {
		this(p.npoints);
		addPolygon(p);
	}

	/**
	 * Copies the first n points.
	 */
	public PAN_CtlPolygon(PAN_CtlPoint[] pts, int n) {
		this(n);
		for (int i = 0; i < n; i++)
			addPoint(pts[i]);
	}

	public PAN_CtlPolygon(double[] xs, double[] ys, int n) {
		this(n);
		for (int i = 0; i < n; i++)
			addPoint(xs[i], ys[i]);
	}

	public PAN_CtlPolygon(Polygon p) {
		this(p.npoints);
		setPolygon(p);
	}

	public int getType() {
		return TYPE_POLYGON;
	}

	public int getNumPoints() {
		return npoints;
	}

	/**
	 * The stored point itself, not a copy.
	 */
	public PAN_CtlPoint getPoint(int i) {
		// Changing the returned point in place leaves the cached bounds as they were.
		return points[i];
	}

	public boolean isValid() {
		return points != null && npoints > 0 && npoints <= points.length;
	}

	public void setWindingRule(int rule) {
		windingRule = rule;
	}

	/**
	 * Makes room for at least capacity points, keeping the current ones.
	 */
	public void ensureCapacity(int capacity) {
		if (points == null)
			points = new PAN_CtlPoint[capacity];
		else if (points.length < capacity) {
			// Growing to at least double keeps repeated addPoint calls cheap: 4 slots become 8,
			// then 16. Only the used slots are copied.
			PAN_CtlPoint[] p = new PAN_CtlPoint[Math.max(capacity, 2 * points.length)];
			System.arraycopy(points, 0, p, 0, npoints);
			points = p;
		}
	}

	/**
	 * Drops all points.
	 */
	public void reset() {
		reset(0);
	}

	/**
	 * Drops all points and makes room for capacity new ones.
	 */
	public void reset(int capacity) {
		npoints = 0;
		bounds = null;
		ensureCapacity(capacity);
	}

	public void addPoint(PAN_CtlPoint p) {
		addPoint(p.x, p.y, p.z);
	}

	public void addPoint(double x, double y) {
		addPoint(x, y, 0d);
	}

	public void addPoint(double x, double y, double z) {
		ensureCapacity(npoints + 1);
		// A new point is made each time, so later changes to the caller's point do not reach the
		// polygon.
		points[npoints++] = new PAN_CtlPoint(x, y, z);
		bounds = null;
	}

	/**
	 * Appends copies of the other polygon's points.
	 */
	public void addPolygon(PAN_CtlPolygon p) {
		// n is read before appending, so adding a polygon to itself doubles its points once
		// instead of looping.
		int n = p.npoints;
		ensureCapacity(npoints + n);
		for (int i = 0; i < n; i++)
			addPoint(p.points[i]);
	}

	/**
	 * Replaces the points by copies of p's.
	 */
	public void setPolygon(PAN_CtlPolygon p) {
		// Without this check, reset would empty this polygon before its points were copied,
		// leaving it empty.
		if (p == this)
			return;
		reset(p.npoints);
		addPolygon(p);
		windingRule = p.windingRule;
	}

	public void setPolygon(Polygon p) {
		// The winding rule is left as it was.
		reset(p.npoints);
		for (int i = 0; i < p.npoints; i++)
			addPoint(p.xpoints[i], p.ypoints[i]);
	}

	public void translate(double dx, double dy) {
		for (int i = 0; i < npoints; i++)
			points[i].translate(dx, dy);
		bounds = null;
	}

	public void translate(PAN_CtlPoint p) {
		translate(p.x, p.y);
	}

	/**
	 * The xy bounds of the points (a copy of the cached bounds).
	 */
	public PAN_Rectangle getBounds() {
		return getBounds(null);
	}

	/**
	 * Stores the xy bounds in r (a new rectangle when null) and returns it; an empty polygon gives
	 * a zero rectangle.
	 */
	public PAN_Rectangle getBounds(PAN_Rectangle r) {
		if (bounds == null) {
			bounds = new PAN_Rectangle();
			if (npoints > 0) {
				double x1 = points[0].x, y1 = points[0].y, x2 = x1, y2 = y1;
				for (int i = 1; i < npoints; i++) {
					x1 = Math.min(x1, points[i].x);
					y1 = Math.min(y1, points[i].y);
					x2 = Math.max(x2, points[i].x);
					y2 = Math.max(y2, points[i].y);
				}
				bounds.setRectangle(x1, y1, x2 - x1, y2 - y1);
			}
		}
		if (r == null)
			r = new PAN_Rectangle();
		// The caller gets a copy, so changing it does not alter the cache.
		r.setRectangle(bounds);
		return r;
	}

	/**
	 * Even-odd test of the closed outline in the xy plane.
	 */
	public boolean contains(double x, double y) {
		boolean inside = false;
		// j trails i, so the first edge runs from the last point to the first. The strict > counts
		// a vertex on the ray once and keeps b.y - a.y nonzero in the division. An empty polygon
		// contains nothing.
		for (int i = 0, j = npoints - 1; i < npoints; j = i++) {
			PAN_CtlPoint a = points[i], b = points[j];
			if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x)
				inside = !inside;
		}
		return inside;
	}

	public boolean contains(PAN_CtlPoint p) {
		return contains(p.x, p.y);
	}

	/**
	 * True when the rectangle lies inside: its corners are inside and no edge crosses it.
	 */
	public boolean contains(double x, double y, double w, double h) {
		if (!contains(x, y) || !contains(x + w, y) || !contains(x + w, y + h) || !contains(x, y + h))
			return false;
		// For a concave polygon, all four corners can be inside while an edge still cuts through
		// the rectangle.
		return !intersectsBorder(new PAN_Rectangle(x, y, w, h), true);
	}

	public boolean contains(PAN_CtlPoint p, PAN_CtlDimensions d) {
		return contains(p.x, p.y, d.getWidth(), d.getHeight());
	}

	public boolean contains(PAN_Rectangle r) {
		return contains(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	/**
	 * True when the filled polygon and the rectangle overlap.
	 */
	public boolean intersects(double x, double y, double w, double h) {
		PAN_Rectangle r = new PAN_Rectangle(x, y, w, h);
		if (intersectsBorder(r, true))
			return true;
		// No edge reaches the rectangle: one lies wholly inside the other or they are apart.
		return contains(x + w / 2, y + h / 2);
	}

	public boolean intersects(PAN_CtlPoint p, PAN_CtlDimensions d) {
		return intersects(p.x, p.y, d.getWidth(), d.getHeight());
	}

	public boolean intersects(PAN_Rectangle r) {
		return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	/**
	 * True when an edge of the outline meets the rectangle; closed adds the edge from the last
	 * point back to the first. A single point counts when it lies in the rectangle.
	 */
	public boolean intersectsBorder(PAN_Rectangle r, boolean closed) {
		if (npoints == 1)
			return r.contains(points[0]);
		for (int i = 1; i < npoints; i++) {
			if (r.intersectsLine(points[i - 1].x, points[i - 1].y, points[i].x, points[i].y))
				return true;
		}
		// Two points need no closing edge, since it would repeat the one edge. No points give
		// false.
		return closed && npoints > 2
				&& r.intersectsLine(points[npoints - 1].x, points[npoints - 1].y, points[0].x, points[0].y);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("PAN_CtlPolygon[npoints=" + npoints);
		for (int i = 0; i < npoints; i++)
			sb.append(", ").append(points[i]);
		return sb.append("]").toString();
	}
}
