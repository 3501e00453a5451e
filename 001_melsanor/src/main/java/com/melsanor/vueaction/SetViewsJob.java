package com.melsanor.vueaction;

import com.melsanor.core.PAN_VIEW;
import com.melsanor.job.Job;
import com.melsanor.vuebean.VueBean;

class SetViewsJob extends Job {

	private final PAN_VIEW m_view;
	private final VueBean m_bean;
	private final VueActionViewViews m_action;
	private final int m_index;
	
	SetViewsJob(VueActionViewViews action, String actionName, VueBean bean, PAN_VIEW view, int index) {
		super(actionName);
		m_action = action;
		m_bean = bean;
		m_view = view;
		m_index = index;
	}
	
	public void doWork() {
		m_bean.setView(m_view, m_index);
	}

}
