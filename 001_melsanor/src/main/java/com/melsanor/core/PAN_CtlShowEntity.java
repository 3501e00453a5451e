/*
 * Wraps one entity ID for highlighting as a serializable value object.
 */
package com.melsanor.core;

import java.io.Serializable;

/**
 * An entity to highlight, identified by its ID.
 */
public class PAN_CtlShowEntity implements Serializable
{
	static final long serialVersionUID = 3690913282290914424L;

	private int m_entityID;

	public PAN_CtlShowEntity(int entityID)
	{
		m_entityID = entityID;
	}

	public int getEntityID() { return m_entityID; }

	/**
	 * Equal only to another instance with the same ID. Because hashCode returns that ID, a hash
	 * set or map keeps one entry per entity.
	 */
	public boolean equals(Object obj)
	{
		return (obj instanceof PAN_CtlShowEntity) && ((PAN_CtlShowEntity) obj).m_entityID == m_entityID;
	}

	public int hashCode()
	{
		return m_entityID;
	}
}
