package com.melsanor.vueaction;

import com.melsanor.job.Job;

class BookmarkJob extends Job {

	private final String m_bm;
	private final boolean m_b1;
	private final boolean m_b2;
	private final String m_s;
	private final VueActionBookmarks m_a;
	
	BookmarkJob(VueActionBookmarks a, String actionName, String bm, boolean b1, boolean b2, String s) {
		super(actionName);
		m_a = a;
		m_bm = bm;
		m_b1 = b1;
		m_b2 = b2;
		m_s = s;
	}
	
	public void doWork() {
		VueActionBookmarks.hyperlinkOf(m_a, m_bm, m_b1, m_b2, m_s);
	}

}
