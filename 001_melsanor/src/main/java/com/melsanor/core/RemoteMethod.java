package com.melsanor.core;

import java.io.Serializable;

/**
 * A call of a method of the document server: its name and arguments, sent in a batch.
 */
public class RemoteMethod implements Serializable
{
	static final long serialVersionUID = -2402286271216376380L;

	private String m_name;
	/**
	 * May be null for no arguments, so readers must check before taking its length.
	 */
	private Object[] m_arguments;

	/**
	 * @param arguments the arguments, null for none
	 */
	public RemoteMethod(String name, Object[] arguments)
	{
		m_name = name;
		m_arguments = arguments;
	}

	public String getName() { return m_name; }
	public Object[] getArguments() { return m_arguments; }

	public String toString()
	{
		// Only the name, so logs never show argument values.
		return "RemoteMethod: " + m_name;
	}
}
