package com.melsanor.vueaction;

import com.melsanor.job.Job;

class BookmarkJob extends Job {

	private final String m_doc;
	private final boolean m_undoPush;
	private final boolean m_startNewFrame;
	private final String m_linkName;
	private final VueActionBookmarks m_action;
	
	BookmarkJob(VueActionBookmarks action, String actionName, String doc, boolean undoPush, boolean startNewFrame, String linkName) {
		super(actionName);
		m_action = action;
		m_doc = doc;
		m_undoPush = undoPush;
		m_startNewFrame = startNewFrame;
		m_linkName = linkName;
	}
	
	public void doWork() {
		VueActionBookmarks.hyperlinkOf(m_action, m_doc, m_undoPush, m_startNewFrame, m_linkName);
	}

}
