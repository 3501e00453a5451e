package com.melsanor.collaboration;

import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;

/**
 *  AcceptAllEntityFilter accepts every entity.
 */
class AcceptAllEntityFilter implements EntityFilter {

	// ********************************************************
	// membervariables of the class
	// ********************************************************

	/**
	 *  The associated <CODE>com.melsanor.collaboration.RemoteEventNotifier</CODE>
	 */
	private final RemoteEventNotifier eventNotifier;


	/**
	 *  Instantiates this <CODE>com.melsanor.jvue3d.EntityFilter</CODE>.
	 *
	 *@param  host  The associated <CODE>com.melsanor.collaboration.RemoteEventNotifier</CODE>
	 */
	AcceptAllEntityFilter(RemoteEventNotifier host) {
		// The notifier is stored but never used by ok.
		this.eventNotifier = host;
	}


	/**
	 * Returns true to allow the given entity.
	 *@param  entity the given <CODE>com.melsanor.jvue3d.VueEntity</CODE> to be ok'd
	 * @return true because all entities are allowed
	 */
	public boolean ok(VueEntity entity) {
		// Every entity passes, including null.
		return true;
	}
}
