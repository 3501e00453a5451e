package com.melsanor.core;

/**
 * Something that may belong to a document management system (DMS).
 */
public interface DMSContext
{
	/**
	 * @return the DMS information, or null if not connected to a DMS
	 */
	DMSInfo getDMSInfo();

	/**
	 * @return true if this belongs to a DMS
	 */
	boolean isDMS();
}
