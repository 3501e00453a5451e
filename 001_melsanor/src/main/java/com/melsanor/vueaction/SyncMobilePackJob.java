package com.melsanor.vueaction;

import com.melsanor.core.MobilePackSyncOptions;
import com.melsanor.job.Job;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.dialogs.PackNGoSyncDialog;

import javax.swing.JOptionPane;

class SyncMobilePackJob extends Job {

	private final VueActionSyncMobilePack m_a;
	
	SyncMobilePackJob(VueActionSyncMobilePack a, String name) {
		super(name);
		m_a = a;
	}
	
	public void doWork() {
		if (m_a.getPerformer().getMarkupBean() != null) {		
			if (!m_a.getFrame().getController().hasUnsavedMarkups()) {
				return;
			}
		}

		PackNGoSyncDialog syncDlg = 
			new PackNGoSyncDialog(m_a.getFrame());
		syncDlg.show();
		if (syncDlg.isConfirmed()) {
			MobilePackSyncOptions syncOpts = syncDlg.getSyncOptions();
			if (syncOpts != null) {
				boolean sent = m_a.getPerformer().getController().syncMobilePack(syncOpts);
				String title = Resources.loadFrameString( "JVUE_SHORTNAME" );
				if (sent) {
					m_a.showMessageDialog(
							Resources.loadDialogString( "MSG_SYNCH_SUCCEEDED" ), 
							title, JOptionPane.INFORMATION_MESSAGE);		
				} else {
					m_a.showMessageDialog(
							Resources.loadDialogString( "ERROR_SYNCH_FAILED" ), 
							title, JOptionPane.ERROR_MESSAGE);
				}
			}			
		}
	}

}
