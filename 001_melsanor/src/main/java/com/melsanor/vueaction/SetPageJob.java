package com.melsanor.vueaction;

import com.melsanor.job.Job;

class SetPageJob extends Job {

	private final int m_page;
	private final VueActionBookmarks m_action;
	
	SetPageJob(VueActionBookmarks action, String name, int page) {
		super(name);
		m_action = action;
		m_page = page;
	}
	
	public void doWork() {
		m_action.getPerformer().setPage(m_page);
	}

}
