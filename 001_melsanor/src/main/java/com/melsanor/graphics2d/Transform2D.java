package com.melsanor.graphics2d;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.Transform;

import java.io.Serializable;

/**
 * A 2D affine transform: x' = M11*x + M12*y + xOffset, y' = M21*x + M22*y + yOffset.
 * translate, scale, rotate, shear and applyTransform all act after the current mapping.
 */
public class Transform2D implements Transform, Serializable {

  /**
   * Tolerance for treating a determinant, angle or matrix entry as zero.
   */
  private static final double EPSILON = 1e-12;

  private double m11 = 1.0, m12 = 0.0;
  private double m21 = 0.0, m22 = 1.0;
  private double xOffset = 0.0, yOffset = 0.0;

  public Transform2D() {
  }

  public Transform2D(Transform2D t) {
    setTransform(t);
  }

  /**
   * No offset is set, so the mapping is linear.
   */
  public Transform2D(double m11, double m12, double m21, double m22) {
    setMatrix(m11, m12, m21, m22);
  }

  public Transform2D(double m11, double m12, double m21, double m22, double xOffset, double yOffset) {
    setMatrix(m11, m12, m21, m22);
    setOffset(xOffset, yOffset);
  }

  /**
   * The x/y part of a homogeneous 4x4 matrix (see setTransform(HMatrix)).
   */
  public Transform2D(HMatrix m) {
    setTransform(m);
  }

  /**
   * @param matrix 3x3 matrix as returned by getMatrix
   */
  public Transform2D(double[][] matrix) {
    // Reads the layout of getMatrix; the bottom row is ignored.
    this(matrix[0][0], matrix[0][1], matrix[1][0], matrix[1][1], matrix[0][2], matrix[1][2]);
  }

  public void identity() {
    setMatrix(1.0, 0.0, 0.0, 1.0);
    setOffset(0.0, 0.0);
  }

  /**
   * Exact comparison: a transform that is the identity only up to rounding gives false.
   */
  public boolean isIdentity() {
    return m11 == 1.0 && m12 == 0.0 && m21 == 0.0 && m22 == 1.0 && xOffset == 0.0 && yOffset == 0.0;
  }

  public void setTransform(Transform2D t) {
    setMatrix(t.m11, t.m12, t.m21, t.m22);
    setOffset(t.xOffset, t.yOffset);
  }

  /**
   * Takes the x/y part of a homogeneous 4x4 matrix: its upper-left 2x2 block and the x and y of
   * its translation column; z and projective terms are dropped.
   */
  public void setTransform(HMatrix m) {
    setMatrix(m.getElement(0, 0), m.getElement(0, 1), m.getElement(1, 0), m.getElement(1, 1));
    setOffset(m.getElement(0, 3), m.getElement(1, 3));
  }

  /**
   * Copies the whole mapping of t, offset included.
   */
  public void setMatrix(Transform2D t) {
    setTransform(t);
  }

  public void setMatrix(double m11, double m12, double m21, double m22) {
    this.m11 = m11;
    this.m12 = m12;
    this.m21 = m21;
    this.m22 = m22;
  }

  /**
   * Returns the 3x3 matrix {{M11, M12, xOffset}, {M21, M22, yOffset}, {0, 0, 1}}.
   */
  public double[][] getMatrix() {
    return new double[][] {{m11, m12, xOffset}, {m21, m22, yOffset}, {0.0, 0.0, 1.0}};
  }

  public double getM11() { return m11; }

  public double getM12() { return m12; }

  public double getM21() { return m21; }

  public double getM22() { return m22; }

  public void setOffset(double x, double y) {
    xOffset = x;
    yOffset = y;
  }

  public void setOffset(PAN_CtlPoint offset) {
    setOffset(offset.x, offset.y);
  }

  public PAN_CtlPoint getOffset() {
    return getOffset(null);
  }

  /**
   * Writes the offset into dest (a new point when null).
   */
  public PAN_CtlPoint getOffset(PAN_CtlPoint dest) {
    if (dest == null) {
      dest = new PAN_CtlPoint();
    }
    dest.setPoint(xOffset, yOffset, 0.0);
    return dest;
  }

