/*
 * Wraps a user's long ID; equality and hash code depend only on that number.
 */
package com.melsanor.core;

import java.io.Serializable;

/**
 * Identifies a user of a collaboration session.
 */
public final class UserID implements Serializable
{
	static final long serialVersionUID = -1497286405541238290L;

	private long m_id;

	public UserID(long id)
	{
		m_id = id;
	}

	public long getID()
	{
		return m_id;
	}

	public boolean equals(Object obj)
	{
		return (obj instanceof UserID) && ((UserID) obj).m_id == m_id;
	}

	public int hashCode()
	{
		// Folds the high 32 bits into the low ones by XOR; for ID 4294967297 both halves are 1,
		// giving 0.
		return (int) (m_id ^ (m_id >>> 32));
	}

	public String toString()
	{
		return "UserID: " + m_id;
	}
}
