package com.melsanor.ecadaction;

/**
 * Utility class for preserving previous settings.
 */
class NavigationRefreshTask implements Runnable {
	/**
	 * Connected navigation panel.
	 */
	private final EcadActionBasicNavigationPanel navigationPanel;
	
	/**
	 * Constructs a NavigationRefreshTask.
	 * @param navigationPanel navigation panel.
	 */
	NavigationRefreshTask(EcadActionBasicNavigationPanel navigationPanel) {
		this.navigationPanel = navigationPanel;
	}

	/**
	 * Saves the column settings of both tables.
	 */
	public void run() {
		// Saves the entity table first, then the pin table, the same order the popup listener
		// uses.
		EcadActionBasicNavigationPanel.saveColumnSettings(this.navigationPanel, this.navigationPanel.entityTable, this.navigationPanel.entityModel);
		EcadActionBasicNavigationPanel.saveColumnSettings(this.navigationPanel, this.navigationPanel.pinTable, this.navigationPanel.pinModel);
	}
}
