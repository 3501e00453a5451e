package com.melsanor.vueaction;

import com.melsanor.core.PAN_XREF;
import com.melsanor.job.Job;
import com.melsanor.vuebean.VueBean;

class SetXRefsJob extends Job {

	private final PAN_XREF[] m_refs;
	private final VueBean m_bean;
	private final VueActionViewXRefs m_action;
	
	SetXRefsJob(VueActionViewXRefs action, String actionName, VueBean bean, PAN_XREF[] refs) {
		super(actionName);
		m_action = action;
		m_bean = bean;
		m_refs = refs;
	}
	
	public void doWork() {
		m_bean.setXRefsState(m_refs);
	}

}
