package com.melsanor.ecadaction;

import com.melsanor.jvue2d.Vue2DEntity;

/**
 * Utility class that gets called to select the Pin entity type.
 */
class PinSelectionTask implements Runnable {
	/**
	 * The entities.
	 */
	private final Vue2DEntity[] entities;
	
	/**
	 * Connected navigation panel.
	 */
	private final EcadActionBasicNavigationPanel navigationPanel;
	
	/**
	 * Constructs a PinSelectionTask.
	 * @param navigationPanel navigation panel.
	 * @param entities array of entities.
	 */
	PinSelectionTask(EcadActionBasicNavigationPanel navigationPanel, Vue2DEntity[] entities) {
		this.navigationPanel = navigationPanel;
		this.entities = entities;
	}
	
	/**
	 * Selects the rows of the pin table that match the pin entities.
	 */
	public void run() {
		// The input may hold entities of several types; only pins are matched against the pin
		// table rows.
		Vue2DEntity[] entities = EcadActionBasicNavigationPanel.filterEntitiesByType(this.navigationPanel, this.entities, "Pin");
	
		EcadActionBasicNavigationPanel.selectRows(this.navigationPanel, this.navigationPanel.pinTable, this.navigationPanel.pinModel, entities, "Pin");
	}						
}
