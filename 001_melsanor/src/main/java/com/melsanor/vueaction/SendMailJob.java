package com.melsanor.vueaction;

import com.melsanor.job.Job;

class SendMailJob extends Job {

	private final VueActionReplyMobilePack m_action;
	
	SendMailJob(VueActionReplyMobilePack action, String name) {
		super(name);
		m_action = action;
	}
	
	public void doWork() {
		if (m_action.getPerformer().getMarkupBean() != null) {
			if (!m_action.getFrame().getController().hasUnsavedMarkups()) {
				return;
            }
		}

        String fileName = m_action.getPerformer().getFileInfo().getFileName() ;
		
		m_action.getPerformer().getController().sendByMail( fileName );
		m_action.setCollaborationEventListener(true);
	}

}
