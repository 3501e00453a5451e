package com.melsanor.vueaction;

import com.melsanor.core.MobilePackSyncOptions;
import com.melsanor.job.Job;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.dialogs.PackNGoSyncDialog;

import javax.swing.JOptionPane;

class SyncMobilePackJob extends Job {

	private final VueActionSyncMobilePack m_action;
	
	SyncMobilePackJob(VueActionSyncMobilePack action, String name) {
		super(name);
		m_action = action;
	}
	
	public void doWork() {
		if (m_action.getPerformer().getMarkupBean() != null) {		
			if (!m_action.getFrame().getController().hasUnsavedMarkups()) {
				return;
			}
		}

		PackNGoSyncDialog syncDlg = 
			new PackNGoSyncDialog(m_action.getFrame());
		syncDlg.show();
		if (syncDlg.isConfirmed()) {
			MobilePackSyncOptions syncOpts = syncDlg.getSyncOptions();
			if (syncOpts != null) {
				boolean sent = m_action.getPerformer().getController().syncMobilePack(syncOpts);
				String title = Resources.loadFrameString( "JVUE_SHORTNAME" );
				if (sent) {
					m_action.showMessageDialog(
							Resources.loadDialogString( "MSG_SYNCH_SUCCEEDED" ), 
							title, JOptionPane.INFORMATION_MESSAGE);		
				} else {
					m_action.showMessageDialog(
							Resources.loadDialogString( "ERROR_SYNCH_FAILED" ), 
							title, JOptionPane.ERROR_MESSAGE);
				}
			}			
		}
	}

}
