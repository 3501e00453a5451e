package com.melsanor.vuelink.session;

import javax.servlet.http.HttpServletRequest;

/**
* DMS Session.
*/

public interface DMSBackendSession
{
	/**
	* return the session ID.
	*/
	public String getID();

	/**
	* Gets the session attribute.
	* @param name name of the attribute
	*/
	public Object getAttribute(String name);


	/**
	* Sets the session attribute.
	* @param name name of the attribute
	* @param obj data associated with the name
	*/
	public void setAttribute(String name, Object obj);


	/**
	* Remove the session attribute. does nothing if the attribute don't exist.
	* @param name name of the attribute
	*/
	public void removeAttribute(String name);

	/**
	* @deprecated
	* Returns the servlet request.
	*/
	@Deprecated
	public HttpServletRequest getServletRequest();
}
