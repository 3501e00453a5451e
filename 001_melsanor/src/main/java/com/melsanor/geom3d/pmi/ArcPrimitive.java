/*
 * Reads an elliptical arc from a stream as a center, two axis vectors, two radii and a start and
 * end parameter, then samples it into a point array through Maths and stores its length and
 * angles. The read order matters: the axes are rebuilt and scaled before the angles are converted
 * and the points generated, and every later query uses those stored, scaled axes. Start, end and
 * mid points come from the sampled array, while tangents are derived from those same points by
 * mapToEllipse.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.Maths;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

public class ArcPrimitive extends Primitive
  implements VueArcInfo
{
  private PAN_CtlPoint[] points = null;
  private int pointCount = 0;
  private double arcLength = 0.0D;
  private PAN_CtlPoint center = null;
  private PAN_CtlPoint majorAxis = null;
  private PAN_CtlPoint minorAxis = null;
  private double startAngle = 0.0D;
  private double endAngle = 0.0D;
  private double majorRadius = 0.0D;
  private double minorRadius = 0.0D;

  public ArcPrimitive()
  {
  }

  /**
   * Copies an arc that has already been read; arraycopy copies references, so the new array holds
   * the same point objects as the source, while center and both axes are built as new points.
   */
  public ArcPrimitive(ArcPrimitive source) {
    super(source);
    int pointCount = source.getPointCount();

    this.points = new PAN_CtlPoint[pointCount];
    System.arraycopy(source.getPoints(), 0, this.points, 0, pointCount);
    this.pointCount = pointCount;

    this.arcLength = source.getLength();

    this.center = new PAN_CtlPoint(source.center);
    this.majorAxis = new PAN_CtlPoint(source.majorAxis);
    this.minorAxis = new PAN_CtlPoint(source.minorAxis);

    this.startAngle = source.startAngle;
    this.endAngle = source.endAngle;
    this.majorRadius = source.majorRadius;
    this.minorRadius = source.minorRadius;
  }

  public Primitive copy() {
    return new ArcPrimitive(this);
  }

  public int getPointCount() {
    return this.pointCount;
  }

  public int getParamCount() {
    return 1;
  }

  public int[] getParamIndices() {
    return new int[] { 0 };
  }

  public PAN_CtlPoint[] getPoints() {
    return this.points;
  }

  /**
   * Writes the first sampled point into the caller's object, which must not be null, and returns
   * it; an arc with no samples returns null and leaves the argument untouched.
   */
  public PAN_CtlPoint getStartPoint(PAN_CtlPoint start) {
    if (this.pointCount == 0) {
      return null;
    }
    start.setPoint(this.points[0]);
    return start;
  }

  public PAN_CtlPoint getEndPoint(PAN_CtlPoint end)
  {
    if (this.pointCount == 0) {
      return null;
    }
    end.setPoint(this.points[(this.pointCount - 1)]);
    return end;
  }

  /**
   * Writes center + cos(angle)·majorAxis + sin(angle)·minorAxis; because read scales both axes,
   * angle 0 gives center plus the major axis vector and π/2 gives center plus the minor axis
   * vector.
   */
  private boolean pointAtAngle(double angle, PAN_CtlPoint p) {
    double cosA = Math.cos(angle);
    double sinA = Math.sin(angle);
    PAN_CtlPoint pt = new PAN_CtlPoint();
    p = getCenter(p);
    pt = getMajorAxis(pt);
    pt.scale(cosA);
    p.translate(pt);
    pt = getMinorAxis(pt);
    pt.scale(sinA);
    p.translate(pt);
    return true;
  }

  public PAN_CtlPoint getMidPoint(PAN_CtlPoint pt)
  {
    if (this.pointCount == 0) {
      return null;
    }
    // Uses pointCount rather than points.length, so unused trailing slots are ignored.
    pt.setPoint(Maths.getArcMidPoint(this.points[0], this.center, this.points[(this.pointCount - 1)], this.majorAxis, this.minorAxis));

    return pt;
  }

  public PAN_CtlPoint getStartTangent(PAN_CtlPoint start)
  {
    return mapToEllipse(getStartPoint(new PAN_CtlPoint()), start);
  }

  public PAN_CtlPoint getEndTangent(PAN_CtlPoint end) {
    return mapToEllipse(getEndPoint(new PAN_CtlPoint()), end);
  }

  public PAN_CtlPoint getMidTangent(PAN_CtlPoint mid) {
    return mapToEllipse(getMidPoint(new PAN_CtlPoint()), mid);
  }

  // Direction of the ellipse tangent at the given point on the arc
  private PAN_CtlPoint mapToEllipse(PAN_CtlPoint p, PAN_CtlPoint c)
  {
    // With p offset by the center, x is its dot product with majorAxis·majorRadius² and y its dot
    // product with minorAxis·(majorRadius/minorRadius)²; the result is −y·majorAxis + x·minorAxis,
    // so minorRadius must be nonzero, and p itself is changed, which is why callers pass fresh
    // points.
    p.offset(this.center);
    PAN_CtlPoint mAxis = new PAN_CtlPoint(this.majorAxis);
    mAxis.scale(this.majorRadius * this.majorRadius);
    double x = p.dot(mAxis);
    mAxis.setPoint(this.minorAxis);
    double scale = this.majorRadius / this.minorRadius;
    mAxis.scale(scale * scale);
    double y = p.dot(mAxis);
    mAxis.setPoint(this.majorAxis);
    mAxis.scale(-y);
    c.setPoint(mAxis);
    mAxis.setPoint(this.minorAxis);
    mAxis.scale(x);
    c.translate(mAxis);
    return c;
  }

  private boolean isClosed()
  {
    return this.points[0].equals(this.points[(this.pointCount - 1)]);
  }

  /**
   * Stream order is center, a second vector, the major axis, major and minor radius, then the
   * start and end parameters; a false return from the superclass stops reading before any of them.
   */
  public boolean read(ConvertedInputStream stream)
    throws IOException
  {
    if (!super.read(stream)) {
      return false;
    }

    if (this.majorAxis == null) {
      this.majorAxis = new PAN_CtlPoint();
    }
    if (this.minorAxis == null) {
      this.minorAxis = new PAN_CtlPoint();
    }
    PAN_CtlPoint minorAxis = this.minorAxis;
    this.center = stream.readPoint(this.center);
    minorAxis = stream.readPoint(minorAxis);
    this.majorAxis = stream.readPoint(this.majorAxis);

    this.majorRadius = stream.readDouble();
    this.minorRadius = stream.readDouble();

    double startArc = stream.readDouble();
    double endArc = stream.readDouble();

    // The cross product uses the major axis before it is scaled on the next line; the result is
    // stretched by majorRadius/minorRadius, e.g. radii 4 and 2 double it, and the major axis is
    // then stretched by majorRadius.
    this.minorAxis = minorAxis.cross(this.majorAxis).scale(this.majorRadius / this.minorRadius);
    this.majorAxis.scale(this.majorRadius);

    this.startAngle = Maths.arcParameterToAngle(startArc, this.minorRadius);
    this.endAngle = Maths.arcParameterToAngle(endArc, this.minorRadius);

    // Points are sampled from the raw parameters, before the wrap below changes endArc; e.g. start
    // 5 and end 1 are sampled between 5 and 1, while the length is measured from 5 to about 7.28.
    generatePoints(startArc, endArc);
    if (startArc > endArc) {
      // When the start parameter exceeds the end, a full turn (2π) is added to the end so the
      // length covers the wrapped span.
      endArc += 6.283185307179586D;
    }
    this.arcLength = Maths.getArcLength(this.majorRadius, this.minorRadius, startArc, endArc, true);

    return true;
  }

  private void generatePoints(double radian1, double radian2) {
    double delta = 0.17453292519943295D;

    // Spans at or above this threshold use the default step; a shorter span is split into eight
    // equal steps, e.g. a span of 0.8 gives a step of 0.1.
    if (Math.abs(radian1 - radian2) < 1.396262005332062D)
    {
      delta = Math.abs(radian1 - radian2) / 8.0D;
    }

    Enumeration e = Maths.getArcPointsFromParams(this.center, this.majorAxis, this.minorAxis, radian1, radian2, delta);

    // Existing array slots are refilled first, and points left over go to a list from which a
    // larger array of i plus the leftover count is built. E.g. a 10-slot array with 14 generated
    // points becomes a 14-slot array, while 6 points keep the 10-slot array with pointCount 6.
    int i = 0;
    if (this.points != null) {
      for (i = 0; (i < this.points.length) && (e.hasMoreElements()); i++) {
        this.points[i] = new PAN_CtlPoint((PAN_CtlPoint)e.nextElement());
      }
    }
    if (e.hasMoreElements()) {
      ArrayList newPts = new ArrayList();
      while (e.hasMoreElements()) {
        PAN_CtlPoint p = new PAN_CtlPoint((PAN_CtlPoint)e.nextElement());
        newPts.add(p);
      }
      int newSize = i + newPts.size();
      PAN_CtlPoint[] newPoints = new PAN_CtlPoint[newSize];
      if ((this.points != null) && (i > 0)) {
        System.arraycopy(this.points, 0, newPoints, 0, i);
      }
      Iterator iter = newPts.iterator();
      for (int count = i; (count < newSize) && (iter.hasNext()); count++) {
        newPoints[count] = ((PAN_CtlPoint)iter.next());
      }
      this.points = newPoints;
      this.pointCount = newSize;
    }
    else {
      this.pointCount = i;
    }
  }

  public double getLength() {
    return this.arcLength;
  }

  public void accept(PrimitiveVisitor v) {
    v.visit(this);
  }

  public boolean isSolid() {
    return false;
  }

  public int getType() {
    return 2;
  }

  public PAN_CtlPoint getCenter(PAN_CtlPoint newCenter)
  {
    if (newCenter == null) {
      newCenter = new PAN_CtlPoint();
    }
    newCenter.setPoint(this.center);
    return newCenter;
  }

  public PAN_CtlPoint getMajorAxis(PAN_CtlPoint newAxis)
  {
    if (newAxis == null) {
      newAxis = new PAN_CtlPoint();
    }
    newAxis.setPoint(this.majorAxis);
    return newAxis;
  }

  public PAN_CtlPoint getMinorAxis(PAN_CtlPoint newAxis)
  {
    if (newAxis == null) {
      newAxis = new PAN_CtlPoint();
    }
    newAxis.setPoint(this.minorAxis);
    return newAxis;
  }

  public double getStartAngle()
  {
    return this.startAngle;
  }

  public double getEndAngle()
  {
    return this.endAngle;
  }
}
