/*
 * Offers a High, Medium and Low mesh resolution menu whose three choices only show a not-supported
 * message, while any other index, such as UNSET sent on a file info change, checks the Medium
 * item.
 */
package com.melsanor.smaction;

import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;

public final class SMActionMeshResolution extends VueActionMultiMenu {
	private static final String parentActionId = "SMVIEW_MESH_RES";

	private static final String[] labels = new String[] {"High", "Medium", "Low"};

	private static final String[] actionIds = new String[] {"SMVIEW_HIGH",
			"SMVIEW_MEDIUM", "SMVIEW_LOW"};

	public static final int UNSET = -1;
	public static final int HIGH = 0;
	public static final int MEDIUM = 1;
	public static final int LOW = 2;

	private static final int[] choiceValues = new int[] {HIGH, MEDIUM, LOW};

	public SMActionMeshResolution() {
		super(parentActionId, null, parentActionId, actionIds, labels);
		setItemView((byte) 0, 1);
		setExclusion(true);
	}

	/**
	 * Choices 0 to 2 match HIGH, MEDIUM and LOW; MEDIUM is 1, so the default branch checks the
	 * middle item.
	 */
	public void choiceAction(int index) {
		switch (index) {
		case 0:
		case 1:
		case 2:
			showNotSupportedMessage(index);
			break;
		default:
			setChoice(MEDIUM, true);
		}
	}

	private void showNotSupportedMessage(int choice) {
		showPlainMessage("Sorry! Mesh resolution settings not supported yet...");
	}

	public void onFileEvent(VueEvent event) {
		// ONSETTINGFILE disables the menu, and events other than these two go to the superclass.
		if (event.getEvent() == VueEvent.ONFILEINFOCHANGED) {
			choiceAction(UNSET);
		} else if (event.getEvent() == VueEvent.ONSETTINGFILE) {
			setEnabled(false);
		} else
			super.onFileEvent(event);
	} // onFileEvent
} // class SMActionMeshResolution
