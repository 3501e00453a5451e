/*
 * Models a 2D elliptical arc, or a full ellipse, from a center, major and minor axis directions, a
 * radius along the major axis and a ratio that scales the minor axis, plus optional start and end
 * points and a fill mode. contains first tests a point against the ellipse equation, then, for
 * open arcs, against the chord or pie region that the fill mode selects. getNumBoundingGeometries
 * and getBoundingGeometry together give the boundary as pooled points, an unfilled arc and finite
 * lines, so callers index from zero up to below the count.
 */
package com.melsanor.core;

import java.io.Serializable;

public class Pan2DArc implements Pan2DGeometry, Serializable
{
	static final long serialVersionUID = -2023829058592649394L;

	/**
	 * Fill modes: OPEN is the curve alone, CHORD closes an open arc with the segment between its
	 * end points, and PIE closes it with the two radii to the center.
	 */
	public static final byte OPEN  = 0;
	public static final byte CHORD = 1;
	public static final byte PIE   = 2;
	
	private PAN_CtlPoint m_center;
	private PAN_CtlPoint m_majorAxis;
	private PAN_CtlPoint m_minorAxis;
	private double       m_radius;
	/**
	 * Minor-to-major scale; contains treats the minor semi-axis as m_radius * m_ratio.
	 */
	private double       m_ratio;

	/**
	 * When true, the stored start and end points are ignored and their getters return null.
	 */
	private boolean      m_isClosed;
	private PAN_CtlPoint m_start;
	private PAN_CtlPoint m_end;

	private byte m_fillMode;	// open, pie, or chord

	/**
	 * A value of -1 here and in m_thickness means unset; the copy constructor does not copy
	 * either, so copies keep these defaults.
	 */
	private int m_layerIndex = -1;
	private double m_thickness = -1.0;

	public Pan2DArc()
	{
		this(new PAN_CtlPoint(), 1.0);
	}

	/**
	 * Starts as a closed, chord-filled circle with axes along x and y; start and end stay null
	 * until set.
	 */
	public Pan2DArc(PAN_CtlPoint center, double radius)
	{
		m_center    = center;
		m_majorAxis = new PAN_CtlPoint( 1.0, 0.0, 0.0);
		m_minorAxis = new PAN_CtlPoint( 0.0, 1.0, 0.0);
		m_radius    = radius;
		m_ratio     = 1.0;
		m_isClosed  = true;
		m_fillMode  = CHORD;
	}

	public Pan2DArc(Pan2DArc arc)
	{
		m_center    = new PAN_CtlPoint(arc.getCenter());
		m_majorAxis = new PAN_CtlPoint(arc.getMajorAxis());
		m_minorAxis = new PAN_CtlPoint(arc.getMinorAxis());
		m_radius    = arc.getRadius();
		m_ratio     = arc.getRatio();
		m_isClosed  = arc.isClosed();
		m_start     = new PAN_CtlPoint(arc.getStartPoint());
		m_end       = new PAN_CtlPoint(arc.getEndPoint());
		m_fillMode  = arc.getFillMode();
	}

	public int getGeometryType()
	{
		return 4;
	}

	public void setCenter(PAN_CtlPoint center)
	{
		m_center = center;
	}

	public PAN_CtlPoint getCenter()
	{
		return m_center;
	}

	public void setRadius(double radius)
	{
		m_radius = radius;
	}

	public double getRadius()
	{
		return m_radius;
	}

	public void setRatio(double ratio)
	{
		m_ratio = ratio;
	}

	public double getRatio()
	{
		return m_ratio;
	}

	public void setMajorAxis(PAN_CtlPoint majorAxis)
	{
		m_majorAxis = majorAxis;
	}

	public PAN_CtlPoint getMajorAxis()
	{
		return m_majorAxis;
	}

	public void setMinorAxis(PAN_CtlPoint minorAxis)
	{
		m_minorAxis = minorAxis;
	}

	public PAN_CtlPoint getMinorAxis()
	{
		return m_minorAxis;
	}

	public void setStartPoint(PAN_CtlPoint start)
	{
		m_start = start;
	}

	public void setEndPoint(PAN_CtlPoint end)
	{
		m_end = end;
	}

	public PAN_CtlPoint getStartPoint()
	{
		return (!m_isClosed) ? m_start : null;
	}

	public PAN_CtlPoint getEndPoint()
	{
		return (!m_isClosed) ? m_end : null;
	}

