package com.melsanor.core;

import java.io.Serializable;

/**
 * Line stored as two points from PAN_Line: p1 is the origin and p2 is origin plus direction.
 */
public class Pan2DLine extends PAN_Line implements Pan2DGeometry, Serializable
{ 
	// Serialization fields
	static final long serialVersionUID = -968825458789994283L;

	/**
	 * 0 means a segment from p1 to p2, 1 an infinite line, 2 a ray starting at p1.
	 */
	private byte m_infinite;

	private int m_layerIndex = -1;
	private double m_thickness = -1.0;

	/**
	 * Constructor for Pan2DLine. Creates a finite line with origin 
	 * at (0, 0) and direction vector of (1, 0, 0).
	 * 
	 */	
	public Pan2DLine()
	{
		this(new PAN_CtlPoint(), new PAN_CtlPoint(1.0, 0.0, 0.0), (byte) 0);
	}

	/**
	 * Creates a line with the given origin point, direction vector,
	 * and infinite flag.
	 * 
	 * @param origin a point
	 * @param direction a vector
	 * @param infFlag the infinite flag
	 */
	public Pan2DLine(PAN_CtlPoint origin, PAN_CtlPoint direction, byte infFlag)
	{
		super(origin.x, origin.y, origin.x + direction.x, origin.y + direction.y);
		m_infinite = infFlag;
	}
	/**
	 *  Sets the line to have a new origin point, direction vector, and infinite flag.
	 *
	 * @param origin a point
	 * @param direction a vector
	 * @param infFlag the infinite flag
	 */	
	public void setLine(PAN_CtlPoint origin, PAN_CtlPoint direction, byte infFlag)
	{
		p1.setPoint(origin.x, origin.y);
		p2.setPoint(origin.x + direction.x, origin.y + direction.y);
		m_infinite = infFlag;
	}


	/**
	 *  Sets this line to have the same x and y coordinates of the PAN_Line argument
	 *  and updates the m_infinite flag based on the infiniteStartPoint and
	 *  infiniteEndPoint parameters.
	 *
	 * @param line  the line
	 * @param infiniteStartPoint  true if start point is at infinity
	 * @param infiniteEndPoint    if end point is at infinity
	 */	
	public void setLine(PAN_Line line, boolean infiniteStartPoint, boolean infiniteEndPoint)
	{
		super.setLine(line);

		// The case of an infinite start with a finite end matches no branch and leaves the
		// previous flag unchanged.
		if (!infiniteStartPoint && !infiniteEndPoint)
			m_infinite = 0;
		else if (!infiniteStartPoint && infiniteEndPoint)
			m_infinite = 2;
		else if (infiniteStartPoint && infiniteEndPoint)
			m_infinite = 1;
	}

	public int getGeometryType()
	{
		return 2;
	}

	
	/**
     *  Sets the <code>Pan2DLine</code>'s infinite flag
     *
     * @param infFlag the flag
     */
	public void setInfinite(byte infFlag)
	{
		m_infinite = infFlag;
	}

	public byte getInfinite()
	{
		return m_infinite;
	}

	/**
	 *  Sets the <code>Pan2DLine</code>'s origin.
	 *
	 * @param p  the origin point of the <code>Pan2DLine</code>
	 */
	public void setOrigin(PAN_CtlPoint p)
	{
		if (p1 == null)
			p1 = new PAN_CtlPoint();

		p1.setPoint(p);
	}

	/**
	 *  Gets a copy of the <code>Pan2DLine</code>'s origin.
	 *
	 * @return a copy of the <code>Pan2DLine</code>'s origin
	 */
	public PAN_CtlPoint getOrigin()
	{
		return getOrigin(null);
	}

	/**
	 *  Sets p to the <code>Pan2DLine</code>'s origin.
	 *
	 * @param p  sets p to the origin point of the  <code>Pan2DLine</code>
	 * @return   returns the parameter p. If p is null, new PAN_CtlPoint is created with value
	 * of the origin point.
	 */
	public PAN_CtlPoint getOrigin(PAN_CtlPoint p)
	{
		if (p == null)
			p = new PAN_CtlPoint();

		p.setPoint(p1);

		return p;
	}


	/**
	 *  Sets the <code>Pan2DLine</code>'s direction vector.
	 *
	 * @param v  the direction vector
	 */
	public void setDirection(PAN_CtlPoint v)
	{
		// The direction is stored relative to the origin, so the origin has to exist first.
		if (p1 == null)
			throw new NullPointerException("Origin is null");

		if (p2 == null)
			p2 = new PAN_CtlPoint();

		p2.setPoint(p1.x + v.x, p1.y + v.y);
	}


