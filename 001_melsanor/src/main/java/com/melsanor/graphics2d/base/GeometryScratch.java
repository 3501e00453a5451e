/*
 * Holds one preallocated set of geometry objects that callers borrow as temporary storage instead
 * of allocating new ones on each call. The set is two array points, five polygons, four points,
 * two rectangles, a line, an AWT polygon, a dimensions object and a transform. Every getter
 * returns the same instance on each call, so a value written by one user is overwritten by the
 * next. For example, TextRenderer copies the state transform into the transform slot and writes
 * into the point and dimensions slots while drawing text.
 */
package com.melsanor.graphics2d.base;

import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;

import java.awt.Polygon;

public class GeometryScratch
{
  private PAN_CtlPoint[] points;
  private PAN_CtlPolygon polygon1;
  private PAN_CtlPolygon polygon2;
  private PAN_CtlPolygon polygon3;
  private PAN_CtlPolygon polygon4;
  private PAN_CtlPolygon polygon5;

  private PAN_CtlPoint point1;
  private PAN_CtlPoint point2;
  private PAN_CtlPoint point3;
  private PAN_CtlPoint point4;

  private PAN_Rectangle rectangle1;
  private PAN_Line line;
  private PAN_Rectangle rectangle2;
  private Polygon awtPolygon;
  private PAN_CtlDimensions dimensions;
  private Transform2D transform;

  public GeometryScratch()
  {
    // The array has exactly two slots, and the constructor fills both at the end, so callers never
    // see a null element.
    this.points = new PAN_CtlPoint[2];

    this.polygon1 = new PAN_CtlPolygon();
    this.polygon2 = new PAN_CtlPolygon();
    this.polygon3 = new PAN_CtlPolygon();
    this.polygon4 = new PAN_CtlPolygon();
    this.polygon5 = new PAN_CtlPolygon();

    this.point1 = new PAN_CtlPoint();
    this.point2 = new PAN_CtlPoint();
    this.point3 = new PAN_CtlPoint();
    this.point4 = new PAN_CtlPoint();

    this.rectangle1 = new PAN_Rectangle();
    this.line = new PAN_Line();
    this.rectangle2 = new PAN_Rectangle();
    this.awtPolygon = new Polygon();
    this.dimensions = new PAN_CtlDimensions();
    this.transform = new Transform2D();

    this.points[0] = new PAN_CtlPoint();
    this.points[1] = new PAN_CtlPoint();
  }

  /**
   * Returns the live array rather than a copy, so callers write into its two points in place.
   */
  public PAN_CtlPoint[] getPoints() { return this.points; }

  public PAN_CtlPoint getPoint1() {
    return this.point1; }

  public PAN_CtlPoint getPoint2() {
    return this.point2; }

  public PAN_CtlPoint getPoint3() {
    return this.point3; }

  public PAN_CtlPoint getPoint4() {
    return this.point4; }

  public PAN_Rectangle getRectangle2() {
    return this.rectangle2; }

  public PAN_Line getLine() {
    return this.line;
  }
  public PAN_Rectangle getRectangle1() {
    return this.rectangle1; }

  public PAN_CtlPolygon getPolygon1() {
    return this.polygon1; }

  public PAN_CtlPolygon getPolygon2() {
    return this.polygon2; }

  public PAN_CtlPolygon getPolygon3() {
    return this.polygon3; }

  public PAN_CtlPolygon getPolygon4() {
    return this.polygon4; }

  public PAN_CtlPolygon getPolygon5() {
    return this.polygon5; }

  public Polygon getAwtPolygon() {
    return this.awtPolygon; }

  public PAN_CtlDimensions getDimensions() {
    return this.dimensions; }

  /**
   * TextRenderer.drawText overwrites this transform with the current state transform on every
   * call, so its contents last only until the next text draw.
   */
  public Transform2D getTransform() {
    return this.transform;
  }
}
