/*
 * Joins a session by ID and password through the frame controller. A null result from joinSession
 * is taken as failure and shown as a wrong-ID-or-password error.
 */
package com.melsanor.clbaction;

import com.melsanor.core.CollaborationSessionID;
import com.melsanor.job.Job;

/**
 * Joins the current session with a valid collaboration session ID
 */
class JoinSessionJob extends Job {
	private final CollaborationSessionID sessionId;

	private final String password;

	private final boolean flag;

	private final int option;

	private final ClbActionJoinSession session;

	JoinSessionJob(ClbActionJoinSession anAction, String sJob,
			CollaborationSessionID sessionIdArg, String passwordArg,
			boolean bArg, int iArg) {

		super(sJob);

		session = anAction;
		sessionId = sessionIdArg;
		password = passwordArg;
		flag = bArg;
		option = iArg;
	}

	public void doWork() {
		// The error text and dialog go through the action's static helpers, because the job has no
		// UI of its own.
		if (session.getFrame().getController().joinSession(sessionId, password, flag,
				option) == null) {
			String sError = ClbActionJoinSession.resourceStringOf(session,
					"ERROR_WRONGIDORPASSWORD");
			ClbActionJoinSession.showErrorOf(session, sError);
		}
	}
}
