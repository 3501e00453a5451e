package com.melsanor.graphics2d.base;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.Transform2D;

import java.awt.Graphics;
import java.awt.Polygon;

/**
 * Draws shapes given in user space on a plain java.awt.Graphics, mapping them through the state
 * transform and rounding to whole device pixels. Line widths are not drawn; complex strokes are
 * drawn as their outlines.
 */
public class ShapeRenderer implements Drawer
{
  private Graphics graphics;
  private GraphicsState state;
  /**
   * Shared scratch objects: polygons and points handed out by it, including the result of
   * toDevice, are overwritten by the next call that uses them.
   */
  private GeometryScratch scratch;

  public ShapeRenderer(Graphics graphics, GraphicsState state, GeometryScratch scratch)
  {
    this.graphics = graphics;
    this.state = state;
    this.scratch = scratch;
  }

  protected Graphics getGraphics() {
    return this.graphics; }

  protected GraphicsState getState() {
    return this.state; }

  protected GeometryScratch getScratch() {
    return this.scratch; }

  /**
   * Uniform scale of the state transform.
   */
  public double getScale()
  {
    return getState().getTransform().getScaleDouble();
  }

  /**
   * Rounds each mapped vertex to the nearest device pixel. The returned Polygon is the shared
   * scratch one and holds only until the next call.
   */
  private Polygon toDevice(PAN_CtlPolygon polygon)
  {
    Transform2D tr = getState().getTransform();
    Polygon awt = getScratch().getAwtPolygon();
    // The scratch polygon keeps earlier points until reset.
    awt.reset();
    PAN_CtlPoint p = getScratch().getPoint3();
    for (int i = 0; i < polygon.npoints; i++) {
      p = tr.transform(polygon.points[i], p);
      awt.addPoint((int) Math.rint(p.x), (int) Math.rint(p.y));
    }
    return awt;
  }

  public void draw(PAN_Shape shape)
  {
    // A null shape draws nothing.
    if (shape == null) return;
    switch (shape.getType())
    {
    case PAN_Shape.TYPE_LINE:
      PAN_Line line = (PAN_Line) shape;
      drawLine(line.p1.x, line.p1.y, line.p2.x, line.p2.y);
      break;
    case PAN_Shape.TYPE_POLYGON:
      drawPolyline((PAN_CtlPolygon) shape, null, false, false);
      break;
    case PAN_Shape.TYPE_ARC:
      drawArc((PAN_Arc) shape, false);
      break;
    default:
      // Shapes without their own case are drawn as the outline of their bounding rectangle.
      Polygon p = toDevice(shape.getBounds().to2DPolygon(getScratch().getPolygon4()));
      getGraphics().drawPolygon(p);
    }
  }

  /**
   * @param scale whether complex stroke outlines close the shape
   */
  public void fill(PAN_Shape shape, boolean scale)
  {
    if (shape == null) return;
    switch (shape.getType())
    {
    case PAN_Shape.TYPE_LINE:
      // A line has no interior, so it is drawn.
      draw(shape);
      break;
    case PAN_Shape.TYPE_POLYGON:
      getGraphics().fillPolygon(toDevice((PAN_CtlPolygon) shape));
      break;
    case PAN_Shape.TYPE_ARC:
      drawArc((PAN_Arc) shape, true);
      break;
    default:
      // Other shapes fill their bounding rectangle.
      getGraphics().fillPolygon(toDevice(shape.getBounds().to2DPolygon(getScratch().getPolygon4())));
    }
  }

  /**
   * Arcs are drawn in the device bounds of their frame; rotations other than the axis flips are
   * not followed.
   */
  private void drawArc(PAN_Arc arc, boolean filled)
  {
    PAN_Rectangle frame = getScratch().getRectangle2();
    frame.setRectangle(arc.getCenterX() - arc.getWidth() / 2, arc.getCenterY() - arc.getHeight() / 2,
                       arc.getWidth(), arc.getHeight());
    Transform2D tr = getState().getTransform();
    // Device bounds of the mapped frame; under a rotation this box grows, and the arc is not
    // turned.
    PAN_Rectangle b = tr.transform(frame.to2DPolygon(getScratch().getPolygon4()),
                                   getScratch().getPolygon4()).getBounds();
    // Graphics takes whole degrees, so the angles are rounded.
    int start = (int) Math.rint(arc.getAngleStart());
    int extent = (int) Math.rint(arc.getAngleExtent());
    // PAN_Arc angles sweep opposite to AWT angles unless the transform reflects
    if (!tr.isReflected()) {
      start = -start;
      extent = -extent;
    }
    int x = (int) Math.rint(b.getX()), y = (int) Math.rint(b.getY());
    int w = (int) Math.rint(b.getWidth()), h = (int) Math.rint(b.getHeight());
    if (filled) {
      getGraphics().fillArc(x, y, w, h, start, extent);
    } else {
      getGraphics().drawArc(x, y, w, h, start, extent);
    }
  }

