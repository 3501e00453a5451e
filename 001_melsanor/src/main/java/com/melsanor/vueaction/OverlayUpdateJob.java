package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.Overlay;
import com.melsanor.vuebean.UnsupportedFormatException;
import com.melsanor.vuebean.VueBean;

import java.io.FileNotFoundException;

class OverlayUpdateJob extends Job {

	private final VueActionFileOverlays m_action;
	private final Overlay[] m_overlays;
	private final VueBean m_performer;
	private final DocID[] m_fileIDs;
	
	OverlayUpdateJob(VueActionFileOverlays action, String actionName, Overlay[] overlays, VueBean t, DocID[] fileIDs) {
		super(actionName);
		m_action = action;
		m_overlays = overlays;
		m_performer = t;
		m_fileIDs = fileIDs;
	}
	
	public void doWork() {
           int i;
	   DocID fileID;

	   if (m_overlays != null) {
		for (i = 0; i < m_overlays.length; i++) {
			m_performer.removeOverlay(m_overlays[i]);
		}
	   }
	   if (m_fileIDs != null) {
		for (i = 0; i < m_fileIDs.length; i++) {
			fileID = m_fileIDs[i];
			try {
		    	    m_performer.addOverlay(fileID, null);
			} catch (FileNotFoundException fileEx) {
				m_action.sendStateMessage(m_action, "CLIENT_IDLE");
			} catch (UnsupportedFormatException unsudFormatEx) {
				Messages.msg(unsudFormatEx.getMessage());
                    m_action.showErrorMessage( m_action.loadResourceString("FILE_FORMAT_NOT_SUPPORTED"), m_action.loadResourceString("ERROR_ERROR"));
			}
		}
	   }
	}

}
