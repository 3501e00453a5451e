package com.melsanor.core;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A measurement sent to the other members of a collaboration session: its type, the command
 * and the values, each under an int key.
 */
public class MeasureInfo implements Serializable
{
	static final long serialVersionUID = 8262961385427209170L;

	private int m_type;
	private int m_command;
	private Hashtable m_info = new Hashtable();

	public MeasureInfo(int type, int command)
	{
		m_type = type;
		m_command = command;
	}

	public int getType() { return m_type; }
	public int getCommand() { return m_command; }

	public void addInfo(int key, Object value)
	{
		// The key is boxed, so equal ints find the same entry; a second add replaces the value.
		// Hashtable rejects a null value.
		m_info.put(new Integer(key), value);
	}

	/** @return the value under the key, null if none */
	public Object getInfo(int key)
	{
		return m_info.get(new Integer(key));
	}
}
