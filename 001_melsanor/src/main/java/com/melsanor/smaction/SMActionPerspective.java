package com.melsanor.smaction;

import com.melsanor.jvue3d.VueCamera;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Checkbox item that toggles between perspective and orthographic vue.
 */
public final class SMActionPerspective extends VueActionMultiMenu {

	/**
	 * Registry key for this action's label.
	 */
	private static final String PERSPECTIVE_KEY = "SMVIEW_PERSPECTIVE";

	/**
	 * Construct the action
	 */
	public SMActionPerspective() {
		super(PERSPECTIVE_KEY);
		setCheckboxes(true);
		setExclusion(false);
		setModelListener(true);
	}

	/**
	 * Turns perspective on or off
	 */
	public void choiceAction(int choice) {
		if (getPerformer().is3dPage()) {
			boolean inPerspective = getChoice(0);
			// getChoice(0) already reflects the toggled checkbox state when this runs.
			getPerformer().getController().get3DController().getCamera().setPerspectiveView(inPerspective);
			getPerformer().getController().get3DController().zoomFit();
			// The setting is kept in the profile so later files and model reloads restore it
			// through syncPerspectiveState.
			getPerformer().getProfile().addBoolean("SMView", "Perspective", inPerspective);
		}
	}

	/**
	 * Enables this action when the file is open
	 * 
	 * @param evt
	 *            The file event with information on this event
	 */
	public void onFileEvent(VueEvent evt) {

		switch (evt.getEvent()) {
		case VueEvent.ONSETTINGFILE:
			setEnabled(false);
			break;

		case VueEvent.ONACTIVEVIEW:
			setEnabled(true);
			syncPerspectiveState();
			break;

		default:
			super.onFileEvent(evt);
			break;
		}
	}

	/**
	 * Resynchronizes the perspective state with the profile.
	 * 
	 * {@inheritDoc}
	 */
	public void onModelEvent(VueModelEvent event) {
		switch (event.getType()) {
		case VueModelEvent.ONMODELVIEWTRANSFORM:
			syncPerspectiveState();
			break;
		default:
			break;
		}
	}

	/**
	 * Synchronizes the camera and the menu item with the perspective setting
	 * stored in the profile.
	 */
	private void syncPerspectiveState() {
		if (getPerformer().is3dPage()) {
			// Perspective defaults to off when the profile has no stored value.
			boolean perspective = getPerformer().getProfile().getBoolean("SMView", "Perspective", false);
			VueCamera camera = getPerformer().getController().get3DController().getCamera();
			// The camera is only changed when it differs, to avoid a redundant view update.
			if (camera.isPerspectiveView() != perspective) {
				camera.setPerspectiveView(perspective);
			}
			// The checkbox always follows the profile, even when the camera was already in that
			// state.
			setChoice(0, perspective);
		}

	}

}
