package com.melsanor.core;

import java.io.Serializable;

/**
 * A 4x4 homogeneous transformation matrix. Points are column vectors: transform computes
 * M * p, the translation sits in column 3 and a.mult(b) is a * b, so b is applied first.
 * Elements are addressed as (row, column).
 */
public class HMatrix implements Transform, Serializable {
	static final long serialVersionUID = -1630826232493287466L;

	/**
	 * Used directly as a tolerance; invert tests pivots against its square, 1e-24.
	 */
	private static final double EPSILON = 1e-12;

	/** Row-major elements: m[4 * row + column]. */
	private final double[] m = new double[16];

	public HMatrix() {
		loadIdentity();
	}

	public HMatrix(HMatrix other) {
		setMatrix(other);
	}

	/**
	 * Sixteen values in row-major order.
	 */
	public HMatrix(double[] values) {
		setMatrix(values, true);
	}

	/**
	 * Values indexed [row][column].
	 */
	public HMatrix(double[][] values) {
		// values must be at least 4 by 4; only the first four rows and columns are read.
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				m[4 * r + c] = values[r][c];
	}

	/**
	 * The matrix whose first three columns are the given axes: it maps local coordinates to the
	 * frame the axes are given in.
	 */
	public HMatrix(PAN_CtlPoint xAxis, PAN_CtlPoint yAxis, PAN_CtlPoint zAxis) {
		setMatrix(xAxis, yAxis, zAxis);
	}

	/**
	 * Rotation by angle radians about the axis through the origin.
	 */
	public HMatrix(PAN_CtlPoint axis, double angle) {
		setMatrix(axis, angle);
	}

	/**
	 * Viewport mapping for port = {x, y, width, height}: normalized x and y in -1..1 go to the
	 * port, with y turned downwards (normalized +1 is the top row y); z is kept. With reverse
	 * the matrix maps back from the port to normalized coordinates.
	 */
	public HMatrix(double[] port, boolean reverse) {
		loadIdentity();
		// For port {0, 0, 800, 600}: hw 400, hh 300, so x -1..1 goes to 0..800, y +1 to row 0 and
		// y -1 to row 600.
		double hw = port[2] / 2, hh = port[3] / 2;
		setElement(0, 0, hw);
		setElement(0, 3, port[0] + hw);
		setElement(1, 1, -hh);
		setElement(1, 3, port[1] + hh);
		if (reverse)
			invert();
	}

	/**
	 * Projection for the clip volume: x and y from min to max at the near plane, z from min.z
	 * (near) to max.z (far) in front of a camera looking down -z, mapped into -1..1 like
	 * glFrustum (perspective) or glOrtho. With inverse the matrix maps back.
	 */
	public HMatrix(PAN_CtlRange volume, boolean perspective, boolean inverse) {
		double l = volume.min.x, r = volume.max.x, b = volume.min.y, t = volume.max.y;
		double n = volume.min.z, f = volume.max.z;
		// This constructor does not load the identity, so every element not set below stays 0; the
		// perspective (3, 3) must stay 0 for the divide by w.
		if (perspective) {
			// As in glFrustum, n and f are distances in front of the camera.
			setElement(0, 0, 2 * n / (r - l));
			setElement(0, 2, (r + l) / (r - l));
			setElement(1, 1, 2 * n / (t - b));
			setElement(1, 2, (t + b) / (t - b));
			setElement(2, 2, -(f + n) / (f - n));
			setElement(2, 3, -2 * f * n / (f - n));
			setElement(3, 2, -1d);
		} else {
			setElement(0, 0, 2 / (r - l));
			setElement(0, 3, -(r + l) / (r - l));
			setElement(1, 1, 2 / (t - b));
			setElement(1, 3, -(t + b) / (t - b));
			setElement(2, 2, -2 / (f - n));
			setElement(2, 3, -(f + n) / (f - n));
			// Orthographic keeps w at 1, so no divide happens.
			setElement(3, 3, 1d);
		}
		if (inverse)
			invert();
	}

	/**
	 * A new identity matrix.
	 */
	public static HMatrix IDENTITY() {
		return new HMatrix();
	}

	public void loadIdentity() {
		for (int i = 0; i < 16; i++)
			m[i] = (i % 5 == 0) ? 1d : 0d;
	}

