package com.melsanor.ecadaction;

import com.melsanor.gui.CPanel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Utility class that updates the current Table after a mouse event occurs.
 */
class NavigationRevalidateListener extends MouseAdapter {
	/**
	 * Connected navigation panel.
	 */
	private final EcadActionBasicNavigationPanel navigationPanel;
	
	/**
	 * The bottom panel.
	 */
	private final CPanel bottomPanel;
	
	/**
	 * The side panel.
	 */
	private final CPanel sidePanel;
	
	/**
	 * Constructs a NavigationRevalidateListener object.
	 * @param navigationPanel navigation panel.
	 * @param sidePanel side panel.
	 * @param bottomPanel bottom panel.
	 */
	NavigationRevalidateListener(EcadActionBasicNavigationPanel navigationPanel, CPanel sidePanel, CPanel bottomPanel) {
		this.navigationPanel = navigationPanel;
		this.sidePanel = sidePanel;
		this.bottomPanel = bottomPanel;
	}

	/**
	 * Called when the mouse is released.
	 * @param e mouse event.
	 */
	public void mouseReleased(MouseEvent e) {
	    // A listener earlier in the chain may already have handled the release.
	    if (e.isConsumed()) {
	        return;
	    }
	    // Invalidates the tables and panels first, then validates them so the new layout is
	    // computed once.
	    this.navigationPanel.entityTable.invalidate();
	    this.navigationPanel.pinTable.invalidate();
	    this.sidePanel.invalidate();
	    // The inner navigationPanel field of the navigation panel is a separate container that is
	    // refreshed too.
	    this.navigationPanel.navigationPanel.invalidate();
	    this.navigationPanel.entityTable.validate();
	    this.navigationPanel.pinTable.validate();
	    this.bottomPanel.validate();
	    this.navigationPanel.navigationPanel.validate();
	}

}
