package com.melsanor.vueaction;

import com.melsanor.job.Job;
import com.melsanor.util.Messages;

class AsyncActionJob extends Job {

	private final AbstractVueAction m_a;
	
	AsyncActionJob(AbstractVueAction a, String name) {
		super(name);
		m_a = a;
	}
	
	public void doWork() {
		try {
		    m_a.doAsyncAction();
		} catch (Exception e) {
			Messages.error("Unexpected exception executing asynchronous action", e);
		} finally {
		    m_a.releaseActionLock();
		}
	}

}