	public double getElement(int row, int column) {
		return m[4 * row + column];
	}

	public void setElement(int row, int column, double value) {
		m[4 * row + column] = value;
	}

	public void setMatrix(HMatrix other) {
		System.arraycopy(other.m, 0, m, 0, 16);
	}

	public void setMatrix(double[] values) {
		setMatrix(values, true);
	}

	/**
	 * Sixteen values, row-major or (as OpenGL keeps them) column-major.
	 */
	public void setMatrix(double[] values, boolean rowMajor) {
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				m[4 * r + c] = rowMajor ? values[4 * r + c] : values[4 * c + r];
	}

	/**
	 * Axes as the first three columns, no translation.
	 */
	public void setMatrix(PAN_CtlPoint xAxis, PAN_CtlPoint yAxis, PAN_CtlPoint zAxis) {
		loadIdentity();
		PAN_CtlPoint[] axes = { xAxis, yAxis, zAxis };
		for (int c = 0; c < 3; c++) {
			setElement(0, c, axes[c].x);
			setElement(1, c, axes[c].y);
			setElement(2, c, axes[c].z);
		}
	}

	/**
	 * Rotation by angle radians about the axis through the origin, counterclockwise when looking
	 * down the axis towards the origin.
	 */
	public void setMatrix(PAN_CtlPoint axis, double angle) {
		loadIdentity();
		PAN_CtlPoint u = new PAN_CtlPoint(axis).normalize();
		double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
		double x = u.x, y = u.y, z = u.z;
		setElement(0, 0, t * x * x + c);
		setElement(0, 1, t * x * y - s * z);
		setElement(0, 2, t * x * z + s * y);
		setElement(1, 0, t * x * y + s * z);
		setElement(1, 1, t * y * y + c);
		setElement(1, 2, t * y * z - s * x);
		setElement(2, 0, t * x * z - s * y);
		setElement(2, 1, t * y * z + s * x);
		setElement(2, 2, t * z * z + c);
	}

	/**
	 * The sixteen values in buffer (a new array when null), row-major or column-major as OpenGL
	 * expects.
	 */
	public double[] getMatrix(double[] buffer, boolean rowMajor) {
		if (buffer == null)
			buffer = new double[16];
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				buffer[rowMajor ? 4 * r + c : 4 * c + r] = m[4 * r + c];
		return buffer;
	}

	/**
	 * A new matrix this * other.
	 */
	public HMatrix mult(HMatrix other) {
		// A new matrix on each call; pass a result to reuse one.
		return mult(other, null);
	}

