package com.melsanor.core;

import java.io.Serializable;

/** A 2D geometry backed by a PAN_Shape path.
 */
public class Pan2DPath implements Pan2DGeometry, Serializable
{
	private PAN_Shape m_path = null;
	private double m_thickness = -1.0;
	private int m_layerIndex = -1;

	public Pan2DPath()
	{
		// default constructor
	}

	public Pan2DPath(PAN_Shape shape)
	{
		m_path = shape;
	}

	public PAN_Shape GetInternalShape()
	{
		return m_path;
	}

	/* (non-Javadoc)
	 * @see com.melsanor.core.Pan2DGeometry#getGeometryType()
	 */
	public int getGeometryType()
	{
		return 128;
	}

	/* (non-Javadoc)
	 * @see com.melsanor.core.Pan2DGeometry#isFilled()
	 */
	public boolean isFilled()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.melsanor.core.Pan2DGeometry#contains(com.melsanor.core.PAN_CtlPoint)
	 */
	public boolean contains(PAN_CtlPoint p)
	{
		// A path built with the default constructor has no shape and contains nothing.
		if (m_path == null)
			return false;
		return m_path.contains(p);
	}

	/* (non-Javadoc)
	 * @see com.melsanor.core.Pan2DGeometry#getNumBoundingGeometries()
	 */
	public int getNumBoundingGeometries()
	{
		// Reports no bounding geometries, so callers never reach getBoundingGeometry, which
		// returns null.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.melsanor.core.Pan2DGeometry#getBoundingGeometry(int, com.melsanor.core.Pan2DGeometryPool)
	 */
	public Pan2DGeometry getBoundingGeometry(int which, Pan2DGeometryPool pool)
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.melsanor.core.Pan2DGeometry#accept(com.melsanor.core.Pan2DGeometryVisitor)
	 */
	public void accept(Pan2DGeometryVisitor visitor)
	{
		visitor.visitPath(this);
	}

	/* (non-Javadoc)
	 * @see com.melsanor.core.Pan2DGeometry#setLayerIndex(int)
	 */
	public void setLayerIndex(int idx)
	{
		m_layerIndex = idx;
	}

	/* (non-Javadoc)
	 * @see com.melsanor.core.Pan2DGeometry#getLayerIndex()
	 */
	public int getLayerIndex()
	{
		return m_layerIndex;
	}

	/* (non-Javadoc)
	 * @see com.melsanor.core.Pan2DGeometry#setThickness(double)
	 */
	public void setThickness(double d)
	{
		m_thickness = d;
	}

	/* (non-Javadoc)
	 * @see com.melsanor.core.Pan2DGeometry#getThickness()
	 */
	public double getThickness()
	{
		return m_thickness;
	}

}
