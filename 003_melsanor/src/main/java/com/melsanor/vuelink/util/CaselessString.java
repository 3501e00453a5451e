/*
 * Wraps a non-null string so that equality and hashing ignore letter case, letting it serve as a
 * case-insensitive map key; equals also accepts a plain String.
 */
package com.melsanor.vuelink.util;

import java.io.Serializable;

public class CaselessString implements Serializable
{

	private static final long serialVersionUID = -1741003069262259974L;
	private final String m_string;

	public CaselessString(String string)
	{
		if (string == null)
			throw new NullPointerException("Null string not supported");
		m_string = string;
	}

	public String toString()
	{
		return m_string;
	}

	public boolean equals(Object obj)
	{
		boolean equals = false;
		if (obj instanceof String)
			equals = m_string.equalsIgnoreCase((String) obj);
		else if (obj instanceof CaselessString)
			equals = m_string.equalsIgnoreCase(((CaselessString) obj).m_string);
		return equals;
	}

	public int hashCode()
	{
		int h = 0;
		for (int i = 0; i < m_string.length(); )
		{
			int cp = m_string.codePointAt(i);
			// Folding each code point through upper and then lower case makes "Ab" and "aB" hash
			// just as "ab" does.
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
			i += Character.charCount(cp);
		}
		return h;
	}
}
