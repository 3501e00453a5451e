package com.melsanor.vueaction;

import com.melsanor.job.Job;
import com.melsanor.vueframe.AbstractInternalFrame;
import com.melsanor.vueframe.VueInternalFrame;

class MarkupStateJob extends Job {

	private final VueActionFileMarkup m_action;
	
	MarkupStateJob(VueActionFileMarkup action, String actionName) {
		super(actionName);
		m_action = action;
	}
	
	public void doWork() {
		m_action.setEnabledByCurrentState();
		if (VueActionFileMarkup.isAutoOpenPending(m_action)) {
			VueActionFileMarkup.setAutoOpenPending(m_action, false);
			AbstractInternalFrame o = m_action.getFrame().getActiveView();
			if ((o instanceof VueInternalFrame) && (!((VueInternalFrame) o).isMarkupMode())) {	
				VueActionFileMarkup.triggerAutoOpen(m_action, m_action.getMarkups());
			}
		}
	}

}
