package com.melsanor.smaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.smaction.dialogs.SMVuePointSelectionDialog;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Action associated to Recenter command
 */
public final class SMActionRecenter extends VueActionMultiMenu {
	/**
	 * Resource key of the Recenter command.
	 */
	private static final String RECENTER_KEY = "SMVIEW_RECENTER";

	// ///////////////////////////////////////////////
	// Default recenter (pan to center) operations
	// ///////////////////////////////////////////////

	/**
	 * Operation names in order.
	 */
	private static final String[] CHOICE_NAMES =
			new String[] { "RecenterAll", "Selected", "RecenterTo", "RecenterAllRMB" };

	/**
	 * Operation labels in order.
	 */
	private static final String[] CHOICE_LABELS = new String[] { "SMVIEW_RECENTER_ALL",
			"SMVIEW_RECENTER_SELECTED", "SMVIEW_RECENTER_TO", "SMVIEW_RECENTER_ALL_RMB",};

	/**
	 * Recenter to center of boundbox of all models.
	 */
	private static final int CHOICE_RECENTER_ALL = 0;

	/**
	 * Recenter to center of boundbox of selection.
	 */
	private static final int CHOICE_RECENTER_SELECTED = CHOICE_RECENTER_ALL + 1;

	/**
	 * Recenter to a point picked in the point selection dialog.
	 */
	private static final int CHOICE_RECENTER_TO = CHOICE_RECENTER_SELECTED + 1;

	/**
	 * Recenter to center of boundbox of all models (second menu entry).
	 */
	private static final int CHOICE_RECENTER_ALL_RMB = CHOICE_RECENTER_TO + 1;

	/**
	 * Recenter constructor.
	 */
	public SMActionRecenter() {
		super(RECENTER_KEY, null, null, CHOICE_LABELS, CHOICE_NAMES);
		setModelListener(true);
		setCollaborationEventListener(true);
	}

	/**
	 * Recenters the 3D view onto the indicated location.
	 */
	public void choiceAction(int choice) {
		switch (choice) {

		case CHOICE_RECENTER_TO:
			// The dialog title comes from the second part of the RECENTER_KEY resource entry.
			String iconFile = Resources.nextPart(Resources.loadFrameStringBuffer(RECENTER_KEY));
			String groupTitle = Resources.getText(iconFile);
			SMVuePointSelectionDialog dialog =
					new SMVuePointSelectionDialog(getFrame(), groupTitle);
			// Disabled while the dialog is open so only one point picker exists at a time;
			// onDialogClosing enables it again.
			setEnabledChoice(CHOICE_RECENTER_TO, false);
			addDialogListener(dialog);
			dialog.open();
			break;

		case CHOICE_RECENTER_ALL:
		case CHOICE_RECENTER_ALL_RMB:
			get3DController().recenter(true);
			break;

		case CHOICE_RECENTER_SELECTED:
			VueEntity[] entities = get3DController().getSelector().get();
			// With no selection the whole model is used, although the menu keeps this choice
			// disabled in that case.
			if (entities == null) {
				entities = new VueEntity[] { get3DController().getVueEntity() };
			}
			PAN_CtlRange boundBox = Vue3DUtil.getBoundingBox(entities);
			// A null bounding box, for example when the entities have no geometry, leaves the view
			// unchanged.
			PAN_CtlPoint center = boundBox == null ? null : boundBox.center();
			if (center != null) {
				getPerformer().getController().get3DController().recenter(center, true);
			}
			break;
		}
	}

	/**
	 * Turns back on the action.
	 */
	protected void onDialogClosing() {
		setEnabledChoice(CHOICE_RECENTER_TO, true);
	}

	/**
	 * Enable this button when a file is opened.
	 */
	public void onFileEvent(VueEvent event) {
		switch (event.getEvent()) {
		case VueEvent.ONSETTINGFILE:
			setEnabled(false);
			break;

		case VueEvent.ONACTIVEVIEW:
			setEnabledByCurrentState();
			// Starts disabled because nothing is selected right after a file opens; selection
			// events enable it later.
			setEnabledChoice(CHOICE_RECENTER_SELECTED, false);
			break;

		default:
			// do nothing
			break;
		}
	}

	/**
	 * Adjusts enablement of recenter on selection based on whether or not a
	 * selection exists.
	 */
	public void onModelEvent(VueModelEvent event) {
		if (!getPerformer().is3dPage()) {
			return;
		}

		switch (event.getType()) {
		case VueModelEvent.ONSELECTIONCHANGED:
			// Event type 9 is treated as a selection change; the choice is enabled only while a
			// selection exists.
			setEnabledChoice(CHOICE_RECENTER_SELECTED, get3DController().getSelector().get() != null);
			break;
		default:
			break;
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
