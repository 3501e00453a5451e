/*
 * Routes clicks on the grant-control and assign-host popup items back to ClbActionShowUsers by the
 * item's name.
 */
package com.melsanor.clbaction;

import com.melsanor.gui.CMenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles the grant control and assign host popup menu items
 */
class MenuItemListener implements ActionListener {
	private final ClbActionShowUsers users;

	private MenuItemListener(ClbActionShowUsers anUsers) {
		users = anUsers;
	}

	public void actionPerformed(ActionEvent event) {
		if (event.getSource() instanceof CMenuItem) {
			// The name's index in the menu names picks the action; an unknown name gives -1, and a
			// source that is not a CMenuItem matches no case, so both are ignored.
			switch (indexOfMenuName(((CMenuItem) event.getSource()).getName())) {
			case 0:
				users.grantControlOfSelected();
				break;
			case 1:
				users.assignHostToSelected();
				break;
			}
		}
	}

	private int indexOfMenuName(String sSearchItem) {
		int iResult = -1;
		for (int i = 0; i < ClbActionShowUsers.getMenuNames().length; i++) {
			if (ClbActionShowUsers.getMenuNames()[i].equals(sSearchItem)) {
				iResult = i;
				break;
			}
		}
		return iResult;
	}

	/**
	 * The marker argument is unused; ClbActionShowUsers passes null and reaches the private
	 * constructor through this one.
	 */
	MenuItemListener(ClbActionShowUsers anUsers, AccessorMarker marker) {
		this(anUsers);
	}
}
