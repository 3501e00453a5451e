package com.melsanor.vueaction;

import com.melsanor.core.PAN_VIEW;
import com.melsanor.job.Job;
import com.melsanor.vuebean.VueBean;

class SetViewPointJob extends Job {

	private final PAN_VIEW m_view;
	private final VueBean m_bean;
	private final VueActionViewViewPoint m_action;
	
	SetViewPointJob(VueActionViewViewPoint action, String actionName, VueBean bean, PAN_VIEW view) {
		super(actionName);
		m_action = action;
		m_bean = bean;
		m_view = view;
	}
	
	public void doWork() {
		m_bean.setView(m_view, m_view.getID());
	}

}
