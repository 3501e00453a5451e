package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

class NewWindowJob extends Job {

	private final VueFrame m_frame;
	private final DocID m_id;
	private final VueBean m_performer;
	private final VueActionFileOpenNewWindow m_action;
	
	NewWindowJob(VueActionFileOpenNewWindow action, String actionName, VueFrame frame, DocID id, VueBean performer) {
		super(actionName);
		m_action = action;
		m_frame = frame;
		m_id = id;
		m_performer = performer;
	}
	
	public void doWork() {
		try {
		    new VueFrame(m_frame, m_id);
		} catch (Exception e) {
			Messages.error("Exception creating new frame ", e);
		} finally {
		    m_performer.setState("CLIENT_IDLE", "STATE_OPENING");
		}
	}

}
