/*
 * Holds one setting in the form of an INI file entry: a section, a key and a value, all kept as
 * strings. The typed constructors turn int, boolean and double values into text before storing
 * them. toString renders the entry as [section]key=value.
 */
package com.melsanor.core;

import java.io.Serializable;

public class WIN_INIENTRY implements Serializable
{
	static final long serialVersionUID = -6472305619505104417L;	// Class version ID.

	public final static String SECTN_OPTIONS = "Options";	// The section name for general options
	public final static String SECTN_COLLABORATION = "Collaboration";	// The section name for collaboration options
	public final static String SECTN_MARKUP = "Markup Options";	// The section name for markup options
	public final static String SECTN_MRKFONT = "MrkFont";	// The section name for markup font options

	private String m_section;
	private String m_key;
	private String m_value;
	
	public WIN_INIENTRY()
	{
		// Every part starts as an empty string rather than null.
		this("", "", "");
	}

	public WIN_INIENTRY(String section, String key, String value)
	{
		m_section = section;
		m_key = key;
		m_value = value;
	}

	public WIN_INIENTRY(String section, String key, int value)
	{
		this(section, key, Integer.toString(value));
	}
	
	public WIN_INIENTRY(String section, String key, boolean value)
	{
		// A boolean is stored as a number, so true becomes the value "1" and false becomes "0".
		this(section, key, Integer.toString(value ? 1 : 0));
	}	

	public WIN_INIENTRY(String section, String key, double value)
	{
		this(section, key, Double.toString(value));
	}

	public String getSection() 					{ return m_section; }
	public void setSection(String section) 		{ m_section = section; }
	
	public void setKey(String key) 				{ m_key = key; }
	public String getKey() 						{ return m_key; }
	
	public void setValue(String value) 			{ m_value = value; }
	public String getValue() 					{ return m_value; }

	/**
	 * Example: section Options, key Flag and value 1 give [Options]Flag=1, with no spaces or line
	 * break.
	 */
	public String toString()
	{
		StringBuffer value = new StringBuffer();
		value.append("[");
		value.append(getSection());
		value.append("]");
		value.append(getKey());
		value.append("=");
		value.append(getValue());

		return value.toString();
	}
} // public class WIN_INIENTRY
