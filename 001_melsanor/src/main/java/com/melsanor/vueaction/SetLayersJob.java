package com.melsanor.vueaction;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.job.Job;
import com.melsanor.vuebean.VueBean;

class SetLayersJob extends Job {

	private final PAN_LAYER[] m_layers;
	private final VueBean m_bean;
	private final VueActionViewLayers m_action;
	
	SetLayersJob(VueActionViewLayers action, String actionName, VueBean bean, PAN_LAYER[] layers) {
		super(actionName);
		m_action = action;
		m_bean = bean;
		m_layers = layers;
	}
	
	public void doWork() {
		m_bean.setLayersState(m_layers);
	}

}
