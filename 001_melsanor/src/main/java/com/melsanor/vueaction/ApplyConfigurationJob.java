package com.melsanor.vueaction;

import com.melsanor.common.Configuration;
import com.melsanor.job.Job;
import com.melsanor.vuebean.VueBean;

class ApplyConfigurationJob extends Job {

	private final Configuration m_configuration;
	private final VueBean[] m_performers;
	private final VueActionOptionsConfiguration m_action;
	
	ApplyConfigurationJob(VueActionOptionsConfiguration action, String name, Configuration configuration, VueBean[] performers) {
		super(name);
		m_action = action;
		m_configuration = configuration;
		m_performers = performers;
	}
	
	public void doWork() {
		try {
			VueActionOptionsConfiguration.apply( m_action, m_configuration, m_performers );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
