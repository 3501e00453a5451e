/*
 * Ends the current collaboration session through the frame controller when doWork runs.
 */
package com.melsanor.clbaction;

import com.melsanor.job.Job;
import com.melsanor.util.Messages;

/**
 * Leave the current collaboration session
 */
class LeaveSessionJob extends Job {
	private final ClbActionLeaveSession session;

	LeaveSessionJob(ClbActionLeaveSession anAction, String job) {

		super(job);

		session = anAction;
	}

	public void doWork() {
		// Any exception is logged with its cause instead of leaving doWork.
		try {
			session.getFrame().getController().endCollaborationSession();
		} catch (Exception e) {
			Messages.error("Error while leaving collaboration session", e);
		}
	}
}
