package com.melsanor.ecadaction;

import com.melsanor.gui.CTable;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Utility class for mouse event notification.
 */
class NavigationPopupListener extends MouseAdapter {
	/**
	 * Connected navigation panel.
	 */
	private final EcadActionBasicNavigationPanel navigationPanel;
	
	/**
	 * The current table.
	 */
	private CTable table = null;
	
	/**
	 * Constructs a NavigationPopupListener.
	 * @param navigationPanel navigation panel.
	 * @param t current table.
	 */
	NavigationPopupListener(EcadActionBasicNavigationPanel navigationPanel, CTable t) {
	    this.navigationPanel = navigationPanel;
	    this.table = t;
	}
	
	/**
	 * Called when the mouse is pressed.
	 * @param e mouse event.
	 */
	public void mousePressed(MouseEvent e) {
	    // A consumed press was already handled, so no popup is shown.
	    if (e.isConsumed()) {
	        return;
	    }
	    this.showPopup(e);
	}
	
	/**
	 * Called when the mouse is released.
	 * @param e mouse event.
	 */
	public void mouseReleased(MouseEvent e) {
	    if (e.isConsumed()) {
	        return;
	    }
	
	    // Column widths or order may have changed by dragging, so both tables save their settings
	    // before any popup.
	    EcadActionBasicNavigationPanel.saveColumnSettings(this.navigationPanel, this.navigationPanel.entityTable, this.navigationPanel.entityModel);
	    EcadActionBasicNavigationPanel.saveColumnSettings(this.navigationPanel, this.navigationPanel.pinTable, this.navigationPanel.pinModel);
	
	    this.showPopup(e);
	}
	
	/**
	 * Displays the navigation popup menu.
	 * @param e mouse event.
	 */	
	private void showPopup(MouseEvent e) {
	    // Popups open on press or release depending on platform, so both handlers call this.
	    if (e.isPopupTrigger()) {
	        // Sets the table and model the popup acts on, defaulting to the entity table.
	        if (this.navigationPanel.pinTable == this.table) {
	            this.navigationPanel.activeTable = this.navigationPanel.pinTable;
	            this.navigationPanel.activeModel = this.navigationPanel.pinModel;
	        } else {
	            this.navigationPanel.activeTable = this.navigationPanel.entityTable;
	            this.navigationPanel.activeModel = this.navigationPanel.entityModel;
	        }
	
	        EcadActionBasicNavigationPanel.getPopupMenu(this.navigationPanel).show((Component) e.getSource(), e.getX(), e.getY());
	    }
	}
}