  public double getXOffset() { return xOffset; }

  public double getYOffset() { return yOffset; }

  /**
   * Makes this transform t applied after the current one.
   */
  public void applyTransform(Transform2D t) {
    // Result is t times this: t multiplies the current matrix on the left, and the old offset is
    // mapped through t's matrix and then shifted by t's offset. Example: this = scale 2 and t =
    // translate (5, 0), so (1, 0) maps to (7, 0).
    double a = t.m11 * m11 + t.m12 * m21;
    double b = t.m11 * m12 + t.m12 * m22;
    double c = t.m21 * m11 + t.m22 * m21;
    double d = t.m21 * m12 + t.m22 * m22;
    double x = t.m11 * xOffset + t.m12 * yOffset + t.xOffset;
    double y = t.m21 * xOffset + t.m22 * yOffset + t.yOffset;
    setMatrix(a, b, c, d);
    setOffset(x, y);
  }

  private void applyMatrix(double a, double b, double c, double d) {
    applyTransform(new Transform2D(a, b, c, d));
  }

  /**
   * Adding to the offset equals applying a translation after the current mapping, so the matrix is
   * left as it is.
   */
  public void translate(double dx, double dy) {
    setOffset(xOffset + dx, yOffset + dy);
  }

  public void translate(PAN_CtlPoint d) {
    translate(d.x, d.y);
  }

  public void scale(double s) {
    scale(s, s);
  }

  /**
   * The offset is scaled too: an offset of (3, 4) becomes (6, 8) under scale(2).
   */
  public void scale(double sx, double sy) {
    applyMatrix(sx, 0.0, 0.0, sy);
  }

  public void scale(PAN_CtlPoint s) {
    scale(s.x, s.y);
  }

  /**
   * @param angle counterclockwise angle in radians (with y pointing up)
   */
  public void rotate(double angle) {
    // The matrix {{c, -s}, {s, c}} turns (1, 0) into (cos, sin); since it acts after, the offset
    // turns as well.
    double c = Math.cos(angle), s = Math.sin(angle);
    applyMatrix(c, -s, s, c);
  }

  public void shear(double shx, double shy) {
    // Maps (x, y) to (x + shx*y, shy*x + y) after the current mapping.
    applyMatrix(1.0, shx, shy, 1.0);
  }

  private double determinant() {
    return m11 * m22 - m12 * m21;
  }

  /**
   * Stores the inverse in dest; false (and dest set to identity) when this transform is singular.
   */
  public boolean inverse(Transform2D dest) {
    double det = determinant();
    // Determinants smaller than EPSILON in size count as singular rather than being divided by.
    if (Math.abs(det) < EPSILON) {
      dest.identity();
      return false;
    }
    // The inverse of {{m11, m12}, {m21, m22}} is {{m22, -m12}, {-m21, m11}} / det; the offset is
    // the old one mapped back and negated. Example: scale 2 with offset (4, 0) inverts to scale
    // 0.5 with offset (-2, 0).
    double a = m22 / det, b = -m12 / det, c = -m21 / det, d = m11 / det;
    double x = -(a * xOffset + b * yOffset);
    double y = -(c * xOffset + d * yOffset);
    dest.setMatrix(a, b, c, d);
    dest.setOffset(x, y);
    return true;
  }

  /**
   * Length of the mapped x unit vector.
   */
  public double getScaleX() {
    return Math.sqrt(m11 * m11 + m21 * m21);
  }

  /**
   * Length of the mapped y unit vector, negative when the transform is reflected.
   */
  public double getScaleY() {
    // The reflection sign goes on y only, so getScaleX is never negative.
    double s = Math.sqrt(m12 * m12 + m22 * m22);
    return isReflected() ? -s : s;
  }

  /**
   * Uniform scale factor: the square root of the area factor.
   */
  public double getScaleDouble() {
    // Example: scale(2, 8) gives sqrt(16) = 4; a reflection's sign is dropped.
    return Math.sqrt(Math.abs(determinant()));
  }

