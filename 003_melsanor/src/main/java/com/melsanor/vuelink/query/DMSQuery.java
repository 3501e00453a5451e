package com.melsanor.vuelink.query;

import com.melsanor.vuelink.authentication.Authorization;
import com.melsanor.vuelink.property.Property;

/**
 * Object that include all the arguments/information that was passed to the DMS,
 * in query files, the DMS can also set data in the query.
 */

public interface DMSQuery
{
	/**
	* Unique name of the action that the DMS is asked to
	* perform, each action has a corresponding class that executes it.
	*
	* It is also the name of the query file passed to the DMS.
	*/
	public String getActionName();


	/**
	* Original URL that was passed to the DMS.
	*/
	public String getOriginalURL();

	/**
	* returns the document ID or null.
	*/
	public String getDocID();

	/**
	* returns the CLB session ID or null.
	*/
	public String getClbSessionID();

	/**
	* returns the CLB session data or null.
	*/
	public String getClbSessionData();


	/**
	* returns the Authorization object that was passed to the DMS.
	*/
	public Authorization getAuthorization();


	/**
	* return an array of the action arguments.
	*/
	public Property[] getProperties();

	/**
	* return an array of the Vuelink arguments.
	*/
	public Property[] getDMSArgsProperties();

	/**
	* Set the query data, will be used by the current session only.
	* @param name name of the data
	* @param data data that should be associated with that name.
	*/
	public void setQueryData(String name, Object data);

	/**
	* Get the query data.
	* @param name name of the data
	* @return the data associated with the given name
	*/
	public Object getQueryData(String name);
}
