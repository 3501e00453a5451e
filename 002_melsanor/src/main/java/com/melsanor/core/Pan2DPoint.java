/*
 * Lets a bare point act as a 2D geometry: it contains only a point with exactly equal x and y,
 * with no tolerance, and reports one bounding geometry, a copy of itself.
 */
package com.melsanor.core;

import java.io.Serializable;

public class Pan2DPoint extends PAN_CtlPoint implements Pan2DGeometry, Serializable
{
	// Serialization fields
	static final long serialVersionUID = 4501033877037234770L;

	private int m_layerIndex = -1;

	public int getGeometryType()
	{
		return 1;
	}

	public boolean isFilled()
	{
		return false;
	}

	public boolean contains(PAN_CtlPoint p)
	{
		return (x == p.x && y == p.y);
	}

	public int getNumBoundingGeometries()
	{
		return 1;
	}


	public Pan2DGeometry getBoundingGeometry(int whichItem, Pan2DGeometryPool pool)
	{
		// Fills a point from the pool with these coordinates instead of returning this.
		Pan2DPoint p = pool.getPoint();
		
		p.setPoint(x, y);
		
		return p;
	}

	public void accept(Pan2DGeometryVisitor visitor)
	{
		visitor.visitPoint(this);
	}

	public void setLayerIndex(int idx)
	{
		m_layerIndex = idx;
	}

	public int getLayerIndex()
	{
		return m_layerIndex;
	}

	/**
	 * Thickness is not stored; getThickness always reports -1, the value other geometries use for
	 * unset.
	 */
	public void setThickness(double d)
	{
		// currently point is not supported
	}

	public double getThickness()
	{
		// currently point is not supported
		return -1.0;
	}

}
