/*
 * Groups the entity lists asked for together, records whether a failure to load them is tolerated,
 * and holds a failure for callers that wait on it. isComplete and getUnloadedLists both test each
 * list's fully-loaded flag: the first tells when waiting can stop, the second picks what to fetch
 * next.
 */
package com.melsanor.model;

import com.melsanor.core.EntityListData;
import com.melsanor.core.VueRemoteException;

import java.util.ArrayList;

class EntityListRequest {
	private EntityListData[] entityLists;
	private boolean optional;
	private VueRemoteException exception;
	
	

	EntityListRequest(EntityListData[] entityLists, boolean optional) {
		this.entityLists = entityLists;
		this.optional = optional;
	}

	EntityListData[] getEntityLists() {
		return entityLists;
	}

	boolean isOptional() {
		return optional;
	}
	
	void setException(VueRemoteException exception) {
		this.exception = exception;
	}
	
	/**
	 * Throws a stored exception once and clears it, so the next call returns true; always
	 * returning true lets it sit inside a while condition.
	 */
	boolean checkException() throws VueRemoteException {
		if (exception != null) {
			VueRemoteException e = exception;
			setException(null);
			throw e;
		}
		return true;
	}
	
	boolean isComplete() {
		EntityListData[] entityLists = getEntityLists();
		boolean complete = true;
		for (int j = 0; j < entityLists.length; j++) {
			if (!entityLists[j].isFullyLoaded()) {
				complete = false;
				break;
			}
		}
		return complete;
	}
	
	EntityListData[] getUnloadedLists() {
		EntityListData[] entityLists = getEntityLists();
		ArrayList loadOnly = null;
		for (int j = 0; j < entityLists.length; j++) {
			if (!entityLists[j].isFullyLoaded()) {
				if (loadOnly == null) {
					loadOnly = new ArrayList(entityLists.length);
				}
				loadOnly.add(entityLists[j]);
			}
		}
		EntityListData[] retEntityLists;
		// Gives null rather than an empty array when every list is fully loaded; callers test for
		// null.
		if (loadOnly == null) {
			retEntityLists = null;
		}
		else {
			retEntityLists = (EntityListData[]) loadOnly.toArray(new EntityListData[loadOnly.size()]);
		}
		return retEntityLists;
	}
}
