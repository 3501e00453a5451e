package com.melsanor.vuelink.util;

import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class CookieManager
{
	public static final String COOKIE_DELIMITER = ";";
	/**
	 * Keyed by cookie name, case-sensitive. A later value for the same name replaces the earlier
	 * one.
	 */
	private Hashtable<String, String> m_list;

	/**
	* Constructor, create an empty CookieManager.
	*/
	public CookieManager()
	{
		m_list = new Hashtable<String, String> ();
	}

	/**
	* Constructor, create a CookieManager filled with the cookies specified.
	* @param cookie a cookie string
	*/
	public CookieManager(String cookie)
	{
		this();
		merge(cookie);
	}

	/******************************************************************************
	 * Merge
	 * Update the list of cookies with the specified one.
	 *
	 * @param cookie list of cookies delimited with ";"
	 ******************************************************************************/

	public void merge(String cookie)
	{
		if (cookie == null)
			return;

		StringTokenizer strToken = new StringTokenizer(cookie, ";");//$NON-NLS-1$
		String temp, cookieName, cookieValue;
		int indexEqual;

		while (strToken.hasMoreElements())
		{

			temp		= strToken.nextToken();
			// A token without "=" gives -1, so substring throws. The catch then stores the whole
			// trimmed token as a name with an empty value, e.g. "flag" becomes flag="".
			indexEqual = temp.indexOf("=");//$NON-NLS-1$
			try
			{
				cookieName	= temp.substring(0, indexEqual).trim();
				// Only the first "=" splits, e.g. "a=b=c" gives name "a" and value "b=c".
				cookieValue = temp.substring(indexEqual + 1).trim();
				// puts in the m_list the cookie name and cookie value
				if (isCookieNameValid(cookieName))
				{
					m_list.put(cookieName, cookieValue);
				}
			}
			catch (Exception e)
			{
				temp = temp.trim();
				if (isCookieNameValid(temp))
					m_list.put(temp, "");//$NON-NLS-1$
			}
		}
	}

	/******************************************************************************
	 * IsCookieNameValid
	 * Check the name of the cookie the filter, avoiding invalid cookie.
	 *
	 * @param name cookie name
	 ******************************************************************************/
	public boolean isCookieNameValid(String name)
	{
		// Matching ignores case, so "path" is rejected too. name must not be null.
		return !(name.equalsIgnoreCase("Comment")   // RFC 2965, 3.2.2 Comment//$NON-NLS-1$
				|| name.equalsIgnoreCase("Discard") // RFC 2965, 3.2.4 Discard//$NON-NLS-1$
				|| name.equalsIgnoreCase("Domain")  // RFC 2965, 3.2.1 Domain//$NON-NLS-1$
				|| name.equalsIgnoreCase("Expires") // DEPRECATED++//$NON-NLS-1$
				|| name.equalsIgnoreCase("Max-Age") // RFC 2965, 3.2.2 Max-Age//$NON-NLS-1$
				|| name.equalsIgnoreCase("Path")    // RFC 2965, 3.2.1 Path//$NON-NLS-1$
				|| name.equalsIgnoreCase("Secure")  // RFC 2965, 3.2.1 Secure//$NON-NLS-1$
				|| name.equalsIgnoreCase("Version")); // RFC 2965, 3.3 Version//$NON-NLS-1$
	}

	/******************************************************************************
	 * getCookieString
	 * Gets all the cookies and returns them in the correct format for a GET request.
	 *
	 ******************************************************************************/
	public String getCookieString()
	{
		// Order follows Hashtable enumeration, not insertion order. Output looks like "a=1; b=2".
		Enumeration enumeration = m_list.keys();
		StringBuffer cookieString = new StringBuffer();
		String cookieName, cookieValue;
		boolean first = true;
		String separator = "; ";//$NON-NLS-1$

		while (enumeration.hasMoreElements())
		{

			cookieName  = (String) enumeration.nextElement();
			cookieValue = m_list.get(cookieName);
			if (first == true)
				first = false;
			else
				cookieString.append(separator);
			cookieString.append(cookieName + "=" + cookieValue);//$NON-NLS-1$
		}
		return cookieString.toString();
	}

	/******************************************************************************
	 * getCookies
	 * Returns an enumeration of the cookies names.
	 *
	 ******************************************************************************/
	public Enumeration<String> getCookies()
	{
		return m_list.keys();
	}

	/******************************************************************************
	 * clear
	 * Remove all the cookies in it.
	 *
	 ******************************************************************************/
	public void clear()
	{
		m_list.clear();
	}

	/**
	* return the value of a cookie.
	* @param name name of the cookie
	*/
	public String getCookieValue(String name)
	{
		return m_list.get(name);
	}

	/**
	* remove a cookie.
	* @param name name of the cookie
	*/
	public void removeCookie(String name)
	{
		m_list.remove(name);
	}

	/**
	* Set the value of a cookie.
	* @param name name of the cookie
	* @param value value of the cookie
	*/
	public void setCookie(String name, String value)
	{
		// A null name or value is ignored rather than passed to Hashtable, which rejects nulls.
		if ((name == null) || (value == null))
			return;
		m_list.put(name, value);
	}

	/******************************************************************************
	 * setConnectionCookies
	 * Add saved cookies to HttpURLConnection, it should be use just before the connection.
	 *
	 ******************************************************************************/
	public void setConnectionCookies(URLConnection conn)
	{
		String str = this.getCookieString();
		// No Cookie header is set when there are no cookies.
		if ((str == null) || (str.length() == 0))
			return;
		conn.setRequestProperty("Cookie", str);//$NON-NLS-1$
	}

	/******************************************************************************
	 * mergeConnectionCookies
	 * Add connection cookies to saved ones, it should be use just after
	 * the connection opening.
	 *
	 ******************************************************************************/
	public void mergeConnectionCookies(URLConnection conn)
	{
		String key, content;
		int	u		   = 0;

		while (true)
		{
			// Walks header indexes from 0 until getHeaderField returns null. The null key at index
			// 0 is skipped by the key check. The prefix test matches both Set-Cookie and
			// Set-Cookie2.
			key		= conn.getHeaderFieldKey(u);
			content = conn.getHeaderField(u);
			if ((key != null) && (key.toLowerCase().startsWith("set-cookie")))//$NON-NLS-1$
			{
				// A null content is passed through safely, since merge returns on null.
				this.merge(content);
			}
			if (content == null)
				return;
			u++;
		}
	}
}
