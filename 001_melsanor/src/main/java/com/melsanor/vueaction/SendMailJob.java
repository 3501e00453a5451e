package com.melsanor.vueaction;

import com.melsanor.job.Job;

class SendMailJob extends Job {

	private final VueActionReplyMobilePack m_a;
	
	SendMailJob(VueActionReplyMobilePack a, String name) {
		super(name);
		m_a = a;
	}
	
	public void doWork() {
		if (m_a.getPerformer().getMarkupBean() != null) {
			if (!m_a.getFrame().getController().hasUnsavedMarkups()) {
				return;
            }
		}

        String fileName = m_a.getPerformer().getFileInfo().getFileName() ;
		
		m_a.getPerformer().getController().sendByMail( fileName );
		m_a.setCollaborationEventListener(true);
	}

}
