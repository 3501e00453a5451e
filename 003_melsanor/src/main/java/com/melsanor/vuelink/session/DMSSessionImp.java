package com.melsanor.vuelink.session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
* DMS Session.
*/

public class DMSSessionImp implements DMSSession
{
	final HttpServletRequest m_httpRequest;
	HttpSession m_httpSession = null;


	public DMSSessionImp ( HttpServletRequest request )
	{
		m_httpRequest = request;
		// getSession() with no argument creates a session when the request has none, so
		// m_httpSession is non-null right after construction.
		m_httpSession = request.getSession();
	}


	/**
	* return the session ID.
	*/
	public String getID()
	{
		return m_httpSession.getId();
	}

	/**
	* Gets the session attribute.
	* @param name name of the attribute
	*/
	public Object getAttribute(String name)
	{
		return m_httpSession.getAttribute(name);
	}


	/**
	* Sets the session attribute.
	* @param name name of the attribute
	* @param obj data associated with the name
	*/
	public void setAttribute(String name, Object obj)
	{
		m_httpSession.setAttribute(name, obj);
	}


	/**
	* Remove the session attribute. does nothing if the attribute don't exist.
	* @param name name of the attribute
	*/
	public void removeAttribute(String name)
	{
		m_httpSession.removeAttribute(name);
	}



	/**
	* Returns the servlet request.
	*/
	public HttpServletRequest getServletRequest()
	{
		return m_httpRequest;
	}


	/**
	 * Invalidate the session if exist
	 */
	public void invalidateSession()
	{
		// Errors such as invalidating an already invalidated session are ignored.
		try
		{
			if (m_httpSession != null)
				m_httpSession.invalidate();
		}
		catch (Exception e)
		{
		}
	}


	/**
	 * check it is new session or not
	 */
	public boolean isNewSession()
	{
		try
		{
			// After invalidation isNew() throws IllegalStateException, which lands in the catch
			// and reports false.
			return (m_httpSession != null) ? m_httpSession.isNew() : true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

}
