package com.melsanor.core;

import java.io.Serializable;

/**
 * Asks the server to simplify (release data of) a 3D model: what to release, the level, and
 * the entities concerned (null for all).
 */
public class PAN_CtlReleaseData implements Serializable
{
	static final long serialVersionUID = -8536779232770460924L;

	private int m_type;
	private int m_level;
	/**
	 * Null asks for all entities; the array is stored as given, not copied.
	 */
	private int[] m_entities;

	public PAN_CtlReleaseData(int type, int level, int[] entities)
	{
		m_type = type;
		m_level = level;
		m_entities = entities;
	}
}
