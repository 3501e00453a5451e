package com.melsanor.vueaction;

import com.melsanor.core.MobilePackOptions;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.dialogs.PackNGoProgressDialog;

class CreateMobilePackJob extends Job {
	private final VueActionCreateMobilePack m_a;
	private final MobilePackOptions m_o;
	
	CreateMobilePackJob(VueActionCreateMobilePack a, String name, MobilePackOptions options) {
		super(name);
		m_a = a;
		m_o = options;
	}
	
	public void doWork() {
		PackNGoProgressDialog dialog = 
			new PackNGoProgressDialog(m_a.getFrame());
		m_o.setCancelable(dialog);
		dialog.show();
		try {
			m_a.getPerformer().getController().createMobilePack(m_o);
		} catch (Exception e) {
			Messages.error("Unexpected exception while createing Mobile Pack", e);
		} finally { 
			if (dialog.isVisible()) {
				dialog.close();
			}
		} 
	}

}
