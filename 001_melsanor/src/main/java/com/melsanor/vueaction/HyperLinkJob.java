package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.job.Job;
import com.melsanor.vueframe.VueInternalFrame;

class HyperLinkJob extends Job {

	private final String m_ref;
	private final VueActionHyperLink m_action;
	
	HyperLinkJob(VueActionHyperLink action, String name, String ref) {
		super(name);
		m_action = action;
		m_ref = ref;
	}
	
	//overrides the doWork() of Job class
	public void doWork() {
		if (m_action.getFrame().getActiveView() instanceof VueInternalFrame) {
			m_action.getFrame().getActiveView().setVueBean(m_action.getPerformer());
		}
		m_action.getPerformer().setFile(new DocID(m_ref));
	}
	
}
