package com.melsanor.vueaction;

import com.melsanor.job.Job;
import com.melsanor.vuebean.VueBean;

class SetBlockJob extends Job {

	private final int m_block;
	private final VueBean m_bean;
	private final VueActionViewBlocks m_action;
	
	SetBlockJob(VueActionViewBlocks action, String actionName, VueBean bean, int block) {
		super(actionName);
		m_action = action;
		m_bean = bean;
		m_block = block;
	}
	
	public void doWork() {
		m_bean.setBlock(m_block);
	}

}
