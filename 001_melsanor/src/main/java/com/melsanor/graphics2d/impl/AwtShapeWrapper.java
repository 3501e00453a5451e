/*
 * Answers bounds, containment and intersection queries for subclasses by delegating to the
 * java.awt.Shape that getAwtShape returns, first turning point, dimension and rectangle arguments
 * into plain x, y, width and height.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * PAN_Shape queries answered by a wrapped java.awt.Shape.
 */
abstract class AwtShapeWrapper implements PAN_Shape
{
	abstract Shape getAwtShape();

	public PAN_Rectangle getBounds()
	{
		return getBounds(null);
	}

	public PAN_Rectangle getBounds(PAN_Rectangle rtrn)
	{
		// getBounds2D is not required to be the smallest enclosing box, so the result may be loose
		// for curves.
		Rectangle2D b = getAwtShape().getBounds2D();
		// Fills rtrn when given, so callers can reuse one rectangle; otherwise a new one is
		// returned.
		if ( rtrn == null )
			rtrn = new PAN_Rectangle();
		rtrn.setRectangle(b.getX(), b.getY(), b.getWidth(), b.getHeight());
		return rtrn;
	}

	public boolean contains(double x, double y)
	{
		return getAwtShape().contains(x, y);
	}

	public boolean contains(PAN_CtlPoint p)
	{
		return contains(p.x, p.y);
	}

	public boolean contains(double x, double y, double w, double h)
	{
		return getAwtShape().contains(x, y, w, h);
	}

	public boolean contains(PAN_CtlPoint p, PAN_CtlDimensions d)
	{
		return contains(p.x, p.y, d.getWidth(), d.getHeight());
	}

	public boolean contains(PAN_Rectangle r)
	{
		return contains(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	public boolean intersects(double x, double y, double w, double h)
	{
		return getAwtShape().intersects(x, y, w, h);
	}

	public boolean intersects(PAN_CtlPoint p, PAN_CtlDimensions d)
	{
		return intersects(p.x, p.y, d.getWidth(), d.getHeight());
	}

	public boolean intersects(PAN_Rectangle r)
	{
		return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	public void translate(PAN_CtlPoint p)
	{
		// Only x and y are used; the point's z is ignored by the two-argument translate that
		// subclasses supply.
		translate(p.x, p.y);
	}
}
