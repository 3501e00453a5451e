/*
 * Holds a cone-like entry read from a stream as origin, axis, reference direction, integer flags
 * and a scale. Point queries all return the origin and tangent queries all return the axis, while
 * getPoints builds two points along the axis and the lengths come from the axis norm.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

public class ConePrimitive extends Primitive
{
  private PAN_CtlPoint origin = new PAN_CtlPoint();
  private PAN_CtlPoint axis = new PAN_CtlPoint();
  private PAN_CtlPoint referenceDirection = new PAN_CtlPoint();
  private int flags = 0;
  private double scale = 0.0D;

  public ConePrimitive()
  {
  }

  public ConePrimitive(ConePrimitive source)
  {
    super(source);

    // Assignment shares the source's point objects, so changing a point through one primitive is
    // visible in the other until read assigns new references.
    this.origin = source.origin;
    this.axis = source.axis;
    this.referenceDirection = source.referenceDirection;
    this.flags = source.flags;
    this.scale = source.scale;
  }

  public Primitive copy() {
    return new ConePrimitive(this);
  }

  public PAN_CtlPoint[] getPoints() {
    // Returns origin + 0.5·axis and origin − axis; e.g. origin (0,0,0) and axis (0,0,2) give
    // (0,0,1) and (0,0,−2).
    PAN_CtlPoint[] points = new PAN_CtlPoint[2];
    points[0] = new PAN_CtlPoint(this.origin);
    points[0].x += this.axis.x * 0.5D;
    points[0].y += this.axis.y * 0.5D;
    points[0].z += this.axis.z * 0.5D;
    points[1] = new PAN_CtlPoint(this.origin);
    points[1].x -= this.axis.x;
    points[1].y -= this.axis.y;
    points[1].z -= this.axis.z;
    return points;
  }

  public int getPointCount() {
    return 1;
  }

  public int getParamCount()
  {
    return 0;
  }

  public int[] getParamIndices() {
    return new int[] { 0 };
  }

  public PAN_CtlPoint getOrigin(PAN_CtlPoint newOrigin) {
    if (newOrigin == null) {
      newOrigin = new PAN_CtlPoint();
    }
    newOrigin.setPoint(this.origin);
    return newOrigin;
  }

  public PAN_CtlPoint getAxis(PAN_CtlPoint newAxis) {
    if (newAxis == null) {
      newAxis = new PAN_CtlPoint();
    }
    newAxis.setPoint(this.axis);
    return newAxis;
  }

  public void accept(PrimitiveVisitor v) {
    v.visit(this);
  }

  public boolean isSolid() {
    return false;
  }

  public PAN_CtlPoint getReference(PAN_CtlPoint newReference) {
    if (newReference == null) {
      newReference = new PAN_CtlPoint();
    }
    newReference.setPoint(this.referenceDirection);
    return newReference;
  }

  public int getFlags() {
    return this.flags;
  }

  public double getScale() {
    return this.scale;
  }

  public double getAxisLength() {
    return this.axis.norm();
  }

  /**
   * Axis norm times scale, e.g. axis (3,4,0) and scale 2 give 10.
   */
  public double getScaledAxisLength() {
    return this.axis.norm() * this.scale;
  }

  /**
   * Unlike getOrigin, these point and tangent getters call setPoint on the argument directly, so
   * it must not be null.
   */
  public PAN_CtlPoint getStartPoint(PAN_CtlPoint newPoint) {
    newPoint.setPoint(this.origin);
    return newPoint;
  }

  public PAN_CtlPoint getEndPoint(PAN_CtlPoint newPoint) {
    newPoint.setPoint(this.origin);
    return newPoint;
  }

  public PAN_CtlPoint getMidPoint(PAN_CtlPoint newPoint) {
    newPoint.setPoint(this.origin);
    return newPoint;
  }

  public PAN_CtlPoint getStartTangent(PAN_CtlPoint newAxis) {
    newAxis.setPoint(this.axis);
    return newAxis;
  }

  public PAN_CtlPoint getEndTangent(PAN_CtlPoint newAxis) {
    newAxis.setPoint(this.axis);
    return newAxis;
  }

  public PAN_CtlPoint getMidTangent(PAN_CtlPoint newAxis) {
    newAxis.setPoint(this.axis);
    return newAxis;
  }

  private PAN_CtlPoint getScaledAxis(PAN_CtlPoint r, PAN_CtlPoint newAxis) {
    newAxis.setPoint(this.axis);
    return newAxis;
  }

  public boolean read(ConvertedInputStream stream)
    throws IOException
  {
    if (!super.read(stream)) {
      return false;
    }

    // Stream order after the superclass fields is origin, axis, reference direction, then flags as
    // an int and scale as a double.
    this.origin = stream.readPoint();
    this.axis = stream.readPoint();
    this.referenceDirection = stream.readPoint();

    this.flags = stream.readInt();
    this.scale = stream.readDouble();

    return true;
  }

  public double getLength()
  {
    return this.axis.norm();
  }

  public int getType()
  {
    return 8;
  }
}
