package com.melsanor.core;

import java.io.Serializable;

/**
 * An oriented box: a center, three unit axes and the half sizes along them. A new or cleared
 * range holds nothing.
 */
public class PAN_CtlOrientedRange implements Serializable {
	static final long serialVersionUID = -5009418723569431176L;

	private final PAN_CtlPoint center = new PAN_CtlPoint();
	private final PAN_CtlPoint[] axes = { new PAN_CtlPoint(1d, 0d, 0d), new PAN_CtlPoint(0d, 1d, 0d),
			new PAN_CtlPoint(0d, 0d, 1d) };
	/** Half sizes along the three axes. */
	private final double[] half = new double[3];
	/**
	 * While cleared, transform and alignWith leave the box untouched. The constructor with data
	 * and setRange(PAN_CtlRange) clear the flag; copying another range takes its flag.
	 */
	private boolean cleared = true;

	public PAN_CtlOrientedRange() {
	}

	public PAN_CtlOrientedRange(PAN_CtlOrientedRange r) {
		setRange(r);
	}

	public PAN_CtlOrientedRange(PAN_CtlRange r) {
		setRange(r);
	}

	/**
	 * Center, the three axes (normalized here; a zero axis stays zero) and the half sizes along
	 * them as x, y and z of halfSizes.
	 */
	public PAN_CtlOrientedRange(PAN_CtlPoint center, PAN_CtlPoint xAxis, PAN_CtlPoint yAxis, PAN_CtlPoint zAxis,
			PAN_CtlPoint halfSizes) {
		this.center.setPoint(center);
		axes[0].setPoint(xAxis).normalize();
		axes[1].setPoint(yAxis).normalize();
		axes[2].setPoint(zAxis).normalize();
		// Absolute values are taken, so a negative size gives the same box.
		half[0] = Math.abs(halfSizes.x);
		half[1] = Math.abs(halfSizes.y);
		half[2] = Math.abs(halfSizes.z);
		cleared = false;
	}

	public void clear() {
		center.setPoint(0d, 0d, 0d);
		axes[0].setPoint(1d, 0d, 0d);
		axes[1].setPoint(0d, 1d, 0d);
		axes[2].setPoint(0d, 0d, 1d);
		half[0] = half[1] = half[2] = 0d;
		cleared = true;
	}

	public boolean isCleared() {
		return cleared;
	}

	public void setRange(PAN_CtlOrientedRange r) {
		if (r == this)
			return;
		center.setPoint(r.center);
		for (int i = 0; i < 3; i++) {
			axes[i].setPoint(r.axes[i]);
			half[i] = r.half[i];
		}
		cleared = r.cleared;
	}

	/**
	 * The axis aligned box of the range.
	 */
	public void setRange(PAN_CtlRange r) {
		r.center(center);
		axes[0].setPoint(1d, 0d, 0d);
		axes[1].setPoint(0d, 1d, 0d);
		axes[2].setPoint(0d, 0d, 1d);
		half[0] = r.getWidth() / 2;
		half[1] = r.getHeight() / 2;
		half[2] = r.getDepth() / 2;
		cleared = false;
	}

	public PAN_CtlPoint getCenter(PAN_CtlPoint result) {
		if (result == null)
			result = new PAN_CtlPoint();
		return result.setPoint(center);
	}

	/**
	 * Unit axis i (0, 1 or 2), stored in result (a new point when null).
	 */
	public PAN_CtlPoint getAxis(int i, PAN_CtlPoint result) {
		if (result == null)
			result = new PAN_CtlPoint();
		return result.setPoint(axes[i]);
	}

	/**
	 * Full size along axis i.
	 */
	public double getExtent(int i) {
		return 2 * half[i];
	}

	public double getVolume() {
		// Full sizes are twice the halves: halves of 1, 2 and 3 give 2 x 4 x 6 = 48.
		return 8 * half[0] * half[1] * half[2];
	}

	/**
	 * Corner i (0 to 7): bit 0 set takes the far side along axis 0, bit 1 along axis 1 and bit 2
	 * along axis 2. Stored in result (a new point when null; it may be an axis point taken
	 * earlier).
	 */
	public PAN_CtlPoint getCorner(int i, PAN_CtlPoint result) {
		double x = center.x, y = center.y, z = center.z;
		for (int a = 0; a < 3; a++) {
			// For example, i = 5 (binary 101) takes the far side along axes 0 and 2 and the near
			// side along axis 1.
			double s = ((i & (1 << a)) != 0) ? half[a] : -half[a];
			x += s * axes[a].x;
			y += s * axes[a].y;
			z += s * axes[a].z;
		}
		if (result == null)
			result = new PAN_CtlPoint();
		return result.setPoint(x, y, z);
	}

	/**
	 * Moves the box by the matrix; scaling changes the half sizes and the axes stay unit length.
	 */
	public void transform(HMatrix m) {
		if (cleared)
			return;
		m.transform(center, center);
		for (int a = 0; a < 3; a++) {
			m.transformRelative(axes[a], axes[a]);
			double n = axes[a].norm();
			// The length of the mapped unit axis is the scale along it, so a uniform scale by 2
			// doubles each half size. A zero length leaves that axis zero and its half size
			// unchanged.
			if (n != 0d) {
				half[a] *= n;
				axes[a].scale(1d / n);
			}
		}
	}

	/**
	 * Replaces the box by the smallest box with the axes of the coordinate system that holds it.
	 */
	public void alignWith(CoordinateSystem system) {
		if (cleared)
			return;
		PAN_CtlPoint[] sysAxes = new PAN_CtlPoint[3];
		for (int a = 0; a < 3; a++)
			sysAxes[a] = system.getAxis(a, null).normalize();
		double[] lo = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
		double[] hi = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		PAN_CtlPoint corner = new PAN_CtlPoint();
		for (int i = 0; i < 8; i++) {
			getCorner(i, corner);
			for (int a = 0; a < 3; a++) {
				// Projecting the eight corners is enough because the box is convex. lo and hi are
				// then coordinates along the unit system axes, measured from the world origin.
				double d = corner.dot(sysAxes[a]);
				lo[a] = Math.min(lo[a], d);
				hi[a] = Math.max(hi[a], d);
			}
		}
		center.setPoint(0d, 0d, 0d);
		for (int a = 0; a < 3; a++) {
			axes[a].setPoint(sysAxes[a]);
			half[a] = (hi[a] - lo[a]) / 2;
			center.add(sysAxes[a], (hi[a] + lo[a]) / 2);
		}
	}

	public String toString() {
		return "PAN_CtlOrientedRange[center=" + center + ",axes=" + axes[0] + "," + axes[1] + "," + axes[2]
				+ ",half=" + half[0] + "," + half[1] + "," + half[2] + (cleared ? ",cleared" : "") + "]";
	}
}
