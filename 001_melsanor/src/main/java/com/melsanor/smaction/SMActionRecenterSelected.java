package com.melsanor.smaction;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.event.ActionEvent;

/**
 * Action associated to RecenterSelected command
 */
public class SMActionRecenterSelected extends VueActionMultiMenu {

	/**
	 * Recenter to the center of the bounding box of the model/part selection.
	 */
	private static final String[] RECENTER_SELECTED_KEY =
			new String[] { "RECENTER_SELECTED" };

	/**
	 * RecenterSelected constructor.
	 */
	public SMActionRecenterSelected() {
		// Single-item action that recenters the view on the bounding box of the current selection.
		super(null, null, RECENTER_SELECTED_KEY, null);
		setItemView((byte) 0, 1);
		setModelListener(true);
		setCollaborationEventListener(true);
	}

	/**
	 * Recenters the 3D view onto the selected entities.
	 * 
	 * {@inheritDoc}
	 */
	public void actionPerformed(ActionEvent event) {
		PAN_CtlRange boundBox =
				Vue3DUtil.getBoundingBox(get3DController().getSelector().get());
		if (boundBox != null) {
			get3DController().recenter(boundBox.center(),true);
		}
	}

	public void onFileEvent(VueEvent event) {
		switch (event.getEvent()) {
		case VueEvent.ONSETTINGFILE:
			setEnabled(false);
			break;

		case VueEvent.ONACTIVEVIEW:
			setEnabledByCurrentState();
			break;

		default:
			// do nothing
			break;
		}
	}

	public void onModelEvent(VueModelEvent event) {
		if (!getPerformer().is3dPage()) {
			return;
		}

		// Only care if selections change.
		if (event.getType() == VueModelEvent.ONSELECTIONCHANGED) {
			// Enabled exactly when something is selected, so actionPerformed normally runs with a
			// selection.
			setEnabled(get3DController().getSelector().get() != null);
		}
	}

	/**
	 * Retrieves the 3D Controller for this page.
	 * 
	 * @return The 3D Controller for the current page
	 */
	private Vue3DController get3DController() {
		return getPerformer().getController().get3DController();
	}
}
