package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.job.Job;

/*
 * This class defines SimplifyModelJob object
 */

class SimplifyModelJob extends Job {

	private final VueActionEditSearch m_a;
	
	SimplifyModelJob(VueActionEditSearch a, String name) {
		super(name);
		m_a = a;
	}
	
	//overrides the doWork() of Job class
	public void doWork() {
		PAN_CtlReleaseData releaseData = 
		new PAN_CtlReleaseData( 2, 2, null);
		m_a.getPerformer().getController().get2DController().simplifyModel(releaseData);
	}
	
}
