package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.job.Job;
import com.melsanor.vueframe.VueInternalFrame;

class HyperLinkJob extends Job {

	private final String m_ref;
	private final VueActionHyperLink m_a;
	
	HyperLinkJob(VueActionHyperLink a, String name, String ref) {
		super(name);
		m_a = a;
		m_ref = ref;
	}
	
	//overrides the doWork() of Job class
	public void doWork() {
		if (m_a.getFrame().getActiveView() instanceof VueInternalFrame) {
			m_a.getFrame().getActiveView().setVueBean(m_a.getPerformer());
		}
		m_a.getPerformer().setFile(new DocID(m_ref));
	}
	
}
