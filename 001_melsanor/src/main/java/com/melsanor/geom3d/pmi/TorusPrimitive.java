/*
 * Reads a torus-like entry as two points, a center, an axis, a radii vector, two byte indices and
 * a closed flag, and samples one circle from it. The circle's center lies radii.x back from the
 * center along the normalized axis, its radius is radii.y, and it lies in the plane of two unit
 * vectors perpendicular to the axis. getPoints and pointAt compute the same circle points, with
 * getParamCount setting how many are sampled.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Enumerator;
import com.melsanor.util.Util;

import java.io.IOException;

public class TorusPrimitive extends Primitive
{
  private final PAN_CtlPoint pointA = new PAN_CtlPoint();
  private final PAN_CtlPoint pointB = new PAN_CtlPoint();
  private final PAN_CtlPoint center = new PAN_CtlPoint();
  private final PAN_CtlPoint axis = new PAN_CtlPoint();
  private final PAN_CtlPoint radii = new PAN_CtlPoint();

  private int startIndex = -1;
  private int endIndex = -1;
  private boolean closed = false;

  public TorusPrimitive()
  {
  }

  public TorusPrimitive(TorusPrimitive source) {
    super(source);

    // Values are copied into this instance's own final point objects, so the copy does not share
    // points with the source.
    this.pointA.setPoint(source.pointA);
    this.pointB.setPoint(source.pointB);
    this.center.setPoint(source.center);
    this.axis.setPoint(source.axis);
    this.radii.setPoint(source.radii);

    this.startIndex = source.startIndex;
    this.endIndex = source.endIndex;
    this.closed = source.closed;
  }

  public Primitive copy()
  {
    return new TorusPrimitive(this);
  }

  /**
   * Example: center (0,0,0), axis (0,0,1), radii (2,3,0) give circle center (0,0,−2) and nine
   * segments; u starts as zero, falls back to (1,0,0), v becomes (0,1,0), and the first circle
   * point is (3,0,−2).
   */
  public PAN_CtlPoint[] getPoints() {
    PAN_CtlPoint c = new PAN_CtlPoint(this.center);
    PAN_CtlPoint a = new PAN_CtlPoint(this.axis);

    a.normalize();
    a.scale(this.radii.x).scale(-1.0D).translate(this.center);

    // u is a direction perpendicular to the axis built from its components (x for an axis along
    // z); v completes the frame.
    // Both are normalized after the cross product.
    PAN_CtlPoint u = new PAN_CtlPoint(this.axis.y, -this.axis.x, 0.0D);
    if (u.norm() == 0.0D) {
      u.setPoint(this.axis.z, 0.0D, 0.0D);
    }
    PAN_CtlPoint v = this.axis.cross(u);
    u.normalize();
    v.normalize();

    int segments = getParamCount();
    PAN_CtlPoint[] pts = new PAN_CtlPoint[segments + 1];
    pts[0] = c;
    for (int i = 0; i < segments; i++) {
      // Steps of 2π divided by the segment count go once around the circle; with zero segments
      // only the center is returned.
      double rad = 2 * i * (3.141592653589793D / segments);
      double cosF = Math.cos(rad);
      double sinF = Math.sin(rad);
      PAN_CtlPoint pt = new PAN_CtlPoint(a);
      pt.x += this.radii.y * (u.x * cosF + v.x * sinF);
      pt.y += this.radii.y * (u.y * cosF + v.y * sinF);
      pt.z += this.radii.y * (u.z * cosF + v.z * sinF);
      pts[(i + 1)] = pt;
    }
    return pts;
  }

  public int getPointCount() {
    return getParamCount() + 1;
  }
  public int getParamCount() {
    // The floor of π·radii.y, capped at 32; e.g. radii.y 3 gives 9 and radii.y 20 gives 32.
    return Math.min((int)(3.141592653589793D * this.radii.y), 32);
  }

  public int[] getParamIndices() {
    int[] ind = new int[getParamCount()];
    for (int i = 0; i < ind.length; i++)
      ind[i] = i;
    return ind;
  }

  public Enumerator getParamRange(int paramIndex)
  {
    // Each parameter's range starts at index 2·paramIndex, an even index that pointAt maps to the
    // center.
    return Util.succession(paramIndex * 2, 2);
  }

  public PAN_CtlPoint pointAt(int index, PAN_CtlPoint newPoint)
  {
    if (newPoint == null) {
      newPoint = new PAN_CtlPoint();
    }
    // Even indices give the center; odd index 2k+1 gives circle point k at angle 2k·π/n, the same
    // point as getPoints' entry k+1, e.g. index 3 matches getPoints' third entry.
    if (index % 2 == 0) {
      newPoint.setPoint(this.center);
      return newPoint;
    }
    int segment = index / 2 + 1;
    newPoint.setPoint(this.axis);
    newPoint.normalize();
    newPoint.scale(this.radii.x).scale(-1.0D).translate(this.center);

    PAN_CtlPoint u = new PAN_CtlPoint(this.axis.y, -this.axis.x, 0.0D);
    if (u.norm() == 0.0D) {
      u.setPoint(this.axis.z, 0.0D, 0.0D);
    }
    PAN_CtlPoint v = this.axis.cross(u);
    u.normalize();
    v.normalize();

    double rad = 2 * (segment - 1) * (3.141592653589793D / getParamCount());
    double cosF = Math.cos(rad);
    double sinF = Math.sin(rad);
    newPoint.x += this.radii.y * (u.x * cosF + v.x * sinF);
    newPoint.y += this.radii.y * (u.y * cosF + v.y * sinF);
    newPoint.z += this.radii.y * (u.z * cosF + v.z * sinF);
    return newPoint;
  }

  public PAN_CtlPoint getCenterPoint(PAN_CtlPoint newPoint)
  {
    if (newPoint == null) {
      newPoint = new PAN_CtlPoint();
    }
    newPoint.setPoint(this.center);
    return newPoint;
  }

  public PAN_CtlPoint getAxisPoint(PAN_CtlPoint newPoint)
  {
    if (newPoint == null) {
      newPoint = new PAN_CtlPoint();
    }
    newPoint.setPoint(this.axis);
    return newPoint;
  }

  public void accept(PrimitiveVisitor v)
  {
    v.visit(this);
  }

  public boolean isSolid() {
    return false;
  }

  public PAN_CtlPoint getRadii(PAN_CtlPoint newRadii) {
    if (newRadii == null) {
      newRadii = new PAN_CtlPoint();
    }
    newRadii.setPoint(this.radii);
    return newRadii;
  }

  /**
   * Both start and end report the center, and a null argument is replaced by a new point.
   */
  public PAN_CtlPoint getStartPoint(PAN_CtlPoint newPointA) {
    if (newPointA == null) {
      newPointA = new PAN_CtlPoint();
    }
    newPointA.setPoint(this.center);
    return newPointA;
  }

  public PAN_CtlPoint getEndPoint(PAN_CtlPoint newPointB) {
    if (newPointB == null) {
      newPointB = new PAN_CtlPoint();
    }
    newPointB.setPoint(this.center);
    return newPointB;
  }

  public boolean read(ConvertedInputStream stream)
    throws IOException
  {
    if (!super.read(stream)) {
      return false;
    }
    // Stream order after the superclass fields is the two points, center, axis, radii, then start
    // and end index as single bytes and the closed flag.
    stream.readPoint(this.pointA);
    stream.readPoint(this.pointB);
    stream.readPoint(this.center);
    stream.readPoint(this.axis);
    stream.readPoint(this.radii);
    this.startIndex = stream.readByte();
    this.endIndex = stream.readByte();
    this.closed = stream.readBoolean();

    return true;
  }

  public double getLength()
  {
    // Norm of the whole radii vector, e.g. radii (3,4,0) give 5.
    return this.radii.norm();
  }

  public int getType()
  {
    return 47;
  }

  /**
   * Same point as the circle center used by getPoints and pointAt.
   */
  public PAN_CtlPoint getRimPoint(PAN_CtlPoint newRimPoint)
  {
    if (newRimPoint == null) {
      newRimPoint = new PAN_CtlPoint();
    }
    newRimPoint.setPoint(this.axis);
    newRimPoint.normalize();
    newRimPoint.scale(this.radii.x).scale(-1.0D).translate(this.center);
    return newRimPoint;
  }
}
