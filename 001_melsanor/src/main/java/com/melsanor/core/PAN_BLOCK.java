/*
 * Holds a drawing block's name, set once by the constructor and read back through getName.
 */
package com.melsanor.core;

import java.io.Serializable;

/**
 * A block defined in a drawing.
 */
public class PAN_BLOCK implements Serializable
{
	static final long serialVersionUID = 2627263906493735521L;

	private String m_name;

	public PAN_BLOCK(String name)
	{
		m_name = name;
	}

	public String getName() { return m_name; }
}
