/*
 * Replaces the pixel-rounding drawing of the base renderer with Java 2D: each user-space shape,
 * line or polyline is mapped through the state transform, turned into an AWT shape by
 * AwtShapeConverter and passed to Graphics2D draw or fill, keeping sub-pixel coordinates. Points
 * and polygons come from GeometryScratch and are reused, so each call overwrites what the last one
 * left there.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.graphics2d.base.GeometryScratch;
import com.melsanor.graphics2d.base.GraphicsState;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
 * Draws shapes with the Java 2D API, using the stroke and paint set on the Graphics2D.
 */
class ShapeRenderer extends com.melsanor.graphics2d.base.ShapeRenderer
{
	private final AwtShapeConverter converter;

	ShapeRenderer(Graphics graphics, GraphicsState state, GeometryScratch scratch,
			AwtShapeConverter converter)
	{
		super(graphics, state, scratch);
		this.converter = converter;
	}

	private Graphics2D getGraphics2D()
	{
		return (Graphics2D) getGraphics();
	}

	private Transform2D getTransform()
	{
		return getState().getTransform();
	}

	public void draw(PAN_Shape shape)
	{
		Shape s = converter.toTransformedAwtShape(shape, getTransform());
		// A null result from the converter means nothing is drawn.
		if ( s != null )
			getGraphics2D().draw(s);
	}

	public void fill(PAN_Shape shape, boolean scale)
	{
		Shape s = converter.toTransformedAwtShape(shape, getTransform());
		if ( s != null )
			getGraphics2D().fill(s);
	}

	public void drawLine(double x1, double y1, double x2, double y2)
	{
		Transform2D tr = getTransform();
		PAN_CtlPoint p1 = getScratch().getPoint1();
		PAN_CtlPoint p2 = getScratch().getPoint2();
		p1.setPoint(x1, y1);
		p2.setPoint(x2, y2);
		// Transformed in place in the scratch points, which the next call reuses.
		p1 = tr.transform(p1, p1);
		p2 = tr.transform(p2, p2);
		getGraphics2D().draw(converter.lineFrom(p1.x, p1.y, p2.x, p2.y));
	}

	/**
	 * A complex stroke replaces the line by its outline (closed back to the start when scale is
	 * true); the Graphics2D clips, so clipRect and forced are not needed.
	 */
	public void drawPolyline(PAN_CtlPolygon line, PAN_Rectangle clipRect, boolean scale,
			boolean forced, double sampleResolution)
	{
		if ( line == null || line.npoints == 0 )
			return;
		CStroke stroke = getState().getStroke();
		// The outline is written into scratch polygon 5, so from here line may point at scratch
		// storage.
		if ( stroke instanceof ComplexScaledStroke )
			line = ((ComplexScaledStroke)stroke).computeOutline(line, scale, getScratch().getPolygon5());
		// One point makes no path segment, so it goes through drawPoint, a zero-length drawLine.
		if ( line.npoints == 1 )
		{
			drawPoint(line.points[0].x, line.points[0].y);
			return;
		}
		// Polygon 4 is the destination, separate from polygon 5 that may hold the outline, so
		// source and result never overlap.
		PAN_CtlPolygon device = getTransform().transform(line, getScratch().getPolygon4());
		GeneralPath path = converter.toGeneralPath(device);
		if ( path != null )
			getGraphics2D().draw(path);
	}

	public void drawRect(double x, double y, double width, double height)
	{
		PAN_Rectangle r = getScratch().getRectangle2();
		r.setRectangle(x, y, width, height);
		// Rectangles go through draw, so they get the same conversion as other shapes, rotation
		// included.
		draw(r);
	}

	public void fillRect(double x, double y, double width, double height)
	{
		PAN_Rectangle r = getScratch().getRectangle2();
		r.setRectangle(x, y, width, height);
		fill(r, false);
	}

	public void drawPolyPolygon(int nPols, int[] nPts, PAN_CtlPoint[] Vertices, int nVertices)
	{
		getGraphics2D().draw(polyPolygon(nPols, nPts, Vertices));
	}

	/**
	 * The contours are filled together with the even-odd rule, so inner contours make holes.
	 */
	public void fillPolyPolygon(int nPols, int[] nPts, PAN_CtlPoint[] Vertices, int nVertices)
	{
		getGraphics2D().fill(polyPolygon(nPols, nPts, Vertices));
	}

	private Shape polyPolygon(int nPols, int[] nPts, PAN_CtlPoint[] Vertices)
	{
		// Built in user space from the point lists with the even-odd rule, then mapped to device
		// space at the end.
		GeneralPath path = converter.pathFromPoints(nPols, nPts, Vertices, GeneralPath.WIND_EVEN_ODD);
		path.closePath();
		return converter.toAffineTransform(getTransform()).createTransformedShape(path);
	}
}
