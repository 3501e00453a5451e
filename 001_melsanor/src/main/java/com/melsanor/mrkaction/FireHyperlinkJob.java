package com.melsanor.mrkaction;

import com.melsanor.job.Job;
import com.melsanor.markupbean.Hyperlink;

/**
 * Follows a hyperlink in the viewer; modified markups are offered for saving first, and nothing
 * is followed when the user cancels that.
 */
class FireHyperlinkJob extends Job {

	/**
	 * Kept so that the frame and its controller are looked up when the job runs, not when it is
	 * created.
	 */
	private final MrkActionHyperlink action;
	private final Hyperlink hyperlink;

	FireHyperlinkJob(MrkActionHyperlink action, String name, Hyperlink hyperlink) {
		super(name);
		this.action = action;
		this.hyperlink = hyperlink;
	}

	public void doWork() {
		if (action.getFrame().getController().hasUnsavedMarkups())
			action.openHyperlink(hyperlink, true);
	}
}
