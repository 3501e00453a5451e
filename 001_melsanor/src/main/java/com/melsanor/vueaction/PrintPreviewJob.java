package com.melsanor.vueaction;

import com.melsanor.common.PrintProperties;
import com.melsanor.job.Job;

class PrintPreviewJob extends Job {

	private final PrintProperties m_p;
	private final VueActionPreviewPrint m_a;
	
	PrintPreviewJob(VueActionPreviewPrint a, String name, PrintProperties p) {
		super(name);
		m_a = a;
		m_p = p;
	}
	
	public void doWork() {
		m_a.getFrame().getController().printDocument(m_p);
	}

}