	public void setClosed(boolean isClosed)
	{
		m_isClosed = isClosed;
	}

	public boolean isClosed()
	{
		return m_isClosed;
	}

	public void setFillMode(byte fillMode)
	{
		m_fillMode = fillMode;
	}

	public byte getFillMode()
	{
		return m_fillMode;
	}

	public boolean isFilled()
	{
		// CHORD and PIE both count as filled, so the default closed CHORD arc is filled.
		return (getFillMode() != OPEN);
	}

	public boolean contains(PAN_CtlPoint p)
	{
		PAN_CtlPoint minor = m_minorAxis;
		PAN_CtlPoint major = m_majorAxis;

		double       nx = p.x;
		double       ny = p.y;
		double       px = p.x;
		double       py = p.y;

		// Return false if the point is outside the ellipse.
		double gx = (px - m_center.x);
		double gy = (py - m_center.y);

		// Projects the offset from the center onto each axis; dividing by norm() means only the
		// axis directions matter, not their lengths.
		double cx = (gx * major.x + gy * major.y) / major.norm();
		double cy = (gx * minor.x + gy * minor.y) / minor.norm();

		final double ratioSqr = getRatio()  * getRatio();
		final double radiusSqr = getRadius() * getRadius();
		final double EPS = 1e-7;

		// Ellipse equation minus one: negative inside, zero on the curve, positive outside.
		// Example: radius 2, ratio 0.5, center at the origin, default axes and point (0,1) give
		// cx=0, cy=1, 1/0.25/4 - 1 = 0, so the point is on the curve.
		double checkVal = (cx * cx / radiusSqr + cy * cy / ratioSqr / radiusSqr) - 1;
		if (checkVal > EPS)
			return false;

		// A closed filled ellipse contains every point not outside it; a closed OPEN one contains
		// only points within EPS of the curve.
		if (isClosed())
		{
			if (getFillMode() != OPEN)
				return true;
			else if (Math.abs(checkVal) < EPS)
				return true;
			else
				return false;
		}
		else  // not closed
		{
			// an unfilled open arc only contains points on its curve
			if (getFillMode() == OPEN && Math.abs(checkVal) > EPS)
				return false;

			PAN_CtlPoint start = getStartPoint();
			PAN_CtlPoint end   = getEndPoint();

			// orientation of the start vector relative to the end vector around the center
			boolean CW = ((start.x - m_center.x) * (end.y - m_center.y)
					- (start.y - m_center.y) * (end.x - m_center.x) > 0);

			if (CW)	// want to sweep from start around to end
			{
				// Any mode other than CHORD, OPEN included, takes the pie test.
				if (getFillMode() == CHORD)
				{
					double dx1 = start.x - end.x;
					double dy1 = start.y - end.y;
					// Tolerance is scaled by the squared chord length, so it stays relative to the
					// arc's size.
					double cross = dx1 * (p.y - end.y) - dy1 * (p.x - end.x);

					double shortLineNorm = (end.x - start.x) * (end.x - start.x)
							+ (end.y - start.y) * (end.y - start.y);
					return (cross >= 0 || Math.abs(cross) < EPS * shortLineNorm);
				}
				else // Pie
				{
					double sx1 = start.x - m_center.x;
					double sy1 = start.y - m_center.y;
					double newx1 = p.x - m_center.x;
					double newy1 = p.y - m_center.y;
					double cross1 = sx1 * newy1 - sy1 * newx1;
					double ex1 = end.x - m_center.x;
					double ey1 = end.y - m_center.y;
					double cross2 = newx1 * ey1 - newy1 * ex1;

					double shortLineNorm = (start.x - m_center.x) * (start.x - m_center.x)
							+ (start.y - m_center.y) * (start.y - m_center.y);
					// Convex wedge: the point must be at or past the start ray and at or before
					// the end ray, so both tests must hold.
					return (cross1 >= 0 || Math.abs(cross1) < EPS * shortLineNorm)
							&& (cross2 >= 0 || Math.abs(cross2) < EPS * (ex1 * ex1 + ey1 * ey1));
				}
			}
			else // want to sweep from end around to start
			{
				if (getFillMode() == CHORD)
				{
					double dx1 = end.x - start.x;
					double dy1 = end.y - start.y;
					double cross = dx1 * (p.y - start.y) - dy1 * (p.x - start.x);

					double shortLineNorm = dx1 * dx1 + dy1 * dy1;
					// Same condition as the other branch's chord test: both keep points where
					// (end-start)×(p-start) is at most zero, the side toward which the positively
					// swept arc bulges.
					return (cross <= 0 || Math.abs(cross) < EPS * shortLineNorm);
				}
				else // Pie
				{
					double sx1 = end.x - m_center.x;
					double sy1 = end.y - m_center.y;
					double newx1 = p.x - m_center.x;
					double newy1 = p.y - m_center.y;

					double cross1 = sx1 * newy1 - sy1 * newx1;
					double ex1 = start.x - m_center.x;
					double ey1 = start.y - m_center.y;
					double cross2 = newx1 * ey1 - newy1 * ex1;

					double shortLineNorm = (end.x - m_center.x) * (end.x - m_center.x)
							+ (end.y - m_center.y) * (end.y - m_center.y);
					// Reflex wedge: the sweep exceeds half a turn, so the point is inside unless
					// it lies strictly within the smaller wedge from end to start, hence OR
					// instead of AND.
					return (cross1 <= 0
							|| cross2 <= 0
							|| Math.abs(cross1) < EPS * shortLineNorm
							|| Math.abs(cross2) < EPS * (ex1 * ex1 + ey1 * ey1));
				}
			}
		}
	}

