package com.melsanor.core;

import java.io.Serializable;

/**
 * Identifies an object that lives on the document server (a stream, a buffer, a converted file),
 * so that later requests can address it.
 */
public class ObjectID implements Serializable
{
	static final long serialVersionUID = 2250386916725716181L;

	private long m_id;

	public ObjectID(long id)
	{
		m_id = id;
	}

	public long getID()
	{
		return m_id;
	}

	public boolean equals(Object obj)
	{
		return (obj instanceof ObjectID) && ((ObjectID) obj).m_id == m_id;
	}

	public int hashCode()
	{
		// Folds the high 32 bits onto the low ones, as Long.hashCode does, so IDs equal under
		// equals hash alike.
		return (int) (m_id ^ (m_id >>> 32));
	}

	public String toString()
	{
		return "ObjectID: " + m_id;
	}
}
