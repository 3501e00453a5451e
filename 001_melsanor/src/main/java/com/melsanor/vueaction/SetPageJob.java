package com.melsanor.vueaction;

import com.melsanor.job.Job;

class SetPageJob extends Job {

	private final int m_n;
	private final VueActionBookmarks m_a;
	
	SetPageJob(VueActionBookmarks a, String name, int n) {
		super(name);
		m_a = a;
		m_n = n;
	}
	
	public void doWork() {
		m_a.getPerformer().setPage(m_n);
	}

}
