/*
 * Invites the given users to the current session by passing the array to the frame controller when
 * doWork runs; the array is stored as it is.
 */
package com.melsanor.clbaction;

import com.melsanor.core.User;
import com.melsanor.job.Job;

/**
 * Invites users to join the current collaboration session
 */
class InviteUsersJob extends Job {
	private final User[] users;

	private final ClbActionInviteUsers session;

	InviteUsersJob(ClbActionInviteUsers anAction, String sJob,
			User[] userArray) {
		super(sJob);

		session = anAction;
		users = userArray;
	}

	public void doWork() {
		session.getFrame().getController().inviteUsers(users);
	}
}
