package com.melsanor.smaction;

import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.smaction.dialogs.SMVuePMIFilterDialog;
import com.melsanor.smaction.search.EntityTypeNames;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;

/**
 * Menu action that opens the PMI filter dialog, enabled only on 3D pages whose model holds a
 * filterable entity.
 */
public class SMActionPMI extends VueActionMultiMenu {

	private static final String FILTER_KEY = "SMVIEW_PMI_FILTERING";

	/**
	 * Construct the action
	 */
	public SMActionPMI() {
		super(FILTER_KEY);
		setCheckboxes(false);
		setViewListener(true);
		setMarkupListener(true);
	}

	/**
	 * Shows the PMI filter dialog.
	 */
	public void choiceAction(int choice) {
		SMVuePMIFilterDialog dialog = new SMVuePMIFilterDialog(getFrame());
		// The dialog opens read-only while collaboration mode has the view locked, so filtering
		// can still be inspected but not changed.
		dialog.setReadOnly(isInClbModeAndViewLocked());
		dialog.show();
	}

	public void onFileEvent(VueEvent event) {
		switch (event.getEvent()) {

		case VueEvent.ONSETTINGFILE:
			setEnabled(false);
			break;

		case VueEvent.ONSETFILE:
		case VueEvent.ONSETPAGE:
			// Enablement is recomputed on these events because the page may have switched between
			// 3D and non-3D content.
			if (getPerformer().is3dPage()) {
				setEnabled(hasFilterableEntity(getPerformer().getController().get3DController(), true, true));
			} else {
				setEnabled(false);
			}
			break;

		default:
			break;
		}
	}

	public void onMarkupEvent(VueEvent event) {
		switch (event.getEvent()) {
		case VueEvent.ONENTERMARKUPMODE:
		case VueEvent.ONEXITMARKUPMODE:
			if (getPerformer().is3dPage()) {
				setEnabled(hasFilterableEntity(getPerformer().getController().get3DController(), true, true));
			} else {
				setEnabled(false);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Queries if the 3D Model controlled by the given 3D Controller contains at
	 * least one PMI entity (optionally ignoring PMI groups) or, optionally, a
	 * wire entity.
	 * 
	 * @param controller
	 *            the 3D controller, may be null
	 * @param ignorePMIGroups
	 *            whether PMI group entities are not counted
	 * @param includeWires
	 *            whether wire entities are counted
	 * @return true if at least one matching entity is found false otherwise
	 */
	protected boolean hasFilterableEntity(Vue3DController controller, boolean ignorePMIGroups, boolean includeWires) {
		if (controller == null) {
			return false;
		} else {
			// Stops at the first match, so the cost is linear only when no filterable entity
			// exists.
			for (int i = 0; i < controller.getEntityDefinitionsNum(); ++i) {
				VueEntityDefinition entityDefinition = controller.getEntityDefinition(i);
				if (EntityTypeNames.isPmiType(entityDefinition.getType())) {
					// With ignorePMIGroups set, a model whose only PMI entities are groups counts
					// as having nothing to filter.
					if (!ignorePMIGroups || !entityDefinition.getType().equalsIgnoreCase("PMI_PMIGROUP")) {
						return true;
					}
				} else if (includeWires) {
					if ("WIRE".equalsIgnoreCase(entityDefinition.getType())) {
						return true;
					}
				} 
					
			}
			return false;
		}
	}

}