  /**
   * Absolute x and y scale factors, written into dest (a new point when null).
   */
  public PAN_CtlPoint getScale(PAN_CtlPoint dest) {
    if (dest == null) {
      dest = new PAN_CtlPoint();
    }
    // Math.abs removes the reflection sign that getScaleY carries.
    dest.x = Math.abs(getScaleX());
    dest.y = Math.abs(getScaleY());
    dest.z = 0.0;
    return dest;
  }

  public PAN_CtlPoint getScale() {
    return getScale(null);
  }

  /**
   * Angle in radians of the mapped x axis.
   */
  public double getRotationAngle() {
    // Example: rotate(PI/2) from the identity gives about PI/2.
    return Math.atan2(m21, m11);
  }

  public boolean isRotated() {
    // A flip of x alone (m11 < 0, m21 = 0) gives an angle of PI and so counts as rotated.
    return Math.abs(getRotationAngle()) > EPSILON;
  }

  public boolean isReflected() {
    // A singular transform is not reflected.
    return determinant() < 0.0;
  }

  /**
   * True when the matrix maps the axes onto the axes (rotations by multiples of 90 degrees,
   * flips and scales).
   */
  public boolean isTrivialRotationMatrix() {
    // Either the off-diagonal entries are zero (scale or flip) or the diagonal ones are (quarter
    // turn, possibly flipped).
    return (Math.abs(m12) < EPSILON && Math.abs(m21) < EPSILON)
        || (Math.abs(m11) < EPSILON && Math.abs(m22) < EPSILON);
  }

  public PAN_CtlPoint transform(PAN_CtlPoint src, PAN_CtlPoint dest) {
    if (dest == null) {
      dest = new PAN_CtlPoint();
    }
    // Both coordinates are computed before any write, so src and dest may be the same point.
    double x = m11 * src.x + m12 * src.y + xOffset;
    double y = m21 * src.x + m22 * src.y + yOffset;
    dest.x = x;
    dest.y = y;
    // z passes through unchanged.
    dest.z = src.z;
    return dest;
  }

  /**
   * Maps a vector: the offset is not added.
   */
  public PAN_CtlPoint transformRelative(PAN_CtlPoint src, PAN_CtlPoint dest) {
    if (dest == null) {
      dest = new PAN_CtlPoint();
    }
    // As in transform, src and dest may be the same point.
    double x = m11 * src.x + m12 * src.y;
    double y = m21 * src.x + m22 * src.y;
    dest.x = x;
    dest.y = y;
    dest.z = src.z;
    return dest;
  }

  public PAN_CtlPolygon transform(PAN_CtlPolygon src, PAN_CtlPolygon dest) {
    if (dest == null) {
      dest = new PAN_CtlPolygon(src.npoints);
    }
    int count = src.npoints;
    dest.ensureCapacity(count);
    for (int i = 0; i < count; i++) {
      // Points already in dest are reused; a null slot gets a new point from transform.
      dest.points[i] = transform(src.points[i], dest.points[i]);
    }
    dest.npoints = count;
    // Bounds of dest no longer match its points, so they are cleared.
    dest.bounds = null;
    return dest;
  }

  public boolean equals(Object o) {
    if (!(o instanceof Transform2D)) {
      return false;
    }
    Transform2D t = (Transform2D) o;
    // Exact comparison with no EPSILON.
    return m11 == t.m11 && m12 == t.m12 && m21 == t.m21 && m22 == t.m22
        && xOffset == t.xOffset && yOffset == t.yOffset;
  }

  public int hashCode() {
    // Powers of 31 weight each field; the long sum is folded to an int by xoring its halves.
    long h = Double.doubleToLongBits(m11) + 31 * Double.doubleToLongBits(m12)
        + 961 * Double.doubleToLongBits(m21) + 29791 * Double.doubleToLongBits(m22)
        + 923521 * Double.doubleToLongBits(xOffset) + 28629151 * Double.doubleToLongBits(yOffset);
    return (int) (h ^ (h >>> 32));
  }

  public String toString() {
    return "Transform2D[[" + m11 + ", " + m12 + ", " + xOffset + "], [" + m21 + ", " + m22 + ", " + yOffset + "]]";
  }
}