	/**
	 * Stores this * other in result (a new matrix when null; it may be this or other) and returns
	 * it.
	 */
	public HMatrix mult(HMatrix other, HMatrix result) {
		// The product goes to a temporary first, so result may be this or other without changing
		// an input mid-sum.
		double[] p = new double[16];
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++) {
				double sum = 0d;
				for (int k = 0; k < 4; k++)
					sum += m[4 * r + k] * other.m[4 * k + c];
				p[4 * r + c] = sum;
			}
		if (result == null)
			result = new HMatrix();
		System.arraycopy(p, 0, result.m, 0, 16);
		return result;
	}

	/**
	 * Inverts this matrix in place and returns it; a singular matrix is left unchanged.
	 */
	public HMatrix invert() {
		return invert(this);
	}

	/**
	 * Stores the inverse in result (a new matrix when null, or this) and returns it. A singular
	 * matrix has no inverse: result then gets a copy of this matrix.
	 */
	public HMatrix invert(HMatrix result) {
		double[] a = new double[16];
		double[] inv = new double[16];
		System.arraycopy(m, 0, a, 0, 16);
		for (int i = 0; i < 16; i++)
			inv[i] = (i % 5 == 0) ? 1d : 0d;
		boolean singular = false;
		// Gauss-Jordan elimination with partial pivoting.
		for (int col = 0; col < 4 && !singular; col++) {
			int pivot = col;
			// Choosing the largest pivot in the column keeps rounding error small.
			for (int r = col + 1; r < 4; r++)
				if (Math.abs(a[4 * r + col]) > Math.abs(a[4 * pivot + col]))
					pivot = r;
			if (Math.abs(a[4 * pivot + col]) < EPSILON * EPSILON) {
				singular = true;
				break;
			}
			// The same row swap in inv keeps inv equal to the row operations applied to a.
			if (pivot != col) {
				for (int c = 0; c < 4; c++) {
					double t = a[4 * col + c];
					a[4 * col + c] = a[4 * pivot + c];
					a[4 * pivot + c] = t;
					t = inv[4 * col + c];
					inv[4 * col + c] = inv[4 * pivot + c];
					inv[4 * pivot + c] = t;
				}
			}
			double d = a[4 * col + col];
			for (int c = 0; c < 4; c++) {
				a[4 * col + c] /= d;
				inv[4 * col + c] /= d;
			}
			for (int r = 0; r < 4; r++) {
				if (r == col)
					continue;
				double f = a[4 * r + col];
				// A zero factor leaves the row unchanged, so its pass is skipped.
				if (f == 0d)
					continue;
				for (int c = 0; c < 4; c++) {
					a[4 * r + c] -= f * a[4 * col + c];
					inv[4 * r + c] -= f * inv[4 * col + c];
				}
			}
		}
		if (result == null)
			result = new HMatrix();
		// On a singular matrix result gets the original values, and invert() leaves this
		// unchanged.
		System.arraycopy(singular ? m : inv, 0, result.m, 0, 16);
		return result;
	}

	/**
	 * Transposes this matrix in place and returns it.
	 */
	public HMatrix transpose() {
		return transpose(this);
	}

	/**
	 * Stores the transpose in result (a new matrix when null, or this) and returns it.
	 */
	public HMatrix transpose(HMatrix result) {
		// Written to a temporary first so that result may be this.
		double[] t = new double[16];
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				t[4 * c + r] = m[4 * r + c];
		if (result == null)
			result = new HMatrix();
		System.arraycopy(t, 0, result.m, 0, 16);
		return result;
	}

	public boolean isIdentity() {
		return isIdentity(EPSILON);
	}

	public boolean isIdentity(double tolerance) {
		for (int i = 0; i < 16; i++)
			if (Math.abs(m[i] - ((i % 5 == 0) ? 1d : 0d)) > tolerance)
				return false;
		return true;
	}

	/**
	 * Maps the point by this matrix: src and dst may be the same point, and a null dst gives a
	 * new point. A projective matrix divides by the resulting w.
	 */
	public PAN_CtlPoint transform(PAN_CtlPoint src, PAN_CtlPoint dst) {
		double x = m[0] * src.x + m[1] * src.y + m[2] * src.z + m[3];
		double y = m[4] * src.x + m[5] * src.y + m[6] * src.z + m[7];
		double z = m[8] * src.x + m[9] * src.y + m[10] * src.z + m[11];
		double w = m[12] * src.x + m[13] * src.y + m[14] * src.z + m[15];
		// A w of 1 needs no division; a w of 0, a point at infinity, is left undivided.
		if (w != 1d && w != 0d) {
			x /= w;
			y /= w;
			z /= w;
		}
		if (dst == null)
			dst = new PAN_CtlPoint();
		return dst.setPoint(x, y, z);
	}

	/**
	 * Multiplies the homogeneous 4-vector src (x, y, z, w) by this matrix into dst (a new array
	 * when null; it may be src); no division by w.
	 */
	public double[] transform(double[] src, double[] dst) {
		// Computed into a temporary so that dst may be src.
		double[] v = new double[4];
		for (int r = 0; r < 4; r++)
			v[r] = m[4 * r] * src[0] + m[4 * r + 1] * src[1] + m[4 * r + 2] * src[2] + m[4 * r + 3] * src[3];
		if (dst == null)
			dst = new double[4];
		System.arraycopy(v, 0, dst, 0, 4);
		return dst;
	}

	/**
	 * Maps a direction: the translation is left out.
	 */
	public PAN_CtlPoint transformRelative(PAN_CtlPoint src, PAN_CtlPoint dst) {
		// w is neither computed nor divided by.
		double x = m[0] * src.x + m[1] * src.y + m[2] * src.z;
		double y = m[4] * src.x + m[5] * src.y + m[6] * src.z;
		double z = m[8] * src.x + m[9] * src.y + m[10] * src.z;
		if (dst == null)
			dst = new PAN_CtlPoint();
		return dst.setPoint(x, y, z);
	}

	/**
	 * Adds a translation by v. With concatenate the translation is applied after this matrix
	 * (T * this, in the outer frame); without it is applied first (this * T, in the local frame).
	 * Returns this matrix.
	 */
	public HMatrix translate(PAN_CtlPoint v, boolean concatenate) {
		HMatrix t = new HMatrix();
		t.setElement(0, 3, v.x);
		t.setElement(1, 3, v.y);
		t.setElement(2, 3, v.z);
		// T * this applies the translation after this matrix; this * T applies it before.
		return concatenate ? t.mult(this, this) : mult(t, this);
	}

	/**
	 * Uniform scale; concatenate as in translate.
	 */
	public HMatrix scale(double s, boolean concatenate) {
		return scale(s, s, s, concatenate);
	}

	/**
	 * Scale by the x, y and z of s; concatenate as in translate.
	 */
	public HMatrix scale(PAN_CtlPoint s, boolean concatenate) {
		return scale(s.x, s.y, s.z, concatenate);
	}

	/**
	 * Scale by sx, sy, sz along the axes: after this matrix (S * this) with concatenate, before it
	 * (this * S) without. Returns this matrix.
	 */
	public HMatrix scale(double sx, double sy, double sz, boolean concatenate) {
		HMatrix s = new HMatrix();
		s.setElement(0, 0, sx);
		s.setElement(1, 1, sy);
		s.setElement(2, 2, sz);
		return concatenate ? s.mult(this, this) : mult(s, this);
	}

	/**
	 * Clears the translation column in place and returns this matrix.
	 */
	public HMatrix removeTranslation() {
		// Elements 3, 7 and 11 are rows 0 to 2 of column 3.
		m[3] = 0d;
		m[7] = 0d;
		m[11] = 0d;
		return this;
	}

	public PAN_CtlPoint getTranslation() {
		return getTranslation(null);
	}

	/**
	 * Stores the translation column in result (a new point when null) and returns it.
	 */
	public PAN_CtlPoint getTranslation(PAN_CtlPoint result) {
		if (result == null)
			result = new PAN_CtlPoint();
		return result.setPoint(m[3], m[7], m[11]);
	}

	public PAN_CtlPoint getScales() {
		return getScales(null);
	}

	/**
	 * The lengths of the three axis columns (the scale along x, y and z), stored in result (a new
	 * point when null).
	 */
	public PAN_CtlPoint getScales(PAN_CtlPoint result) {
		double sx = Math.sqrt(m[0] * m[0] + m[4] * m[4] + m[8] * m[8]);
		double sy = Math.sqrt(m[1] * m[1] + m[5] * m[5] + m[9] * m[9]);
		double sz = Math.sqrt(m[2] * m[2] + m[6] * m[6] + m[10] * m[10]);
		if (result == null)
			result = new PAN_CtlPoint();
		return result.setPoint(sx, sy, sz);
	}

	private double determinant3() {
		return m[0] * (m[5] * m[10] - m[6] * m[9]) - m[1] * (m[4] * m[10] - m[6] * m[8])
				+ m[2] * (m[4] * m[9] - m[5] * m[8]);
	}

	/**
	 * The mean scale: the cube root of the volume scale of the 3x3 part.
	 */
	public double getScale() {
		// scale(2, 2, 2) has determinant 8 and gives 2; scale(1, 1, 8) gives 2 as well.
		return Math.cbrt(Math.abs(determinant3()));
	}

	/**
	 * True when the 3x3 part mirrors (negative determinant).
	 */
	public boolean isReflection() {
		return determinant3() < 0d;
	}

	/**
	 * True when some axis is scaled, that is an axis column is not of unit length.
	 */
	public boolean isScale() {
		PAN_CtlPoint s = getScales(null);
		// Tolerance 1e-9, looser than EPSILON, so rounding in composed rotations does not count as
		// a scale.
		return Math.abs(s.x - 1d) > 1e-9 || Math.abs(s.y - 1d) > 1e-9 || Math.abs(s.z - 1d) > 1e-9;
	}

	/**
	 * Reads the angles (radians) of rotation = Rx(angles.x) * Ry(angles.y) * Rz(angles.z) after
	 * the axis scales are divided out. Returns false when an axis has no length.
	 */
	public boolean getEulerAnglesXYZ(PAN_CtlPoint angles) {
		PAN_CtlPoint s = getScales(null);
		if (s.x < EPSILON || s.y < EPSILON || s.z < EPSILON)
			return false;
		// Each column is divided by its own length, leaving a pure rotation.
		double r00 = m[0] / s.x, r01 = m[1] / s.y, r02 = m[2] / s.z;
		double r11 = m[5] / s.y, r12 = m[6] / s.z;
		double r21 = m[9] / s.y, r22 = m[10] / s.z;
		// Clamped because rounding can push r02 just past ±1, where asin gives NaN.
		double b = Math.asin(Math.max(-1d, Math.min(1d, r02)));
		double a, c;
		if (Math.abs(r02) < 1d - 1e-12) {
			a = Math.atan2(-r12, r22);
			c = Math.atan2(-r01, r00);
		} else {
			// Gimbal lock: only the sum or difference of a and c is known; c is set to 0.
			a = Math.atan2(r21, r11);
			c = 0d;
		}
		angles.setPoint(a, b, c);
		return true;
	}

	/**
	 * Stores in result the matrix a fraction t of the way from the identity to this matrix: the
	 * rotation is interpolated along the shortest arc (quaternion slerp), the translation and the
	 * uniform scale linearly. Returns result (a new matrix when null).
	 */
	public HMatrix slerp(double t, HMatrix result) {
		double scale = getScale();
		// A matrix with no volume is not divided by its scale, which would give infinities.
		double k = (scale > EPSILON) ? 1d / scale : 1d;
		double[] q = toQuaternion(m[0] * k, m[1] * k, m[2] * k, m[4] * k, m[5] * k, m[6] * k, m[8] * k,
				m[9] * k, m[10] * k);
		// Slerp from (1, 0, 0, 0); q and -q are the same rotation, take the nearer.
		if (q[0] < 0d)
			for (int i = 0; i < 4; i++)
				q[i] = -q[i];
		// min guards acos against q[0] rounding just above 1.
		double theta = Math.acos(Math.min(1d, q[0]));
		double w0, w1;
		// For a near-zero angle sin(theta) is near 0; linear weights avoid 0/0.
		if (theta < 1e-9) {
			w0 = 1d - t;
			w1 = t;
		} else {
			w0 = Math.sin((1d - t) * theta) / Math.sin(theta);
			w1 = Math.sin(t * theta) / Math.sin(theta);
		}
		double qw = w0 + w1 * q[0], qx = w1 * q[1], qy = w1 * q[2], qz = w1 * q[3];
		// Renormalized, as the weighted sum is a unit quaternion only up to rounding.
		double n = Math.sqrt(qw * qw + qx * qx + qy * qy + qz * qz);
		qw /= n;
		qx /= n;
		qy /= n;
		qz /= n;
		if (result == null)
			result = new HMatrix();
		// The uniform scale is interpolated linearly: scale 3 at t 0.5 gives 2.
		double s = 1d + (scale - 1d) * t;
		result.loadIdentity();
		result.setElement(0, 0, s * (1 - 2 * (qy * qy + qz * qz)));
		result.setElement(0, 1, s * 2 * (qx * qy - qz * qw));
		result.setElement(0, 2, s * 2 * (qx * qz + qy * qw));
		result.setElement(1, 0, s * 2 * (qx * qy + qz * qw));
		result.setElement(1, 1, s * (1 - 2 * (qx * qx + qz * qz)));
		result.setElement(1, 2, s * 2 * (qy * qz - qx * qw));
		result.setElement(2, 0, s * 2 * (qx * qz - qy * qw));
		result.setElement(2, 1, s * 2 * (qy * qz + qx * qw));
		result.setElement(2, 2, s * (1 - 2 * (qx * qx + qy * qy)));
		// The translation grows linearly from 0 at t 0 to that of this matrix at t 1.
		result.setElement(0, 3, t * m[3]);
		result.setElement(1, 3, t * m[7]);
		result.setElement(2, 3, t * m[11]);
		return result;
	}

	/**
	 * Unit quaternion {w, x, y, z} of a rotation matrix.
	 */
	private static double[] toQuaternion(double r00, double r01, double r02, double r10, double r11,
			double r12, double r20, double r21, double r22) {
		double w, x, y, z;
		double trace = r00 + r11 + r22;
		// Each branch divides by the largest of the four quaternion terms, keeping s away from 0.
		if (trace > 0d) {
			double s = 0.5 / Math.sqrt(trace + 1d);
			w = 0.25 / s;
			x = (r21 - r12) * s;
			y = (r02 - r20) * s;
			z = (r10 - r01) * s;
		} else if (r00 > r11 && r00 > r22) {
			double s = 2d * Math.sqrt(1d + r00 - r11 - r22);
			w = (r21 - r12) / s;
			x = 0.25 * s;
			y = (r01 + r10) / s;
			z = (r02 + r20) / s;
		} else if (r11 > r22) {
			double s = 2d * Math.sqrt(1d + r11 - r00 - r22);
			w = (r02 - r20) / s;
			x = (r01 + r10) / s;
			y = 0.25 * s;
			z = (r12 + r21) / s;
		} else {
			double s = 2d * Math.sqrt(1d + r22 - r00 - r11);
			w = (r10 - r01) / s;
			x = (r02 + r20) / s;
			y = (r12 + r21) / s;
			z = 0.25 * s;
		}
		double n = Math.sqrt(w * w + x * x + y * y + z * z);
		// Normalized, so a rotation part that is not exactly orthonormal still gives a unit
		// quaternion.
		return new double[] { w / n, x / n, y / n, z / n };
	}

	/**
	 * Sets this matrix to the view rotation for a view point: the direction from the origin to
	 * (x, y, z) becomes +z (towards the viewer), the world z axis stays upwards on screen where it
	 * can (world y when looking along z), and the view is then turned by twist radians about the
	 * view axis. A zero view point leaves the identity.
	 */
	public void create_vmatrix(double x, double y, double z, double twist) {
		loadIdentity();
		PAN_CtlPoint zv = new PAN_CtlPoint(x, y, z);
		// A zero view point has no direction; the identity stays.
		if (zv.norm() < EPSILON)
			return;
		zv.normalize();
		// Looking along z, world z is parallel to the view axis and the cross product would
		// vanish, so world y serves as up.
		PAN_CtlPoint up = (Math.abs(zv.z) > 1d - 1e-9) ? new PAN_CtlPoint(0d, 1d, 0d) : new PAN_CtlPoint(0d, 0d, 1d);
		// For view point (0, -1, 0): xv is (1, 0, 0) and yv is (0, 0, 1), so world z points up on
		// screen.
		PAN_CtlPoint xv = up.cross(zv).normalize();
		PAN_CtlPoint yv = zv.cross(xv);
		// The rows are the view axes, so world points map into view coordinates.
		PAN_CtlPoint[] rows = { xv, yv, zv };
		for (int r = 0; r < 3; r++) {
			setElement(r, 0, rows[r].x);
			setElement(r, 1, rows[r].y);
			setElement(r, 2, rows[r].z);
		}
		if (twist != 0d)
			new HMatrix(new PAN_CtlPoint(0d, 0d, 1d), twist).mult(this, this);
	}

	/**
	 * True when every element differs from other's by at most tolerance.
	 */
	public boolean equals(HMatrix other, double tolerance) {
		if (other == null)
			return false;
		for (int i = 0; i < 16; i++)
			if (Math.abs(m[i] - other.m[i]) > tolerance)
				return false;
		return true;
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof HMatrix))
			return false;
		// Exact comparison through Arrays.equals: 0.0 and -0.0 differ and NaN equals NaN; hashCode
		// agrees with it.
		return java.util.Arrays.equals(m, ((HMatrix) o).m);
	}

	public int hashCode() {
		return java.util.Arrays.hashCode(m);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("HMatrix[");
		for (int r = 0; r < 4; r++) {
			if (r > 0)
				sb.append("; ");
			for (int c = 0; c < 4; c++) {
				if (c > 0)
					sb.append(", ");
				sb.append(m[4 * r + c]);
			}
		}
		return sb.append("]").toString();
	}
}
