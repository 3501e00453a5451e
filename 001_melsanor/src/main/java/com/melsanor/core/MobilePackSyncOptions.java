package com.melsanor.core;

import java.io.Serializable;

/**
 * Options of a mobile pack synchronization: the markups and document properties to send back.
 * The server returns the options with an exception when it needs an authorization, and the
 * client sends them again with it.
 */
public class MobilePackSyncOptions implements Serializable
{
	static final long serialVersionUID = 2962384726123047730L;

	private Property[] markups;
	private Property[] documentProperties;
	private Authorization authorization;
	/**
	 * Nothing in this class sets it; it is filled only when the options come back deserialized
	 * with the server's exception.
	 */
	private VueRemoteException vueRemoteException;

	public void setMarkups(Property[] markups) { this.markups = markups; }

	public void setDocumentProperties(Property[] properties) { this.documentProperties = properties; }

	/**
	 * Set this before sending the options again after an authorization was asked for.
	 */
	public void setAuthorization(Authorization authorization) { this.authorization = authorization; }

	/** @return the exception the server returned, null if none */
	public VueRemoteException getVueRemoteException() { return vueRemoteException; }
}
