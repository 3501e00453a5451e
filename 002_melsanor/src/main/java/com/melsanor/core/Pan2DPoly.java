package com.melsanor.core;

import java.io.Serializable;

/**
 * Polyline over the inherited points array; segments join consecutive points only, with no
 * implicit last-to-first edge.
 */
public class Pan2DPoly extends PAN_CtlPolygon implements Pan2DGeometry, Serializable
{
	// Serialization fields
	static final long serialVersionUID = -5131478950222897713L;

	private boolean isClosed = false;		// true if the poly is closed
	private byte fillMode = 0;				// 0 = default no fill
	private int m_layerIndex = -1;
	private double m_thickness = -1.0;

	public Pan2DPoly()
	{
		super();
	}

	public int getGeometryType()
	{
		return 8;
	}

	public boolean isClosed()
	{
		return isClosed;
	}

	public void setClosed(boolean flag)
	{
		isClosed = flag;
	}

	public void setFillMode(byte fillMode)
	{
		this.fillMode = fillMode;
	}

	public byte getFillMode()
	{
		return fillMode;
	}

	/**
	 * Always false, whatever fill mode is set.
	 */
	public boolean isFilled()
	{
		return false;
	}
		
	/**
	 * Points on any segment count as inside; the interior is tested by an even-odd crossing count
	 * only when the poly is closed and has a nonzero fill mode.
	 */
	public boolean contains(PAN_CtlPoint p)
	{
		boolean doclosure = (getFillMode() != 0 && isClosed());

		int cnt = 0;
		int numPoints = getNumPoints();
		for (int ii = 0; ii < numPoints - 1; ++ii)	// go through each segment
		{
			PAN_CtlPoint sp = points[ii];
			PAN_CtlPoint pp = points[ii + 1];

			// order the segment end points so that sp has the smaller y
			if (pp.y < sp.y)
			{
				PAN_CtlPoint temp = sp;
				sp = pp;
				pp = temp;
			}

			// look at vector cross product to see if left or right turn
			double cross = (p.x - sp.x ) * (pp.y - sp.y) - (pp.x - sp.x) * (p.y - sp.y);

			// check if point is on line
			double nsqrd = (sp.x - pp.x) * (sp.x - pp.x) + (sp.y - pp.y) * (sp.y - pp.y);
			// A zero-length segment makes nsqrd zero; the test then passes and param becomes NaN,
			// which fails both range checks.
			if (Math.abs(cross) <= 1e-7 * nsqrd)
			{
				double param = ((p.x - sp.x) * (pp.x - sp.x) + (p.y - sp.y) * (pp.y - sp.y)) / nsqrd;
				if (param >= -1e-7 && param <= 1.0000001)
					return true;
			}

			// now check if overlapping line w.r.t. y axis and to the left to test for inside
			if (doclosure && cross < 0 && p.y < pp.y && p.y >= sp.y)
				++cnt;		// keep track of how many times line crosses the enclosure
		}

		return (cnt % 2) != 0;		// return if odd number of times
	}

	/**
	 * One line per consecutive pair; with no points this gives -1.
	 */
	public int getNumBoundingGeometries()
	{
		return getNumPoints() - 1;
	}

	public Pan2DGeometry getBoundingGeometry(int whichItem, Pan2DGeometryPool pool)
	{
		Pan2DLine l = pool.getLine();

		l.p1.setPoint(points[whichItem]);
		l.p2.setPoint(points[whichItem + 1]);
		l.setInfinite((byte) 0);

		return l;
	}

	public void accept(Pan2DGeometryVisitor visitor)
	{
		visitor.visitPoly(this);
	}

	public void setLayerIndex(int idx)
	{
		m_layerIndex = idx;
	}

	public int getLayerIndex()
	{
		return m_layerIndex;
	}

	public void setThickness(double d)
	{
		m_thickness = d;
	}

	public double getThickness()
	{
		return m_thickness;
	}

	public String toString()
	{
		return "Pan2DPoly, closed = " + isClosed() + " fill = " + getFillMode() + " polygon = " + super.toString();
	}
}
