package com.melsanor.vueaction;

import com.melsanor.core.MobilePackOptions;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.dialogs.PackNGoProgressDialog;

class CreateMobilePackJob extends Job {
	private final VueActionCreateMobilePack m_action;
	private final MobilePackOptions m_options;
	
	CreateMobilePackJob(VueActionCreateMobilePack action, String name, MobilePackOptions options) {
		super(name);
		m_action = action;
		m_options = options;
	}
	
	public void doWork() {
		PackNGoProgressDialog dialog = 
			new PackNGoProgressDialog(m_action.getFrame());
		m_options.setCancelable(dialog);
		dialog.show();
		try {
			m_action.getPerformer().getController().createMobilePack(m_options);
		} catch (Exception e) {
			Messages.error("Unexpected exception while createing Mobile Pack", e);
		} finally { 
			if (dialog.isVisible()) {
				dialog.close();
			}
		} 
	}

}
