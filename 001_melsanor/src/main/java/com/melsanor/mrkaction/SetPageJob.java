package com.melsanor.mrkaction;

import com.melsanor.job.Job;
import com.melsanor.markupbean.Hyperlink;

/**
 * Opens the attachment of an embedded hyperlink, in the viewer or with the application the system
 * associates with it. Before the viewer replaces the document in this window, modified markups are
 * offered for saving; a cancel there opens nothing.
 */
class SetPageJob extends Job {

	private final MrkActionHyperlink action;
	private final boolean useViewer;
	private final Hyperlink hyperlink;

	SetPageJob(MrkActionHyperlink action, String name, boolean useViewer, Hyperlink hyperlink) {
		super(name);
		this.action = action;
		this.useViewer = useViewer;
		this.hyperlink = hyperlink;
	}

	public void doWork() {
		// The document replaces this window's one only when the controller's hasUnsavedMarkups()
		// returns true; with useViewer false or a new window, the link opens without that check.
		if (!useViewer || hyperlink.isOpenNewWindow() || action.getFrame().getController().hasUnsavedMarkups())
			action.openHyperlink(hyperlink, useViewer);
	}
}
