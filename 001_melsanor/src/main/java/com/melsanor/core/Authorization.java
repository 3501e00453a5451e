package com.melsanor.core;

import java.io.Serializable;

/** 
 * This is a class to encapsulate the information necessary to authorize 
 * the user with an external authorization server.
 */
public class Authorization implements Serializable
{
    // for serialization support
    static final long serialVersionUID = -3155408776547072577L;   
    // our list of key-value pairs that are used to populate the external authorization request
    protected Property[] m_authorization = null;
    // cookie to make sure we have the same authorization information
    protected String m_cookie = null;

    // DMS arguments accompanying the file open request
    protected Property[] m_dmsArguments = null;

    /** 
     * Creates an Authorization object without cookie or external authorization
     */
    public Authorization()
    {
    }

    /** 
     * Constructor to allow external information to pass along as is
     */
    public Authorization(Property[] externalAuthorization)
    {
	// The one-argument form carries external authorization only and no cookie. DMS arguments stay
	// null for every constructor except the three-argument one.
	m_cookie = null;
	m_authorization = externalAuthorization;
    }

    /** 
     * Constructor to allow external information to pass along as is
     */
    public Authorization(String cookie, Property[] externalAuthorization)
    {
	m_cookie = cookie;
	m_authorization = externalAuthorization;
    }

    /**
     * Create an Authorization object with the cookie, but no external
     * authorization
     */  
    public Authorization(String cookie)
    {
	m_cookie = cookie;
	m_authorization = null;
    }

    /** Constructor to allow external information to pass along as is */
    public Authorization(String cookie, 
			 Property[] externalAuthorization,
                         Property[] DMSArguments)
    {
	m_cookie = cookie;
	m_authorization = externalAuthorization;
	m_dmsArguments = DMSArguments;
    }

    /** Returns the cookie */
    public String getCookie()
    {
	return m_cookie;
    }

    /** Return the list of properties */
    public Property[] getEntries()
    {
	// Returns the stored array itself, which may be null; getEntryCount and getEntry treat null as
	// empty.
	return m_authorization;
    }

    /** Get the nth property in the array, or null if not available */
    public Property getEntry(int n)
    {
	// Out-of-range and missing arrays both yield null, as does a null element, so null alone does
	// not show which case applies.
	if (m_authorization==null || n<0 || n>=m_authorization.length)
	    return null;
	else
	    return m_authorization[n];
    }

    /** Get the size of the array of properties */
    public int getEntryCount()
    {
	return (m_authorization==null) ? 0 : m_authorization.length ;
    }
    
    /** Set the DMS information */
    public void setDMSArguments(Property[] DMSArguments)
    {
	m_dmsArguments = DMSArguments;
    }
    
    /** Return array of DMS properties */
    public Property[] getDMSArguments()
    {
	return m_dmsArguments;
    }
    
    /**
     * Debug string
     */
    public String toString()
    {
	// Adds one line per property; DMS arguments are not included.
	String result = "[Authorization : Cookie =" + m_cookie + "]";
	if (m_authorization!=null) {
	    for (int i=0; i<m_authorization.length; i++)
		result = result + "\n" + m_authorization[i];		
	}
	return result;
    }
}
