package com.melsanor.core;

import java.io.Serializable;

/**
 * A point or vector in the pan coordinate system (z is 0 for 2D data).
 * The mutators work in place and return this point so calls can be chained.
 */
public class PAN_CtlPoint implements Serializable, Cloneable {
	static final long serialVersionUID = 2958221340125467790L;

	public double x, y, z;

	public PAN_CtlPoint() {
	}

	public PAN_CtlPoint(double x, double y) {
		this(x, y, 0d);
	}

	public PAN_CtlPoint(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Copies p; a null p gives the origin (Pan2DArc copies the start and end points of closed
	 * arcs, which are null).
	 */
	public PAN_CtlPoint(PAN_CtlPoint p) {
		if (p != null)
			setPoint(p);
	}

	public PAN_CtlPoint(java.awt.Point p) {
		this(p.x, p.y, 0d);
	}

	/**
	 * Takes x, y and, when present, z from the array.
	 */
	public PAN_CtlPoint(double[] c) {
		setPoint(c);
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	/**
	 * Copies the coordinates; p itself is not kept, so later changes to p do not show here.
	 */
	public PAN_CtlPoint setPoint(PAN_CtlPoint p) {
		x = p.x;
		y = p.y;
		z = p.z;
		return this;
	}

	/**
	 * Sets a 2D point: z becomes 0.
	 */
	public PAN_CtlPoint setPoint(double x, double y) {
		return setPoint(x, y, 0d);
	}

	public PAN_CtlPoint setPoint(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public PAN_CtlPoint setPoint(double[] c) {
		// Two entries give z = 0; fewer than two throw ArrayIndexOutOfBoundsException.
		return setPoint(c[0], c[1], (c.length > 2) ? c[2] : 0d);
	}

	public PAN_CtlPoint setPoint(java.awt.Point p) {
		return setPoint(p.x, p.y, 0d);
	}

	/**
	 * Coordinate by index: 0 is x, 1 is y, 2 is z.
	 */
	public double coord(int i) {
		switch (i) {
		case 0:
			return x;
		case 1:
			return y;
		case 2:
			return z;
		default:
			throw new IndexOutOfBoundsException("coordinate " + i);
		}
	}

	/**
	 * A new array {x, y, z}.
	 */
	public double[] coord() {
		return new double[] { x, y, z };
	}

	public void set(int i, double value) {
		switch (i) {
		case 0:
			x = value;
			break;
		case 1:
			y = value;
			break;
		case 2:
			z = value;
			break;
		default:
			throw new IndexOutOfBoundsException("coordinate " + i);
		}
	}

	/**
	 * Adds p scaled by factor: this += factor * p.
	 */
	public PAN_CtlPoint add(PAN_CtlPoint p, double factor) {
		x += factor * p.x;
		y += factor * p.y;
		z += factor * p.z;
		return this;
	}

	/**
	 * Subtracts p: this -= p, so a.offset(b) is the vector from b to a.
	 */
	public PAN_CtlPoint offset(PAN_CtlPoint p) {
		// offset subtracts and translate adds. The two-argument forms of both leave z alone.
		x -= p.x;
		y -= p.y;
		z -= p.z;
		return this;
	}

	public PAN_CtlPoint offset(double dx, double dy) {
		x -= dx;
		y -= dy;
		return this;
	}

	public PAN_CtlPoint offset(double dx, double dy, double dz) {
		x -= dx;
		y -= dy;
		z -= dz;
		return this;
	}

	/**
	 * Adds p: this += p.
	 */
	public PAN_CtlPoint translate(PAN_CtlPoint p) {
		x += p.x;
		y += p.y;
		z += p.z;
		return this;
	}

	public PAN_CtlPoint translate(double dx, double dy) {
		x += dx;
		y += dy;
		return this;
	}

	public PAN_CtlPoint translate(double dx, double dy, double dz) {
		x += dx;
		y += dy;
		z += dz;
		return this;
	}

	public PAN_CtlPoint scale(double s) {
		x *= s;
		y *= s;
		z *= s;
		return this;
	}

	/**
	 * Scales x and y only.
	 */
	public PAN_CtlPoint scale(double sx, double sy) {
		x *= sx;
		y *= sy;
		return this;
	}

	/**
	 * Scales each coordinate by the matching coordinate of s.
	 */
	public PAN_CtlPoint scale(PAN_CtlPoint s) {
		x *= s.x;
		y *= s.y;
		z *= s.z;
		return this;
	}

	public double dot(PAN_CtlPoint p) {
		return x * p.x + y * p.y + z * p.z;
	}

	/**
	 * A new point holding this cross p.
	 */
	public PAN_CtlPoint cross(PAN_CtlPoint p) {
		return cross(p, null);
	}

	/**
	 * Stores this cross p in result (a new point when null) and returns it; result may be this
	 * or p.
	 */
	public PAN_CtlPoint cross(PAN_CtlPoint p, PAN_CtlPoint result) {
		// All three products are computed before result is written, which is what lets result be
		// this or p.
		double cx = y * p.z - z * p.y;
		double cy = z * p.x - x * p.z;
		double cz = x * p.y - y * p.x;
		if (result == null)
			result = new PAN_CtlPoint();
		return result.setPoint(cx, cy, cz);
	}

	/**
	 * Euclidean length.
	 */
	public double norm() {
		return Math.sqrt(x * x + y * y + z * z);
	}

	/**
	 * Scales to unit length; a zero vector is left unchanged.
	 */
	public PAN_CtlPoint normalize() {
		double n = norm();
		if (n != 0d)
			scale(1d / n);
		return this;
	}

	public double distanceSquareFrom(PAN_CtlPoint p) {
		double dx = x - p.x;
		double dy = y - p.y;
		double dz = z - p.z;
		return dx * dx + dy * dy + dz * dz;
	}

	public double distanceFrom(PAN_CtlPoint p) {
		return Math.sqrt(distanceSquareFrom(p));
	}

	/**
	 * A new point a * this + b * p; (1, q, -1) gives this minus q.
	 */
	public PAN_CtlPoint linearCombination(double a, PAN_CtlPoint p, double b) {
		return new PAN_CtlPoint(a * x + b * p.x, a * y + b * p.y, a * z + b * p.z);
	}

	/**
	 * A new unit vector perpendicular to this one: this is crossed with the axis along which it
	 * has its smallest component.
	 */
	public PAN_CtlPoint getOrthogonalDirection() {
		double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
		PAN_CtlPoint axis;
		// Crossing with the axis of the smallest component keeps the product far from zero. For
		// (0,0,5) the x axis is chosen and the result is (0,1,0). A zero vector gives zero.
		if (ax <= ay && ax <= az)
			axis = new PAN_CtlPoint(1d, 0d, 0d);
		else if (ay <= az)
			axis = new PAN_CtlPoint(0d, 1d, 0d);
		else
			axis = new PAN_CtlPoint(0d, 0d, 1d);
		return cross(axis).normalize();
	}

	/**
	 * True when every coordinate differs from p's by at most tolerance.
	 */
	public boolean equals(PAN_CtlPoint p, double tolerance) {
		// This is a per-coordinate box test, not a distance: (1,1,0) and (0,0,0) are equal within
		// 1 although they are 1.41 apart.
		return p != null && Math.abs(x - p.x) <= tolerance && Math.abs(y - p.y) <= tolerance
				&& Math.abs(z - p.z) <= tolerance;
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof PAN_CtlPoint))
			return false;
		PAN_CtlPoint p = (PAN_CtlPoint) o;
		// Exact comparison; equals(p, tolerance) suits computed coordinates.
		return x == p.x && y == p.y && z == p.z;
	}

	public int hashCode() {
		long bits = Double.doubleToLongBits(x);
		bits = bits * 31 + Double.doubleToLongBits(y);
		bits = bits * 31 + Double.doubleToLongBits(z);
		return (int) (bits ^ (bits >>> 32));
	}

	public Object clone() {
		try {
			// A shallow copy is a full copy here, since all fields are doubles. The InternalError
			// cannot be reached because the class is Cloneable.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	public String toString() {
		return "PAN_CtlPoint[x=" + x + ",y=" + y + ",z=" + z + "]";
	}
}
