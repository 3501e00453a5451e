package com.melsanor.vuebean;

import com.melsanor.core.Authorization;
import com.melsanor.core.GUIElement;
import com.melsanor.core.VueRemoteException;

/**
 * The AuthorizationHandler is responsible for getting information from the user regarding authorization.
 */
public interface AuthorizationHandler {

	/**
	 * Get authorization for the passed in elements.
	 * @param elements the elements to get authorization for.
	 * @return the entered Authorization
	 */
	Authorization authorize(GUIElement[] elements);
	
	/**
	 * Called to get a new password from the user
	 * @return the new password
	 */
	String getPasswordFromUser();
	
	/**
	 * Get authorization for the passed in exception.
	 * @param vre the VueRemoteException to get authorization for.
	 * @return the entered Authorization
	 */
	Authorization authorize(VueRemoteException vre);
}
