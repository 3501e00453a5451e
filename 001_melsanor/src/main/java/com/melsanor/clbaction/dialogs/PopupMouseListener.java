/*
 * Shows a popup menu where the mouse is when an unconsumed press or release is the popup trigger.
 */
package com.melsanor.clbaction.dialogs;

import com.melsanor.gui.CPopupMenu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Popup menu listener
 * 
 */
class PopupMouseListener extends MouseAdapter {
	CPopupMenu popupMenu = null;

	public PopupMouseListener(CPopupMenu popup) {
		this.popupMenu = popup;
	}

	public void mousePressed(MouseEvent mouseEvent) {
		if (mouseEvent.isConsumed()) {
			return;
		}
		this.showPopup(mouseEvent);
	}

	public void mouseReleased(MouseEvent mouseEvent) {
		if (mouseEvent.isConsumed()) {
			return;
		}
		this.showPopup(mouseEvent);
	}

	/**
	 * Press and release both call this because the trigger event differs by platform; a null menu
	 * shows nothing.
	 */
	private void showPopup(MouseEvent mouseEvent) {
		if (mouseEvent.isPopupTrigger() && this.popupMenu != null) {
			this.popupMenu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
		}
	}
}
