/*
 * Holds the outcome of a 3D collision test: a minimum-distance result, an array of points for the
 * intersection line segments, and two points marking a clearance failure. Each field is set
 * through the four-argument constructor or its setter. The getter returns that same reference
 * without copying or checking it, so callers share the objects they pass in. toString joins the
 * distance result and the two clearance points into one line.
 */
package com.melsanor.core;

import java.io.Serializable;

public class Vec3DCollision implements Serializable
{
	static final long serialVersionUID = 9184138412476247853L;	// Class version ID.

	/**
	* the minimum distance result.
	*/
	private PAN_CtlMinimumDistance m_minDist;

	/**
	 * the intersection line segments.
	 */
	private PAN_CtlPoint[] m_intersectionLines;

	private PAN_CtlPoint m_clearanceFailureFirstPoint;
	private PAN_CtlPoint m_clearanceFailureSecondPoint;

	public Vec3DCollision()
	{
		// Every field starts null, so any getter may return null until its setter is called.
		this(null, null, null, null);
	}

	public Vec3DCollision(PAN_CtlMinimumDistance minDist, PAN_CtlPoint[] intersectionLines,
							PAN_CtlPoint ptA, PAN_CtlPoint ptB)
	{
		m_minDist = minDist;
		m_intersectionLines = intersectionLines;
		m_clearanceFailureFirstPoint = ptA;
		m_clearanceFailureSecondPoint = ptB;
	}

	public void setMinimumDistance(PAN_CtlMinimumDistance newMinDist) { m_minDist = newMinDist; }
	public PAN_CtlMinimumDistance getMinimumDistance() { return m_minDist; }

	public void setIntersectionLines(PAN_CtlPoint[] intersectionLines) { m_intersectionLines = intersectionLines; }
	public PAN_CtlPoint[] getIntersectionLines() { return m_intersectionLines; }

	public void setClearanceFailureFirstPoint(PAN_CtlPoint newPt) { m_clearanceFailureFirstPoint = newPt;}
	public PAN_CtlPoint getClearanceFailureFirstPoint() { return m_clearanceFailureFirstPoint;}

	public void setClearanceFailureSecondPoint(PAN_CtlPoint newPt) { m_clearanceFailureSecondPoint = newPt;}
	public PAN_CtlPoint getClearanceFailureSecondPoint() { return m_clearanceFailureSecondPoint;}

	/**
	 * The intersection lines are left out of this text, and null fields print as the word null.
	 * The distance result runs straight into the next label with no separator.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Vec3DCollision - ");
		buffer.append(m_minDist);
		buffer.append("Clearance Failure, First Point: ");
		buffer.append(m_clearanceFailureFirstPoint);
		buffer.append(", Second Point: ");
		buffer.append(m_clearanceFailureSecondPoint);
		return buffer.toString();
	}
}
