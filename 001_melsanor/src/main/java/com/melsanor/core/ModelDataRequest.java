package com.melsanor.core;

import java.io.Serializable;

/**
 * A request for more 3D model data of a streamed group: the group flags, its dimension, and
 * either the resolution delta wanted or the vertex and connectivity counts to reach.
 */
public class ModelDataRequest implements Serializable
{
	static final long serialVersionUID = -2959829592693611021L;

	/**
	 * Held as a byte, so getGroupID widens it with sign: flags 0x80 come back as -128.
	 */
	private byte m_groupID;
	private int m_dimension;
	private int m_resolutionDelta;
	/**
	 * -1 marks a value as unused: the first constructor leaves vertices and connectivity at -1,
	 * the second leaves the resolution delta at 0.
	 */
	private int m_startResolutionLevel = -1;
	private int m_vertices = -1;
	private int m_connectivity = -1;

	public ModelDataRequest(byte groupID, int dimension, int resolutionDelta)
	{
		m_groupID = groupID;
		m_dimension = dimension;
		m_resolutionDelta = resolutionDelta;
	}

	public ModelDataRequest(byte groupID, int dimension, int vertices, int connectivity)
	{
		m_groupID = groupID;
		m_dimension = dimension;
		m_vertices = vertices;
		m_connectivity = connectivity;
	}

	/** @return the flags of the group */
	public int getGroupID() { return m_groupID; }

	/** @return the dimension of the group: the flags of its geometry, which hold the geometry's id */
	public int getDimension() { return m_dimension; }

	public int getResolutionDelta() { return m_resolutionDelta; }
	public void setResolutionDelta(int delta) { m_resolutionDelta = delta; }

	/** @return the resolution level to start from, -1 for the current one */
	public int getStartResolutionLevel() { return m_startResolutionLevel; }
}
