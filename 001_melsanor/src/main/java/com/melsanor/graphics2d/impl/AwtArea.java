/*
 * Wraps a java.awt.geom.Area so union, difference, intersection, exclusive or, reset and
 * translation change it in place, while bounds and hit tests come from the base wrapper through
 * getAwtShape.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CArea;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

/**
 * CArea based on java.awt.geom.Area.
 */
class AwtArea extends AwtShapeWrapper implements CArea
{
	private transient Area area;

	/**
	 * A shape with no AWT equivalent (e.g. a polygon of one point) gives an empty area.
	 */
	AwtArea(PAN_Shape shape)
	{
		Shape awtShape = new AwtShapeConverter().toAwtShape(shape);
		// The converter returns null for a shape with no AWT form; starting from an empty Area
		// keeps area non-null for every later call.
		area = (awtShape != null) ? new Area(awtShape) : new Area();
	}

	AwtArea(Shape shape)
	{
		area = new Area(shape);
	}

	Shape getAwtShape()
	{
		return area;
	}

	public int getType()
	{
		return TYPE_AREA;
	}

	public void add(CArea other)
	{
		// The cast requires other to be an AwtArea, else ClassCastException.
		area.add(((AwtArea)other).area);
	}

	public void subtract(CArea other)
	{
		area.subtract(((AwtArea)other).area);
	}

	public void intersect(CArea other)
	{
		area.intersect(((AwtArea)other).area);
	}

	public void exclusiveOr(CArea other)
	{
		area.exclusiveOr(((AwtArea)other).area);
	}

	public void reset()
	{
		area.reset();
	}

	public void translate(double dx, double dy)
	{
		area.transform(AffineTransform.getTranslateInstance(dx, dy));
	}

	public String toString()
	{
		return "AwtArea " + getBounds();
	}
}