  public void drawPoint(double x, double y)
  {
    // A zero-length line marks a single pixel.
    drawLine(x, y, x, y);
  }

  public void drawLine(double x1, double y1, double x2, double y2)
  {
    Transform2D tr = getState().getTransform();
    PAN_CtlPoint p1 = getScratch().getPoint1();
    PAN_CtlPoint p2 = getScratch().getPoint2();
    p1.setPoint(x1, y1);
    p2.setPoint(x2, y2);
    // transform may write into its source, so the scratch points are mapped in place.
    p1 = tr.transform(p1, p1);
    p2 = tr.transform(p2, p2);
    getGraphics().drawLine((int) Math.rint(p1.x), (int) Math.rint(p1.y),
                           (int) Math.rint(p2.x), (int) Math.rint(p2.y));
  }

  public void drawPolyline(PAN_CtlPolygon line, PAN_Rectangle clipRect, boolean scale, boolean forced)
  {
    drawPolyline(line, clipRect, scale, forced, 1.0);
  }

  /**
   * A complex stroke replaces the line by its outline (closed back to the start when scale is
   * true). clipRect and forced are not needed here, as the Graphics clips.
   */
  public void drawPolyline(PAN_CtlPolygon line, PAN_Rectangle clipRect, boolean scale, boolean forced,
                           double sampleResolution)
  {
    // A null or empty line draws nothing.
    if (line == null || line.npoints == 0) return;
    CStroke stroke = getState().getStroke();
    // Only an MSComplexStroke changes the path; any other stroke draws the bare line.
    if (stroke instanceof MSComplexStroke) {
      // The outline goes into scratch polygon 5 and is replaced on the next call.
      line = ((MSComplexStroke) stroke).createOutline(line, scale, getScratch().getPolygon5(),
                                                      sampleResolution);
    }
    Polygon p = toDevice(line);
    getGraphics().drawPolyline(p.xpoints, p.ypoints, p.npoints);
  }

  public void drawRect(double x, double y, double width, double height)
  {
    PAN_Rectangle r = getScratch().getRectangle2();
    r.setRectangle(x, y, width, height);
    getGraphics().drawPolygon(toDevice(r.to2DPolygon(getScratch().getPolygon4())));
  }

  public void fillRect(double x, double y, double width, double height)
  {
    PAN_Rectangle r = getScratch().getRectangle2();
    r.setRectangle(x, y, width, height);
    getGraphics().fillPolygon(toDevice(r.to2DPolygon(getScratch().getPolygon4())));
  }

  /**
   * Draws nPols closed polygons; nPts gives the vertex count of each in Vertices.
   */
  public void drawPolyPolygon(int nPols, int[] nPts, PAN_CtlPoint[] Vertices, int nVertices)
  {
    polyPolygon(nPols, nPts, Vertices, nVertices, false);
  }

  /**
   * Fills each of the nPols polygons on its own.
   */
  public void fillPolyPolygon(int nPols, int[] nPts, PAN_CtlPoint[] Vertices, int nVertices)
  {
    polyPolygon(nPols, nPts, Vertices, nVertices, true);
  }

  private void polyPolygon(int nPols, int[] nPts, PAN_CtlPoint[] Vertices, int nVertices, boolean filled)
  {
    // One scratch polygon holds each sub-polygon in turn.
    PAN_CtlPolygon poly = getScratch().getPolygon4();
    int index = 0;
    // Stops when Vertices runs out, cutting the last count short. Example: nPts {3, 4} with
    // nVertices 5 draws a triangle, then a two-point polygon.
    for (int i = 0; i < nPols && index < nVertices; i++) {
      int count = Math.min(nPts[i], nVertices - index);
      // Cleared first so points of the previous polygon do not carry over.
      poly.npoints = 0;
      for (int j = 0; j < count; j++) {
        PAN_CtlPoint v = Vertices[index + j];
        poly.addPoint(v.x, v.y, v.z);
      }
      index += count;
      Polygon p = toDevice(poly);
      if (filled) {
        getGraphics().fillPolygon(p);
      } else {
        getGraphics().drawPolygon(p);
      }
    }
  }
}
