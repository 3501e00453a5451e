package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.job.Job;

/*
 * This class defines SimplifyModelJob object
 */

class SimplifyModelJob extends Job {

	private final VueActionEditSearch m_action;
	
	SimplifyModelJob(VueActionEditSearch action, String name) {
		super(name);
		m_action = action;
	}
	
	//overrides the doWork() of Job class
	public void doWork() {
		PAN_CtlReleaseData releaseData = 
		new PAN_CtlReleaseData( 2, 2, null);
		m_action.getPerformer().getController().get2DController().simplifyModel(releaseData);
	}
	
}