	/**
	 *  Gets a copy of the <code>Pan2DLine</code>'s direction vector.
	 *
	 * @return   a copy of the direction vector as a PAN_CtlPoint
	 */
	public PAN_CtlPoint getDirection()
	{
		return getDirection(null);
	}

	/**
	 *  Sets v to the <code>Pan2DLine</code>'s direction vector.
	 *
	 * @param v  receives the direction vector of the <code>Pan2DLine</code>
	 * @return   returns the parameter v. If v is null, new PAN_CtlPoint is created with value
	 * of the direction point.
	 */
	public PAN_CtlPoint getDirection(PAN_CtlPoint v)
	{
		if (v == null)
			v = new PAN_CtlPoint();

		v.setPoint(p2.x - p1.x, p2.y - p1.y);

		return v;
	}
	

	/**
	* Gets the starting point of this line.

	* @return the starting point.
	*/
	public PAN_CtlPoint getStartPoint()
	{
		return getP1();
	}

	/**
	 * Gets the end point of this line.

	 * @return the end point.
	 */
	public PAN_CtlPoint getEndPoint()
	{
		return getP2();
	}

	public boolean isFilled()
	{
		return false;
	}

	public boolean contains(PAN_CtlPoint p)
	{
		// If the direction is nearly zero, compare against the origin only.
		if (Math.abs(p2.x - p1.x) < 1e-7 && Math.abs(p2.y - p1.y) < 1e-7)
			return (p.x == p1.x && p.y == p1.y);

		// use infinite flags to determine what part of line to test
		// segment (0), infinite line (1) or ray (2)
		double cross = (p2.x - p1.x) * (p.y - p1.y) - (p2.y - p1.y) * (p.x - p1.x);
		double nsqrd = (p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y) * (p2.y - p1.y);

		// Cross product scaled by the squared length: about 1e-7 times the perpendicular distance
		// times the length.
		if (Math.abs(cross) > 1e-7 * nsqrd)		// not in infinite line
			return false;

		if (m_infinite != 1)	// no infinite parameter for line test
		{
			// Projection parameter along p1 to p2: 0 at p1, 1 at p2; the small tolerances admit
			// rounding at the ends.
			double param = ((p.x - p1.x) * (p2.x - p1.x) + (p.y - p1.y) * (p2.y - p1.y)) / nsqrd;

			if (m_infinite == 0 && (param < -1e-7 || param > 1.0000001))
				return false;
			if (m_infinite == 2 && param < -1e-7)
				return false;
		}
		// m_infinite = 1 means point is assumed to be within infinite range, so return true
		return true;
	}

	/**
	 * A segment is bounded by its two end points, a ray by its start point, and an infinite line
	 * by itself.
	 */
	public int getNumBoundingGeometries()
	{
		if (m_infinite == 0)
			return 2;
		else
			return 1;
	}

	public Pan2DGeometry getBoundingGeometry(int whichItem, Pan2DGeometryPool pool)
	{
		if (m_infinite == 0)
		{
			Pan2DPoint p = pool.getPoint();

			if (whichItem == 0)
				p.setPoint(p1);
			else
				p.setPoint(p2);

			return p;
		}
		else if (m_infinite == 2)
		{
			Pan2DPoint p = pool.getPoint();
			p.setPoint(p1);			
			return p;
		}
		Pan2DLine l = pool.getLine();

		l.p1.setPoint(p1);
		l.p2.setPoint(p2);
		l.m_infinite = m_infinite;

		return l;
	}

	public void accept(Pan2DGeometryVisitor visitor)
	{
		visitor.visitLine(this);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object anObject)
	{
		if (anObject instanceof Pan2DLine)
		{
			Pan2DLine line = (Pan2DLine) anObject;
			// Compares copies of origin and direction, so the result depends on
			// PAN_CtlPoint.equals; hashCode is not overridden to match.
			return (getInfinite() == line.getInfinite() && getOrigin().equals(
					line.getOrigin()) && getDirection().equals(line.getDirection()));
		}

		return false;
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
		return "Pan2DLine : infinite: " + getInfinite() + ", origin:" + getOrigin()
				+ ", direction = " + getDirection() + ", endpoint:" + getEndPoint();
	}
}