	private double crossProduct(PAN_CtlPoint p1, PAN_CtlPoint p2)
	{
		return p1.x * p2.y - p1.y * p2.x;
	}


	public int getNumBoundingGeometries()
	{
		// Open unfilled: two end points; open chord: arc and chord; open pie: arc and two radii;
		// any closed arc, or an open arc with another fill mode: the arc alone.
		if (!isClosed() && !isFilled())
			return 2;
		else if (!isClosed() && getFillMode() == CHORD)
			return 2;
		else if (!isClosed() && getFillMode() == PIE)
			return 3;
		else
			return 1;
	}

	public Pan2DGeometry getBoundingGeometry(int whichItem, Pan2DGeometryPool pool)
	{
		if (!isClosed() && !isFilled()) // open unfilled arc: bounded by its end points
		{
			Pan2DPoint p = pool.getPoint();
			if (whichItem == 0)
				p.setPoint(m_start);
			else
				p.setPoint(m_end);
			return p;
		}
		if (whichItem == 0)
		{
			// Item 0 of a filled or closed arc is a pooled copy with fill OPEN, so it stands for
			// the curve only; start and end are newly allocated instead of written into the pooled
			// object.
			Pan2DArc a = pool.getArc();
			a.m_center .setPoint(m_center);
			a.m_majorAxis.setPoint(m_majorAxis);
			a.m_minorAxis.setPoint(m_minorAxis);
			a.m_radius   = m_radius;
			a.m_ratio    = m_ratio;
			a.m_isClosed = m_isClosed;
			a.m_start = new PAN_CtlPoint(m_start);
			a.m_end   = new PAN_CtlPoint(m_end);
			a.m_fillMode = OPEN;
			return a;
		}
		else if (!isClosed() && getFillMode() == CHORD)
		{
			// Flag 0 makes Pan2DLine.contains treat the line as a finite segment.
			Pan2DLine l = pool.getLine();
			l.p1.setPoint(m_start);
			l.p2.setPoint(m_end);
			l.setInfinite((byte) 0);
			return l;
		}
		else if (!isClosed() && getFillMode() == PIE)
		{
			Pan2DLine l = pool.getLine();
			// Item 1 is the start radius, and any other index is the end radius.
			if (whichItem == 1)
			{
				l.p1.setPoint(m_start);
				l.p2.setPoint(m_center);
				l.setInfinite((byte) 0);
			}
			else
			{
				l.p1.setPoint(m_end);
				l.p2.setPoint(m_center);
				l.setInfinite((byte) 0);
			}
			return l;
		}
		// Closed arcs have only item 0, so higher indices return null.
		return null;
	}

	public void accept(Pan2DGeometryVisitor visitor)
	{
		visitor.visitArc(this);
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
		return "center = " + m_center + "major = " + m_majorAxis + "minor = " + m_minorAxis
				+ "radius = " + m_radius + "start = " + m_start + "end = " + m_end + "ratio = " + m_ratio
				+ "closed ? " + m_isClosed + "fill mode = " + m_fillMode;
	}
}
