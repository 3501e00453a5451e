package com.melsanor.vueaction;

import com.melsanor.common.PrintProperties;
import com.melsanor.job.Job;

class PrintPreviewJob extends Job {

	private final PrintProperties m_properties;
	private final VueActionPreviewPrint m_action;
	
	PrintPreviewJob(VueActionPreviewPrint action, String name, PrintProperties properties) {
		super(name);
		m_action = action;
		m_properties = properties;
	}
	
	public void doWork() {
		m_action.getFrame().getController().printDocument(m_properties);
	}

}
