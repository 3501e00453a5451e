package com.melsanor.vueaction;

import com.melsanor.job.Job;
import com.melsanor.vueframe.AbstractInternalFrame;
import com.melsanor.vueframe.VueInternalFrame;

class MarkupStateJob extends Job {

	private final VueActionFileMarkup m_a;
	
	MarkupStateJob(VueActionFileMarkup a, String actionName) {
		super(actionName);
		m_a = a;
	}
	
	public void doWork() {
		m_a.setEnabledByCurrentState();
		if (VueActionFileMarkup.isAutoOpenPending(m_a)) {
			VueActionFileMarkup.setAutoOpenPending(m_a, false);
			AbstractInternalFrame o = m_a.getFrame().getActiveView();
			if ((o instanceof VueInternalFrame) && (!((VueInternalFrame) o).isMarkupMode())) {	
				VueActionFileMarkup.triggerAutoOpen(m_a, m_a.getMarkups());
			}
		}
	}

}
