package com.melsanor.vueaction;

import com.melsanor.job.Job;
import com.melsanor.vueframe.CompareInternalFrame;

class ViewPageJob extends Job {

	private final int m_page;
	private final VueActionViewPage m_action;
	
	ViewPageJob(VueActionViewPage action, String actionName, int page) {
		super(actionName);
		m_action = action;
		m_page = page;
	}
	
	public void doWork() {
		if (m_action.getFrame().getActiveView() instanceof CompareInternalFrame) {
            CompareInternalFrame cv = (CompareInternalFrame)m_action.getFrame().getActiveView();
			int firstPage = m_page;
			int secondPage = m_page;
			
			boolean synchronizePages = m_action.getProfile().getBoolean("Options", "SynchronizePages", false);
			
			if (!synchronizePages) {
	    	    if (cv.getFirstVueBean() == m_action.getPerformer()) {
	    		secondPage = -1;
	    	    } else {
	    		firstPage = -1;
	    	    }
			}
			
		    cv.setComparePages(firstPage, secondPage);
		} else {
		    m_action.getPerformer().setPage(m_page);
		}
	}

}
