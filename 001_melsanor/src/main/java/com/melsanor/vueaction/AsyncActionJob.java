package com.melsanor.vueaction;

import com.melsanor.job.Job;
import com.melsanor.util.Messages;

class AsyncActionJob extends Job {

	private final AbstractVueAction m_action;
	
	AsyncActionJob(AbstractVueAction action, String name) {
		super(name);
		m_action = action;
	}
	
	public void doWork() {
		try {
		    m_action.doAsyncAction();
		} catch (Exception e) {
			Messages.error("Unexpected exception executing asynchronous action", e);
		} finally {
		    m_action.releaseActionLock();
		}
	}

}
