package com.melsanor.core;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Enumeration;

/**
 * An axis aligned range (box) given by two corner points. The corners are kept as set, so a
 * range may be inverted on an axis (min above max), as views with a flipped y axis use;
 * sortpoints puts min below max again. A new range is the zero range at the origin.
 */
public class PAN_CtlRange implements Serializable {
	/**
	 * Fixed so that ranges serialized earlier still read back; change it only together with the
	 * serialized fields.
	 */
	static final long serialVersionUID = -3400364916312735873L;

	/**
	 * Default extents, 0 to 100 on each axis, for models that have no box of their own.
	 */
	public static final PAN_CtlRange HUNDRED = new PAN_CtlRange(0d, 0d, 0d, 100d, 100d, 100d);

	/**
	 * Public and written directly by callers, so min may lie above max on any axis; use the getMin
	 * and getMax methods when the order matters.
	 */
	public PAN_CtlPoint min;
	public PAN_CtlPoint max;

	public PAN_CtlRange() {
		min = new PAN_CtlPoint();
		max = new PAN_CtlPoint();
	}

	/**
	 * The corners are copied.
	 */
	public PAN_CtlRange(PAN_CtlPoint p1, PAN_CtlPoint p2) {
		// Copied, so later changes to p1 or p2 do not move this range.
		min = new PAN_CtlPoint(p1);
		max = new PAN_CtlPoint(p2);
	}

	public PAN_CtlRange(PAN_CtlRange r) {
		this(r.min, r.max);
	}

	public PAN_CtlRange(double x1, double y1, double x2, double y2) {
		this(new PAN_CtlPoint(x1, y1), new PAN_CtlPoint(x2, y2));
	}

	public PAN_CtlRange(double x1, double y1, double z1, double x2, double y2, double z2) {
		this(new PAN_CtlPoint(x1, y1, z1), new PAN_CtlPoint(x2, y2, z2));
	}

	public PAN_CtlRange(PAN_Rectangle r) {
		this(r.getX(), r.getY(), r.getX() + r.getWidth(), r.getY() + r.getHeight());
	}

	public PAN_CtlRange(Rectangle r) {
		this(r.x, r.y, r.x + r.width, r.y + r.height);
	}

	/**
	 * From the origin to (width, height).
	 */
	public PAN_CtlRange(Dimension d) {
		this(0d, 0d, d.width, d.height);
	}

	public PAN_CtlRange(Point p1, Point p2) {
		this(new PAN_CtlPoint(p1), new PAN_CtlPoint(p2));
	}

