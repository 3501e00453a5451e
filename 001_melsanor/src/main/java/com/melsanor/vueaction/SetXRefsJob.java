package com.melsanor.vueaction;

import com.melsanor.core.PAN_XREF;
import com.melsanor.job.Job;
import com.melsanor.vuebean.VueBean;

class SetXRefsJob extends Job {

	private final PAN_XREF[] m_refs;
	private final VueBean m_bean;
	private final VueActionViewXRefs m_a;
	
	SetXRefsJob(VueActionViewXRefs a, String actionName, VueBean bean, PAN_XREF[] refs) {
		super(actionName);
		m_a = a;
		m_bean = bean;
		m_refs = refs;
	}
	
	public void doWork() {
		m_bean.setXRefsState(m_refs);
	}

}
