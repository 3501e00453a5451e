/*
 * Base for collaboration actions. It makes registration and view attach and detach do nothing
 * unless collaboration is enabled and the frame has no active dialog, and otherwise defers to
 * VueActionMultiMenu. Subclasses reach the collaboration bean through the performer and override
 * onCollaborationEvent.
 */
package com.melsanor.clbaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.vueaction.VueActionMultiMenu;

/**
 * Extends VueActionMultiMenu to add collaboration enabling/disabling management
 */

public abstract class CollaborationAction extends VueActionMultiMenu {
	public CollaborationAction(String label) {
		super(label);

		// Set in the constructor, so every subclass instance has it on from construction.
		setCollaborationEventListener(true);
	}

	public void register() {

		if (!isCollaborationEnabled() || !isNoDialogOpen()) {
			return;
		}

		super.register();
	}

	public void unregister() {
		if (!isCollaborationEnabled() || !isNoDialogOpen()) {
			return;
		}
		super.unregister();
	}

	public void addViewToContext(Object context, String contextName) {
		if (!isCollaborationEnabled() || !isNoDialogOpen()) {
			return;
		}
		super.addViewToContext(context, contextName);
	}

	public void removeViewFromContext(Object context) {
		if (!isCollaborationEnabled() || !isNoDialogOpen()) {
			return;
		}
		super.removeViewFromContext(context);
	}

	protected boolean isNoDialogOpen() {
		return (getFrame().getActiveDialog() == null);
	}

	protected CollaborationBean getCollaborationBean() {
		return getPerformer().getCollaborationBean();
	}

	public void onCollaborationEvent(CollaborationEvent ce) {
		// Subclasses react to collaboration events
	}

	protected boolean isCollaborationEnabled() {
		String sEnableInfo = getFrame().getApplet()
				.getCollaborationInfo();
		// Any info value starting with disable, in any letter case (for example Disabled), turns
		// collaboration off whatever the product supports; null or other values fall through to
		// the product check.
		if (sEnableInfo != null && sEnableInfo.toLowerCase().startsWith("disable")) {
			return false;
		}
		if (getProduct().isRealTimeCollaborationSupported()) {
			return true;
		} else {
			return false;
		}
	}
}