	/**
	 * An empty range for accumulating: min at Double.MAX_VALUE and max at -Double.MAX_VALUE on x
	 * and y (z is 0).
	 */
	public static PAN_CtlRange createEmptyRange() {
		// Width and height start negative, so isEmpty() is true until a point is added; the first
		// add(x, y) then sets both corners to it, e.g. add(2, 5) gives min (2, 5) and max (2, 5).
		return new PAN_CtlRange(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
	}

	public void setRange(PAN_CtlPoint p1, PAN_CtlPoint p2) {
		min.setPoint(p1);
		max.setPoint(p2);
	}

	public void setRange(PAN_CtlRange r) {
		setRange(r.min, r.max);
	}

	public void setRange(PAN_Rectangle r) {
		setRange(r.getX(), r.getY(), r.getX() + r.getWidth(), r.getY() + r.getHeight());
	}

	public void setRange(double x1, double y1, double x2, double y2) {
		min.setPoint(x1, y1);
		max.setPoint(x2, y2);
	}

	public void copyFrom(PAN_CtlRange r) {
		setRange(r);
	}

	// Signed sizes: negative on an inverted axis.

	public double width() {
		return max.x - min.x;
	}

	public double height() {
		return max.y - min.y;
	}

	public double depth() {
		return max.z - min.z;
	}

	// Sizes and bounds whatever the corner order.

	public double getWidth() {
		return Math.abs(width());
	}

	public double getHeight() {
		return Math.abs(height());
	}

	public double getDepth() {
		return Math.abs(depth());
	}

	public double getMinX() {
		return Math.min(min.x, max.x);
	}

	public double getMinY() {
		return Math.min(min.y, max.y);
	}

	public double getMinZ() {
		return Math.min(min.z, max.z);
	}

	public double getMaxX() {
		return Math.max(min.x, max.x);
	}

	public double getMaxY() {
		return Math.max(min.y, max.y);
	}

	public double getMaxZ() {
		return Math.max(min.z, max.z);
	}

	public double getCenterX() {
		return (min.x + max.x) / 2d;
	}

	public double getCenterY() {
		return (min.y + max.y) / 2d;
	}

	public double getCenterZ() {
		return (min.z + max.z) / 2d;
	}

	public PAN_CtlPoint center() {
		return center(null);
	}

	/**
	 * Stores the center in result (a new point when null) and returns it.
	 */
	public PAN_CtlPoint center(PAN_CtlPoint result) {
		if (result == null)
			result = new PAN_CtlPoint();
		// setPoint returns the point it filled, which becomes the result.
		return result.setPoint(getCenterX(), getCenterY(), getCenterZ());
	}

	/**
	 * Half the length of the diagonal: the radius of the sphere through the corners.
	 */
	public double getRadius() {
		// Example: x 0 to 6, y 0 to 8, z 0 gives a diagonal of 10 and a radius of 5.
		return min.distanceFrom(max) / 2d;
	}

	public double getVolume() {
		return getWidth() * getHeight() * getDepth();
	}

	public PAN_CtlRange getMaxExtents() {
		return getMaxExtents(null);
	}

	/**
	 * The cube around the center whose half side is getRadius, so it holds this range in any
	 * rotation; stored in result (a new range when null, result may be this).
	 */
	public PAN_CtlRange getMaxExtents(PAN_CtlRange result) {
		// Radius and center are read before result is written, because result may be this range.
		// Example: x 0 to 6 and y 0 to 8 give center (3, 4, 0) and r 5, so the cube runs from (-2,
		// -1, -5) to (8, 9, 5).
		double r = getRadius();
		double cx = getCenterX(), cy = getCenterY(), cz = getCenterZ();
		if (result == null)
			result = new PAN_CtlRange();
		result.min.setPoint(cx - r, cy - r, cz - r);
		result.max.setPoint(cx + r, cy + r, cz + r);
		return result;
	}

	/**
	 * True when the range covers no area: its width or height is not above 0. With absolute the
	 * sizes are taken whatever the corner order, so an inverted range is not empty.
	 */
	public boolean isEmpty(boolean absolute) {
		double w = absolute ? getWidth() : width();
		double h = absolute ? getHeight() : height();
		// A zero size counts as empty, so a range shaped like a line or a point is empty.
		return w <= 0d || h <= 0d;
	}

	public boolean isEmpty() {
		return isEmpty(false);
	}

	/**
	 * Both corners are present and no coordinate is NaN.
	 */
	public boolean isValidRange() {
		if (min == null || max == null)
			return false;
		for (int i = 0; i < 3; i++) {
			// Only NaN is rejected; infinite coordinates pass.
			if (Double.isNaN(min.coord(i)) || Double.isNaN(max.coord(i)))
				return false;
		}
		return true;
	}

	/**
	 * True once extents have been given: the range is valid, ordered on each axis and not the
	 * zero range at the origin that a new range holds.
	 */
	public boolean isInited() {
		// An inverted range counts as not inited, as does a range that is invalid.
		if (!isValidRange() || min.x > max.x || min.y > max.y || min.z > max.z)
			return false;
		// A single point away from the origin still counts as inited.
		return !(min.equals(max) && min.equals(new PAN_CtlPoint()));
	}

	/**
	 * Orders the corners on each axis so that min is below max.
	 */
	public void sortpoints() {
		for (int i = 0; i < 3; i++) {
			double a = min.coord(i), b = max.coord(i);
			if (a > b) {
				min.set(i, b);
				max.set(i, a);
			}
		}
	}

	/**
	 * Orders the corners like sortpoints and tells whether the range is valid.
	 */
	public boolean normalize() {
		if (!isValidRange())
			return false;
		sortpoints();
		return true;
	}

	public void swapX() {
		double t = min.x;
		min.x = max.x;
		max.x = t;
	}

	public void swapY() {
		double t = min.y;
		min.y = max.y;
		max.y = t;
	}

	/**
	 * Grows the range to hold the point; min and max are compared per axis.
	 */
	public PAN_CtlRange add(double x, double y, double z) {
		min.setPoint(Math.min(min.x, x), Math.min(min.y, y), Math.min(min.z, z));
		max.setPoint(Math.max(max.x, x), Math.max(max.y, y), Math.max(max.z, z));
		return this;
	}

	/**
	 * Grows the range in x and y only.
	 */
	public PAN_CtlRange add(double x, double y) {
		// z is left as it is.
		min.x = Math.min(min.x, x);
		min.y = Math.min(min.y, y);
		max.x = Math.max(max.x, x);
		max.y = Math.max(max.y, y);
		return this;
	}

	public PAN_CtlRange add(PAN_CtlPoint p) {
		return add(p.x, p.y, p.z);
	}

	public PAN_CtlRange add(PAN_CtlRange r) {
		// Adding both corners covers an inverted r as well.
		add(r.min);
		return add(r.max);
	}

	/**
	 * A new range holding both ranges.
	 */
	public PAN_CtlRange union(PAN_CtlRange r) {
		return union(r, null);
	}

	/**
	 * Stores the union of both ranges in result (a new range when null, result may be this or r)
	 * and returns it.
	 */
	public PAN_CtlRange union(PAN_CtlRange r, PAN_CtlRange result) {
		// All six bounds are read before result is written, because result may be this range or r.
		double x1 = Math.min(getMinX(), r.getMinX()), y1 = Math.min(getMinY(), r.getMinY());
		double z1 = Math.min(getMinZ(), r.getMinZ());
		double x2 = Math.max(getMaxX(), r.getMaxX()), y2 = Math.max(getMaxY(), r.getMaxY());
		double z2 = Math.max(getMaxZ(), r.getMaxZ());
		if (result == null)
			result = new PAN_CtlRange();
		result.min.setPoint(x1, y1, z1);
		result.max.setPoint(x2, y2, z2);
		return result;
	}

	/**
	 * A new range holding the common part; when the ranges do not overlap its min lies above its
	 * max on the separating axis, so it is empty.
	 */
	public PAN_CtlRange intersection(PAN_CtlRange r) {
		// Example: x 0 to 10 and x 20 to 30 give min x 20 and max x 10.
		return new PAN_CtlRange(Math.max(getMinX(), r.getMinX()), Math.max(getMinY(), r.getMinY()),
				Math.max(getMinZ(), r.getMinZ()), Math.min(getMaxX(), r.getMaxX()),
				Math.min(getMaxY(), r.getMaxY()), Math.min(getMaxZ(), r.getMaxZ()));
	}

	/**
	 * True when the ranges overlap or touch.
	 */
	public boolean intersects(PAN_CtlRange r) {
		// Uses the sorted bounds, so inverted ranges compare correctly; shared edges count as
		// overlap.
		return getMinX() <= r.getMaxX() && r.getMinX() <= getMaxX() && getMinY() <= r.getMaxY()
				&& r.getMinY() <= getMaxY() && getMinZ() <= r.getMaxZ() && r.getMinZ() <= getMaxZ();
	}

	/**
	 * True when the point lies inside or on the border.
	 */
	public boolean contains(PAN_CtlPoint p) {
		return p.x >= getMinX() && p.x <= getMaxX() && p.y >= getMinY() && p.y <= getMaxY()
				&& p.z >= getMinZ() && p.z <= getMaxZ();
	}

	/**
	 * Grows the range by d on every side of every axis.
	 */
	public void expandAdd(double d) {
		min.translate(-d, -d, -d);
		max.translate(d, d, d);
	}

	/**
	 * Moves the range so that its center is the point; returns this range.
	 */
	public PAN_CtlRange moveTo(PAN_CtlPoint c) {
		double dx = c.x - getCenterX(), dy = c.y - getCenterY(), dz = c.z - getCenterZ();
		min.translate(dx, dy, dz);
		max.translate(dx, dy, dz);
		return this;
	}

	public PAN_CtlRange translate(PAN_CtlPoint p) {
		min.translate(p);
		max.translate(p);
		return this;
	}

	public PAN_CtlRange translate(double dx, double dy) {
		min.translate(dx, dy);
		max.translate(dx, dy);
		return this;
	}

	/**
	 * Moves the range by minus p, as PAN_CtlPoint.offset does.
	 */
	public PAN_CtlRange offset(PAN_CtlPoint p) {
		min.offset(p);
		max.offset(p);
		return this;
	}

	/**
	 * Moves the range by d along x.
	 */
	public void offsetX(double d) {
		min.x += d;
		max.x += d;
	}

	/**
	 * Moves the range by d along y.
	 */
	public void offsetY(double d) {
		min.y += d;
		max.y += d;
	}

	/**
	 * Scales the range about its center, as the zoom and magnifier callers expect.
	 */
	public PAN_CtlRange scale(double s) {
		PAN_CtlPoint c = center();
		// The center is taken before the corners move. Example: 0 to 10 scaled by 2 gives -5 to
		// 15.
		min.offset(c).scale(s).translate(c);
		max.offset(c).scale(s).translate(c);
		return this;
	}

	public PAN_CtlRange scale(PAN_CtlPoint s) {
		min.scale(s);
		max.scale(s);
		return this;
	}

	/**
	 * Each corner becomes corner * scale + offset, per axis.
	 */
	public void scaleAndTranslate(PAN_CtlPoint scale, PAN_CtlPoint offset) {
		min.scale(scale).translate(offset);
		max.scale(scale).translate(offset);
	}

	/**
	 * Rotates both corners in the xy plane about center by angle degrees, counterclockwise, then
	 * sorts them (min holds the smaller value on each axis), as the callers order the result
	 * themselves (the printed extents of a rotated page, the bill of material's extents).
	 */
	public void rotate(PAN_CtlPoint center, int angle) {
		double a = Math.toRadians(angle);
		double c = Math.cos(a), s = Math.sin(a);
		// Exact values for the quarter turns used by page rotation.
		if (angle % 90 == 0) {
			// For example, cos of 90 degrees comes out near 6e-17 instead of 0; rounding makes
			// quarter turns exact. Negative multiples of 90 also pass the test.
			c = Math.rint(c);
			s = Math.rint(s);
		}
		rotatePoint(min, center, c, s);
		rotatePoint(max, center, c, s);
		// After a quarter turn the smaller value may sit in max, so the corners are reordered.
		sortpoints();
	}

	private static void rotatePoint(PAN_CtlPoint p, PAN_CtlPoint center, double c, double s) {
		double dx = p.x - center.x, dy = p.y - center.y;
		// Example: (1, 0) about the origin with c 0 and s 1 becomes (0, 1).
		p.x = center.x + dx * c - dy * s;
		p.y = center.y + dx * s + dy * c;
	}

	/**
	 * Widens or heightens the range about its center so that width / height equals ratio; the
	 * range only grows, and the corner order is kept.
	 */
	public void setRatio(double ratio) {
		double w = getWidth(), h = getHeight();
		// A zero size range or a ratio that is not positive leaves the range unchanged.
		if (ratio <= 0d || w == 0d && h == 0d)
			return;
		if (w < h * ratio) {
			// The sign keeps an inverted axis inverted. Example: width 4, height 4, ratio 2 gives
			// a grow of 2, so the width becomes 8.
			double grow = (h * ratio - w) / 2d * ((width() < 0d) ? -1d : 1d);
			min.x -= grow;
			max.x += grow;
		} else {
			double grow = (w / ratio - h) / 2d * ((height() < 0d) ? -1d : 1d);
			min.y -= grow;
			max.y += grow;
		}
	}

	/**
	 * Enumerates the corners: 4 (x, y) for dimensions 2, 8 for 3. The same tmp point is filled
	 * and returned each time.
	 */
	public Enumeration enumVertices(int dimensions, PAN_CtlPoint tmp) {
		// Callers must copy a corner they keep, as tmp is overwritten on each call to nextElement.
		return new CornerEnumerator(this, dimensions, (tmp != null) ? tmp : new PAN_CtlPoint());
	}

	/**
	 * The four corners in the xy plane as a polygon, filled into p (a new one when null).
	 */
	public PAN_CtlPolygon to2DPolygon(PAN_CtlPolygon p) {
		if (p == null)
			p = new PAN_CtlPolygon(4);
		else
			p.reset(4);
		p.addPoint(min.x, min.y);
		p.addPoint(max.x, min.y);
		p.addPoint(max.x, max.y);
		p.addPoint(min.x, max.y);
		return p;
	}

	/**
	 * The eight corners as a polygon, in the order of enumVertices, filled into p (a new one when
	 * null).
	 */
	public PAN_CtlPolygon to3DPolygon(PAN_CtlPolygon p) {
		if (p == null)
			p = new PAN_CtlPolygon(8);
		else
			p.reset(8);
		for (Enumeration e = enumVertices(3, null); e.hasMoreElements();)
			p.addPoint((PAN_CtlPoint) e.nextElement());
		return p;
	}

	public Rectangle toRectangle() {
		return toRectangle(null);
	}

	/**
	 * The xy extents rounded to whole pixels, stored in r (a new rectangle when null).
	 */
	public Rectangle toRectangle(Rectangle r) {
		if (r == null)
			r = new Rectangle();
		// The edges are rounded, not the size. Example: x 0.4 to 2.6 gives x 0 and width 3.
		int x1 = (int) Math.rint(getMinX()), y1 = (int) Math.rint(getMinY());
		r.setBounds(x1, y1, (int) Math.rint(getMaxX()) - x1, (int) Math.rint(getMaxY()) - y1);
		return r;
	}

	/**
	 * True when both corners match r's within tolerance on every axis.
	 */
	public boolean equals(PAN_CtlRange r, double tolerance) {
		return r != null && min.equals(r.min, tolerance) && max.equals(r.max, tolerance);
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof PAN_CtlRange))
			return false;
		PAN_CtlRange r = (PAN_CtlRange) o;
		return min.equals(r.min) && max.equals(r.max);
	}

	public int hashCode() {
		// Matches equals, which compares the corners exactly.
		return min.hashCode() * 31 + max.hashCode();
	}

	public String toString() {
		return "PAN_CtlRange[min=" + min + ",max=" + max + "]";
	}
}
