package com.melsanor.core;

import java.io.Serializable;

/**
 * A configuration of a 3D model: its key and the configurations it is made of.
 */
public class PAN_Configuration implements Serializable
{
	static final long serialVersionUID = -6720745127283929839L;

	private String m_key;
	private PAN_Configuration[] m_definition;

	public PAN_Configuration(String key, PAN_Configuration[] definition)
	{
		m_key = key;
		// Stored as passed, not copied, so later changes to the array show through getDefinition.
		m_definition = definition;
	}

	public String getKey() { return m_key; }
	public PAN_Configuration[] getDefinition() { return m_definition; }
}
