package com.melsanor.core;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * An entity search sent to the other members of a collaboration session: the command and the
 * search values, each under an int key.
 */
public class EntitySearchInfo implements Serializable
{
	static final long serialVersionUID = -7781052853006339613L;

	private int m_command;
	private Hashtable m_info = new Hashtable();

	public EntitySearchInfo(int command)
	{
		m_command = command;
	}

	public int getCommand() { return m_command; }

	public void addInfo(int key, Object value)
	{
		// Hashtable takes no null value, so adding one throws NullPointerException; a repeated key
		// replaces the earlier value.
		m_info.put(new Integer(key), value);
	}

	/** @return the value under the key, null if none */
	public Object getInfo(int key)
	{
		return m_info.get(new Integer(key));
	}

	public void removeInfo(int key)
	{
		m_info.remove(new Integer(key));
	}
}
