package com.melsanor.vuelink.query;

import com.melsanor.vuelink.authentication.Authorization;
import com.melsanor.vuelink.property.Property;

import java.util.Hashtable;

/**
* Object that include all the arguments/information that was passed to the DMS,
* in query files, the DMS can also set data in the query.
*/

public class DMSQueryImp implements DMSQuery
{
	/**
	 * Set once in the constructor and returned as given: the getters hand back the caller's own
	 * arrays and Authorization, not copies.
	 */
	private final String m_actionName;
	private final String m_originalURL;
	private final String m_docID;
	private final String m_clbID;
	private final String m_clbData;
	private final Authorization m_authorization;
	private final Property[] m_properties;
	private final Property[] m_dmsArgsProperties;
	/**
	 * Per-query scratch data. Hashtable rejects null keys and values, so setQueryData throws
	 * NullPointerException for a null name or null data.
	 */
	private final Hashtable<String, Object> m_queryData;

	public DMSQueryImp( String actionName, String originalURL, String docID,
						String clbSessionID, String clbData,
						Authorization authorization,
						Property[] properties, Property[] dmsArgsProperties )
	{
		m_actionName = actionName;
		m_originalURL = originalURL;
		m_docID = docID;
		m_clbID = clbSessionID;
		m_clbData = clbData;
		m_authorization = authorization;
		m_properties = properties;
		m_dmsArgsProperties = dmsArgsProperties;
		// Always starts empty; none of the constructor arguments go into it.
		m_queryData = new Hashtable<String, Object>();
	}

	/**
	* Unique name of the action that the DMS is asked to
	* perform, each action has a corresponding class that executes it.
	*
	* It is also the name of the query file passed to the DMS.
	*/
	public String getActionName()
	{
		return m_actionName;
	}


	/**
	* Original URL that was passed to the DMS.
	*/
	public String getOriginalURL()
	{
		return m_originalURL;
	}

	/**
	* returns the document ID or null.
	*/
	public String getDocID()
	{
		return m_docID;
	}


	/**
	* returns the CLB session ID or null.
	*/
	public String getClbSessionID()
	{
		return m_clbID;
	}

	/**
	* returns the CLB session data or null.
	*/
	public String getClbSessionData()
	{
		return m_clbData;
	}

	/**
	* returns the Authorization object that was passed to the DMS.
	*/
	public Authorization getAuthorization()
	{
		return m_authorization;
	}



	/**
	* return an array of the action arguments.
	*/
	public Property[] getProperties()
	{
		// The stored array itself is returned, so a change by one caller is seen by every later
		// caller of this query.
		return m_properties;
	}

	/**
	* return an array of the Vuelink arguments.
	*/
	public Property[] getDMSArgsProperties()
	{
		return m_dmsArgsProperties;
	}



	/**
	* Set the query data, will be used by the current session only.
	* @param name name of the data
	* @param data data that should be associated with that name.
	*/
	public void setQueryData(String name, Object data)
	{
		m_queryData.put(name, data);
	}


	/**
	* Get the query data.
	* @param name name of the data
	* @return the data associated with the given name
	*/
	public Object getQueryData(String name)
	{
		return m_queryData.get(name);
	}
}
