package com.melsanor.util;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Cookie provider that reads and writes cookies through JavaScript.
 */
public class JSCookieProvider implements CookieProvider
{
	private final JSWrapper wrapper;
	
	public JSCookieProvider(JSWrapper wrapper)
	{
		// Every cookie operation goes through the wrapper, so it is required up front.
		if(wrapper == null) throw new IllegalArgumentException("JSWrapper must be non NULL!!");
		this.wrapper = wrapper;
	}

	private final JSWrapper getWrapper() { return wrapper; }
	
	/**
	 * Tells the provideer to return its cookies (in their entirety).
	 * @return a cookie spec compatible <b>string</b> that contains the cookies.
	 * @throws IOException if the provider is disallowed to read cookies.
	 */
	public String getCookies() throws IOException
	{
		final Object nullArray[] = null;
		String retVal = null;
		try
		{
			final Object window = getWrapper().jsGetWindow();
			// Reaches document.cookie through JSObject.getMember on window, then on document.
			final Object doc = getWrapper().jsInvoke("getMember", window, "document");
			retVal = (String)getWrapper().jsInvoke("getMember", doc, "cookie");
			// A missing cookie string becomes empty, so callers always get a non-null string.
			if(retVal == null) retVal = "";
		}
		catch(Exception e)
		{
			Messages.msg("Read access to cookies failed.");
			Messages.debugMsg("Cookie Exception: ", e);
			// Any failure, including a missing JSObject class, reaches callers as IOException.
			throw new IOException("Cookies access disallowed");
		}
		return retVal;
	}
		
	/**
	 * Tells the provider to return the named cookie.
	 * @param name the [key] name of the cookie to be returned from the provider.
	 * @return a string containing the cookie's value.
	 * @throws IOException if the provider is disallowed to read cookies.
	 */
	public String getCookie(String name) throws IOException
	{
		String retVal = null;
		String cookieStr = getCookies();
		CookieManager cm = new CookieManager(cookieStr);
		retVal = cm.getCookieValue(name);
		return retVal;
	}

	/**
	 * Tells the provideer to add the [key, value] pair to its list of cookies.
	 * @param name the [key] name of the cookie.
	 * @param value the value of the cookie.
	 * @throws IOException if the provider is disallowed to write a cookie.
	 */
	public void setCookie(String name, String value) throws IOException
	{
		if(name != null && name.length() >= 1)
		{
			// A null value is stored and later verified as the empty string.
			if(value == null) value = "";
			String expiresStr = "";
    
			// The expiration date is one year from now, except for "user.dms_" cookies
     Calendar today = Calendar.getInstance();
      if (today != null && today.getTime() != null) {
				today.add(Calendar.YEAR, 1);
				try {
					DateFormat sdf = new SimpleDateFormat("EEE MMM dd hh:mm:ss yyyy", Locale.US);
					sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					// "user.dms_" cookies get no expires attribute, so the browser keeps them only
					// for the session.
					if (!name.startsWith("user.dms_"))
						expiresStr = "; expires="+sdf.format(today.getTime());
				} catch (Throwable e) {
					Messages.error("TimeZone error = " + e);
				}
      } else
				Messages.debugMsg(10, "Unable to get expiration date for cookies");

			try
			{
				final Object window = getWrapper().jsGetWindow();
				// Name and value are escaped because they are placed inside a double-quoted
				// literal passed to eval.
				getWrapper().jsInvoke("eval", window, "document.cookie=\"" + escapeJs(name) + "=" + escapeJs(value) + expiresStr + "\";");
			}
			catch(Exception e)
			{
				Messages.msg("Write access to cookies failed.");		
				Messages.debugMsg("Cookie Exception: ", e);
			}

			// The write is verified by reading it back. A mismatch, including a write that failed
			// and was only logged, throws IOException.
			final String check = getCookie(name);
			if(check == null || !check.equals(value))
			{
				Messages.error("Cookie " + name + " has not been allowed. check = " + check + ", value = " + value);
				throw new IOException("Cookies access disallowed");
			}
		}
		else Messages.debugMsg("Trying to set an empty cookie");
	}

	// Escapes text for use inside a double-quoted JavaScript string literal.
	private static String escapeJs(String text)
	{
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			// Backslash and quote get a backslash, and line breaks become \n and \r so the literal
			// stays valid. For example, a"b becomes a\"b.
			if(ch == '\\' || ch == '"') sb.append('\\').append(ch);
			else if(ch == '\n') sb.append("\\n");
			else if(ch == '\r') sb.append("\\r");
			else sb.append(ch);
		}
		return sb.toString();
	}

}
