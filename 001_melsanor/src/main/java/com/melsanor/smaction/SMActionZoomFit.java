/*
 * Single-item menu action whose one choice calls the controller's zoomFit. A settings file
 * disables it, and an active-view change re-evaluates its enabled state after the base class
 * handles the event.
 */
package com.melsanor.smaction;

import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;

public final class SMActionZoomFit extends com.melsanor.vueaction.VueActionMultiMenu
{
	private static final String[] zoomFitIds = {"SMVIEW_ZOOMFIT"};
	private static final String[] zoomFitNames = {"RMB_ZOOM_FIT"};

	/**
	 * Creates a ZoomFit mode object
	 */
	public SMActionZoomFit()
	{
		super(null, null, null, zoomFitIds, zoomFitIds, zoomFitNames, null);

		setCollaborationEventListener(true);
	}

	/**
	 * @see VueActionMultiMenu#choiceAction(int)
	 */
	public void choiceAction(int nChoice)
	{
		// The choice index is ignored because the menu holds a single item.
		getPerformer().getController().zoomFit();
	}

	/**
	 * @see VueAction#onFileEvent(VueEvent)
	 */
	public void onFileEvent(VueEvent event)
	{
		// A settings-file event bypasses the base class handler.
		if (event.getEvent() == VueEvent.ONSETTINGFILE)
			setEnabled(false);
		else {
			super.onFileEvent(event);

			if (event.getEvent() == VueEvent.ONACTIVEVIEW)
				setEnabledByCurrentState();
		}
	}
}
