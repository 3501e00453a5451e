/*
 * Holds one result, built in a single constructor call: the distance and, for each of the two
 * entities, its header and nearest point. The getters return the stored references, and no setter
 * replaces them afterwards.
 */
package com.melsanor.core;

import java.io.Serializable;

/**
 * The minimum distance found between two entities of a 3D model, with the nearest point on
 * each of them.
 */
public class PAN_CtlMinimumDistance implements Serializable
{
	static final long serialVersionUID = 5843165349226722105L;

	private double m_distance;
	private PAN_CtlEntityHeader m_firstEntityHeader;
	private PAN_CtlEntityHeader m_secondEntityHeader;
	private PAN_CtlPoint m_firstPosition;
	private PAN_CtlPoint m_secondPosition;

	/**
	 * The arguments pair each header with its point, while the fields list both headers first.
	 * getFirstPosition therefore belongs to getFirstEntityHeader.
	 */
	public PAN_CtlMinimumDistance(double distance,
			PAN_CtlEntityHeader firstEntityHeader, PAN_CtlPoint firstPosition,
			PAN_CtlEntityHeader secondEntityHeader, PAN_CtlPoint secondPosition)
	{
		m_distance = distance;
		m_firstEntityHeader = firstEntityHeader;
		m_firstPosition = firstPosition;
		m_secondEntityHeader = secondEntityHeader;
		m_secondPosition = secondPosition;
	}

	public double getDistance() { return m_distance; }
	public PAN_CtlEntityHeader getFirstEntityHeader() { return m_firstEntityHeader; }
	public PAN_CtlEntityHeader getSecondEntityHeader() { return m_secondEntityHeader; }
	public PAN_CtlPoint getFirstPosition() { return m_firstPosition; }
	public PAN_CtlPoint getSecondPosition() { return m_secondPosition; }
}
