/*
 * Shows a resizable dialog whose center holds a titled panel with a user list limited to active
 * users; buildDialog creates the list and getSelectedUser reads its selection.
 */
package com.melsanor.clbaction.dialogs;

import com.melsanor.clbaction.ClbActionShowUsers;
import com.melsanor.core.User;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

/**
 * A dialog that opens up to let users select a single user from the list.
 */
public class UserSelectDialog extends VueBasicDialog implements  ActionListener
{
	

	/** A list of collaboration users */
	private ClbActionShowUsers userList = null;

		
	public UserSelectDialog(VueFrame frame, String title)
	{
		super(frame, title);
		setResizable(true);
	}

	/** build the gui */
	public void buildDialog()
	{
		super.buildDialog();

		CPanel panel = GUIFactory.createPanel();
		panel.setBorder(GUIFactory.createTitledBorder(Resources.loadFrameString("CLB_OPTIONS_USERS")));
		panel.setLayout(new GridLayout());
		// Each build creates a new list, so getSelectedUser reads from the list made by the latest
		// build.
		userList = new ClbActionShowUsers();
		userList.showOnlyActiveUsers(true);
		userList.setFrame(getFrame());
		userList.addViewToContext(panel);
		panel.setPreferredSize(new Dimension(300,200));

		addCenterComponent(panel);
	}

	/** Get selected user. */
	public User getSelectedUser() {
		User selected = null;

		// Any exception yields null, including the NullPointerException raised while userList is
		// still null before buildDialog runs, so callers must handle null.
		try {
			selected = userList.getSelectedUser();
		}
		catch (Exception e) {
			selected = null;
		}

		return selected;
	}

}
