package com.melsanor.vueaction;

import com.melsanor.job.Job;
import com.melsanor.vueframe.CompareInternalFrame;

class ViewPageJob extends Job {

	private final int m_n;
	private final VueActionViewPage m_a;
	
	ViewPageJob(VueActionViewPage a, String actionName, int n) {
		super(actionName);
		m_a = a;
		m_n = n;
	}
	
	public void doWork() {
		if (m_a.getFrame().getActiveView() instanceof CompareInternalFrame) {
            CompareInternalFrame cv = (CompareInternalFrame)m_a.getFrame().getActiveView();
			int n1 = m_n;
			int n2 = m_n;
			
			boolean b = m_a.getProfile().getBoolean("Options", "SynchronizePages", false);
			
			if (!b) {
	    	    if (cv.getFirstVueBean() == m_a.getPerformer()) {
	    		n2 = -1;
	    	    } else {
	    		n1 = -1;
	    	    }
			}
			
		    cv.setComparePages(n1, n2);
		} else {
		    m_a.getPerformer().setPage(m_n);
		}
	}

}
