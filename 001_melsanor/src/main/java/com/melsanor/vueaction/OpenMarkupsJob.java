package com.melsanor.vueaction;

import com.melsanor.core.Property;
import com.melsanor.job.Job;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Messages;

class OpenMarkupsJob extends Job {

	private final VueActionFileMarkup m_action;
	private final Property[] m_markups;
	private final Property m_selectedMarkup;
	
	OpenMarkupsJob(VueActionFileMarkup action, Property[] markups, Property selectedMarkup) {
		m_action = action;
		m_markups = markups;
		m_selectedMarkup = selectedMarkup;
	}
	
	public void doWork() {
		try {
			Messages.debugMsg(20, "Opening markups");
			m_action.getFrame().getController().openMarkups(m_markups, m_selectedMarkup, true);
			MarkupBean mb = m_action.getMarkupBean();
			if (mb != null) {
				Messages.debugMsg(20, "Selection notify...");
				mb.selectionNotify();
				Messages.debugMsg(20, "Selection notify done");
			}
		} catch (Throwable t) {
			Messages.msg("Failed to open markups ", t);
		}
	}

}
