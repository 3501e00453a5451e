/*
 * Holds everything needed to start a collaboration session. In doWork it passes those values, in
 * the same order, to the frame controller's startCollaborationSession, with null as the first
 * argument. The values live in final fields set at construction, while the frame and controller
 * are looked up through the action only when doWork runs.
 */
package com.melsanor.clbaction;

import com.melsanor.core.Property;
import com.melsanor.core.User;
import com.melsanor.job.Job;

/**
 * Creates a new collaboration session with a list of invited users
 */
class InitSessionJob extends Job {
	private final String sessionName;

	private final User[] users;

	private final boolean flag;

	private final String password;

	private final int[] propertyIds;

	private final Property property;

	private final boolean readOnly;

	private final boolean[] readOnlyFlags;

	private final ClbActionInitSession session;

	/**
	 * Each positional argument goes to the field of matching meaning, for example sArg2 to
	 * sessionName and bnArg9 to readOnlyFlags.
	 */
	InitSessionJob(ClbActionInitSession anAction, String sJob,
			String sArg2, User[] userArray, boolean bArg3, String sArg4,
			int[] iArray, Property propArg6, boolean bArg7, boolean[] bnArg9) {

		super(sJob);

		session = anAction;
		sessionName = sArg2;
		users = userArray;
		flag = bArg3;
		password = sArg4;
		propertyIds = iArray;
		property = propArg6;
		readOnly = bArg7;
		readOnlyFlags = bnArg9;
	}

	public void doWork() {
		session.getFrame().getController()
				.startCollaborationSession(null, sessionName, users, flag, password, propertyIds,
						property, readOnly, readOnlyFlags);
	}
}
