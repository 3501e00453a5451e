/*
 * Builds a path on a java.awt.geom.GeneralPath from moves, lines, curves and glyph outlines, and
 * measures area and perimeter on a copy flattened to line segments. Transform2D values reach the
 * path through AwtShapeConverter as AffineTransforms.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.CPathIterator;
import com.melsanor.graphics2d.Transform2D;

import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/**
 * CGeneralPath based on java.awt.geom.GeneralPath.
 */
class AwtGeneralPath extends AwtShapeWrapper implements CGeneralPath
{
	/**
	 * Curves are flattened to lines within this distance for area and perimeter.
	 */
	private static final double FLATNESS = 0.01;

	private transient GeneralPath path;

	AwtGeneralPath(int rule)
	{
		path = new GeneralPath(rule);
	}

	Shape getAwtShape()
	{
		return path;
	}

	public int getType()
	{
		return TYPE_PATH;
	}

	public void moveTo(double x, double y)
	{
		path.moveTo(x, y);
	}

	public void lineTo(double x, double y)
	{
		path.lineTo(x, y);
	}

	public void quadTo(double x1, double y1, double x2, double y2)
	{
		path.quadTo(x1, y1, x2, y2);
	}

	public void curveTo(double x1, double y1, double x2, double y2, double x3, double y3)
	{
		path.curveTo(x1, y1, x2, y2, x3, y3);
	}

	public void closePath()
	{
		path.closePath();
	}

	public void appendOutline(GlyphVector glyphs, double x, double y, boolean connect)
	{
		// The position is cut to float precision; connect true joins the outline to the current
		// end point.
		path.append(glyphs.getOutline((float)x, (float)y), connect);
	}

	public void reset()
	{
		path.reset();
	}

	public int getWindingRule()
	{
		return path.getWindingRule();
	}

	public void transform(Transform2D transform)
	{
		path.transform(new AwtShapeConverter().toAffineTransform(transform));
	}

	public void translate(double dx, double dy)
	{
		path.transform(AffineTransform.getTranslateInstance(dx, dy));
	}

	public CPathIterator getPathIterator(Transform2D transform)
	{
		AffineTransform at = new AwtShapeConverter().toAffineTransform(transform);
		return new AwtPathIterator(path.getPathIterator(at));
	}

	/**
	 * Sum of the signed areas (shoelace formula) of the flattened sub-paths.
	 */
	public double getArea()
	{
		double area = 0.0;
		double[] c = new double[6];
		double startX = 0, startY = 0, lastX = 0, lastY = 0;
		for ( PathIterator i = path.getPathIterator(null, FLATNESS); !i.isDone(); i.next() )
		{
			int type = i.currentSegment(c);
			if ( type == PathIterator.SEG_MOVETO )
			{
				// Adds the closing edge of the previous sub-path; before the first move all values
				// are 0, so this adds 0.
				area += lastX * startY - startX * lastY;
				startX = lastX = c[0];
				startY = lastY = c[1];
			}
			else
			{
				if ( type == PathIterator.SEG_CLOSE )
				{
					// A close carries no coordinates, so the start goes into c to count the edge
					// back to it.
					c[0] = startX;
					c[1] = startY;
				}
				// Shoelace term for the edge from last to c: for the square
				// (0,0),(1,0),(1,1),(0,1) the terms are 0, 1, 1, 0, so the area is 2 / 2 = 1; the
				// reversed order gives -1.
				area += lastX * c[1] - c[0] * lastY;
				lastX = c[0];
				lastY = c[1];
			}
		}
		// Closes a last sub-path that lacks a close segment; after a close, last equals start and
		// this adds 0.
		area += lastX * startY - startX * lastY;
		return area / 2.0;
	}

	public double getPerimeter()
	{
		double length = 0.0;
		double[] c = new double[6];
		double startX = 0, startY = 0, lastX = 0, lastY = 0;
		for ( PathIterator i = path.getPathIterator(null, FLATNESS); !i.isDone(); i.next() )
		{
			int type = i.currentSegment(c);
			if ( type == PathIterator.SEG_MOVETO )
			{
				startX = lastX = c[0];
				startY = lastY = c[1];
				continue;
			}
			// Open sub-paths are not closed here, unlike in getArea; only a close segment adds the
			// edge back to the start.
			if ( type == PathIterator.SEG_CLOSE )
			{
				c[0] = startX;
				c[1] = startY;
			}
			length += Math.sqrt((c[0] - lastX) * (c[0] - lastX) + (c[1] - lastY) * (c[1] - lastY));
			lastX = c[0];
			lastY = c[1];
		}
		return length;
	}

	public String toString()
	{
		return "AwtGeneralPath " + getBounds();
	}
}
