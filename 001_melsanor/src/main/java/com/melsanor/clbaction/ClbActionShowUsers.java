/*
 * Shows the users of the current collaboration session in a scrollable table, and offers
 * grant-control and assign-host popup items for the selected user. addViewToContext builds the
 * table for panel and toolbar contexts through initView and then attachView. For a popup menu it
 * adds items whose MenuItemListener calls back into grantControlOfSelected or
 * assignHostToSelected. Collaboration events reload the shared users array and table model, and
 * set each item's enabled state by the current user's role. The users array is both the model's
 * content and the lookup for selected rows, so the two must stay in step.
 */
package com.melsanor.clbaction;

import com.melsanor.clbaction.dialogs.UserTableModel;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.User;
import com.melsanor.gui.CContainer;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.RMBTrigger;

import java.awt.Component;
import java.awt.Dimension;

/**
 * Action that displays users in a session
 */

public class ClbActionShowUsers extends CollaborationAction implements
		RMBTrigger {
	/**
	 * Parallel to menuLabelKeys: entry i names the item built from label i, and MenuItemListener
	 * maps that name back to index i, 0 for grant and 1 for assign.
	 */
	private static final String[] menuNames = { "grant", "assign" };

	private static final String[] menuLabelKeys = { "CLB_GRANTCONTROL",
			"CLB_ASSIGNHOST" };

	/**
	 * Stays null until a popup menu context is added, so updateMenuState does nothing before then.
	 */
	private CMenuItem[] menuItems = null;

	private static final int PREFERRED_SIZE = 125;

	private static final String USERS_TITLE_KEY = "CLB_USERS";

	/**
	 * One width per model column; the model is built over columns 0 to 3, so these four entries
	 * line up with them.
	 */
	private int[] columnWidths = { 100, 80, 80, 100 };

	private User[] users = null;

	private CTable table = null;

	private UserTableModel tableModel = null;

	private CScrollPane scrollPane = null;

	private CToolBar toolBar = null;

	/**
	 * Read by setUsers, so a change takes effect at the next initView or refreshModel.
	 */
	private boolean showOnlyActive = false;

	public ClbActionShowUsers() {
		super(USERS_TITLE_KEY);
	}

	public void showOnlyActiveUsers(boolean bNewValue) {
		showOnlyActive = bNewValue;
	}

	public boolean isShowingOnlyActiveUsers() {
		return showOnlyActive;
	}

	public void addViewToContext(Object context, java.lang.String pane) {

		if (!isNoDialogOpen()) {
			return;
		}

		if (context instanceof CPanel) {
			initView();
			attachView(context);
		} else if (context instanceof CToolBar) {
			// The same scroll pane object is reused, so it is taken off the previous toolbar
			// before being attached to the new one; a failure there is only logged at debug level.
			if (scrollPane != null) {
				try {
					if ((toolBar != null) && (toolBar.getComponentCount() > 0)) {
						toolBar.remove((Component) scrollPane);
					}
				} catch (Exception e) {
					Messages
							.debugMsg("Failed to remove the show user scroll from old context");
				}
			}
			toolBar = (CToolBar) context;
			initView();
			attachView(context);
		} else if (context instanceof CPopupMenu) {
			// One listener serves every item and tells them apart by the names set below.
			MenuItemListener menuListener = new MenuItemListener(this, null);
			menuItems = new CMenuItem[menuLabelKeys.length];

			for (int j = 0; j < menuLabelKeys.length; j++) {
				CMenuItem menuItem = GUIFactory.createMenuItem();
				menuItem.setName(menuNames[j]);
				menuItem.setText(Resources.getText(Resources
						.loadFrameString(menuLabelKeys[j])));
				menuItem.addActionListener(menuListener);
				menuItems[j] = ((CPopupMenu) context).add(menuItem);
			}

			// Sets each item's state for the current role right away instead of waiting for the
			// next event.
			updateMenuState();
		} else {
			// Only this branch goes through the superclass, so the collaboration-enabled check in
			// CollaborationAction applies here but not to panels, toolbars or popups.
			super.addViewToContext(context, pane);
		}

	}

	/**
	 * Initializes the scroll pane with the proper users
	 */
	private boolean initView() {

		// The user list is reloaded on every call, while the scroll pane and table are created
		// once and then reused.
		setUsers(getCollaborationBean().getUsersInSession());

		if (scrollPane == null) {
			// Create scrollPane and table to display the data
			scrollPane = GUIFactory.createScrollPane();
			table = GUIFactory.createTable();
			table.setSelectionMode(2);
		}
		return true;
	}

	private void setUsers(User[] sessionUsers) {
		// Filtering first counts the matching users, then fills an array of exactly that size.
		// Example: five session users, of whom one is the current user, one an observer and one
		// logged off, leave a two-element array. Without the flag, or with null input, the session
		// array is used as it is.
		if (isShowingOnlyActiveUsers() && sessionUsers != null) {
			int iNumUsers = 0;
			for (int i = 0; i < sessionUsers.length; i++) {
				if (sessionUsers[i].isLoggedOn()
						&& !(sessionUsers[i].isObserver())
						&& sessionUsers[i].getID().getID() != getCollaborationBean()
								.getUser().getID().getID()) {
					iNumUsers++;
				}
			}
			users = new User[iNumUsers];
			int iCounter = 0;
			for (int i = 0; i < sessionUsers.length; i++) {
				if (sessionUsers[i].isLoggedOn()
						&& !(sessionUsers[i].isObserver())
						&& sessionUsers[i].getID().getID() != getCollaborationBean()
								.getUser().getID().getID()) {
					users[iCounter++] = sessionUsers[i];
				}
			}
		} else {
			users = sessionUsers;
		}
	}

	private void attachView(final Object context) {
		try {
			// A fresh model over the current users array is built on each attach.
			tableModel = new UserTableModel(new int[] { 0, 1, 2, 3 });
			tableModel.setUsers(users);
			table.setModel(tableModel);
			table
					.setAutoResizeMode(0);
			for (int i = 0; i < columnWidths.length; i++) {
				table.setPreferredColumnWidth(i,
						columnWidths[i]);
			}

			Dimension pSize = new Dimension(PREFERRED_SIZE, PREFERRED_SIZE);
			scrollPane.setPreferredSize(pSize);
			((Component) scrollPane).setName(Resources.loadFrameString(
					USERS_TITLE_KEY));
			scrollPane.setViewportView((Component) table);
			if (context instanceof CTabbedPane) {
				boolean loadVisInTree = getProfile()
						.getBoolean("Options", "ShowTree", true);
				((CToolBar) context).add(scrollPane, loadVisInTree);
			} else {
				((CContainer) context).add((Component) scrollPane);
			}
		} catch (Exception e) {
		}
	}

	public void onCollaborationEvent(CollaborationEvent collab) {
		// A user list change needs only a reload, and a control request changes only the item
		// state. Granting control or assigning host changes both the roles shown in the table and
		// which items the current user may use.
		switch (collab.getEvent()) {
		case CollaborationEvent.ONUSERLOGEDON:
		case CollaborationEvent.ONUSERLOGEDOFF:
		case CollaborationEvent.ONINVITEUSERS:
		case CollaborationEvent.ONMODIFYUSERDATA:
			refreshModel();
			break;
		case CollaborationEvent.ONREQUESTCONTROL:
			updateMenuState();
			break;
		case CollaborationEvent.ONGRANTCONTROL:
		case CollaborationEvent.ONASSIGNHOST:
			refreshModel();
			updateMenuState();
			break;
		}
	}

	/**
	 * Leaves the table untouched until attachView has built tableModel.
	 */
	private void refreshModel() {
		// Users are reloaded even before the model exists, so a later attachView starts from the
		// fresh list.
		setUsers(getCollaborationBean().getUsersInSession());
		if (tableModel == null) {
			return;
		}
		tableModel.setUsers(users);
		table.setModel(tableModel);
		table.invalidate();
		table.updateLayout();
	}

	/**
	 * Returns the selected user in the table or null if no user is selected
	 */
	public User getSelectedUser() {
		try {
			int selectedRow = table.getSelectedRow();

			// The row index is used directly on users, which relies on the table rows being in
			// users order; an out-of-range row or a missing table ends in the catch and returns
			// null.
			if (selectedRow > -1) {
				return users[selectedRow];
			}

			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns an array containing the selected users in the table, or null
	 * if the selection could not be read
	 */
	public User[] getSelectedUsers() {
		try {
			User[] selectedUsers = null;
			// Each selected row index is mapped into users the same way as in getSelectedUser; any
			// failure, such as no table yet, gives null.
			int[] selectedRows = table.getSelectedRows();

			if (selectedRows != null && selectedRows.length >= 0) {
				selectedUsers = new User[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					selectedUsers[i] = users[(selectedRows[i])];
				}
			}
			return selectedUsers;
		} catch (Exception e) {
			return null;
		}
	}

	public String getContextName(Component component) {

		// Only a host or controller gets the menu for another active user
		User selected = getSelectedUser();
		if (selected != null) {
			// The role flags come from the session info's copy of the current user, looked up by
			// ID, and the result is CLBUSERS only if the selected user is another, logged-on,
			// non-observer user; every other case returns null.
			User currentUser = getCollaborationBean().getUser();
			User sessionUser = getCollaborationBean().getSessionInfo().getUser(
					currentUser.getID());

			if (!sessionUser.equals(selected)) {
				if ((sessionUser.isHost() || sessionUser.isController())) {

					if (selected.isLoggedOn() && !selected.isObserver()) {
						return "CLBUSERS";
					}

				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * There is one context, so index is ignored and the table hosts the popup.
	 */
	public Component getPopupComponent(int index) {
		return (Component) table;
	}

	public int getNumContexts() {
		return 1;
	}

	/**
	 * Package-private for MenuItemListener; does nothing when no row is selected.
	 */
	void grantControlOfSelected() {
		User selected = getSelectedUser();
		if (selected != null) {
			getCollaborationBean().grantControl(selected);
		}
	}

	void assignHostToSelected() {
		User selected = getSelectedUser();
		if (selected != null) {
			getCollaborationBean().assignHost(selected);
		}
	}

	/**
	 * Index 0 (grant) follows controller status and index 1 (assign) follows host status.
	 */
	private void updateMenuState() {
		if (menuItems != null && menuItems.length > 1) {
			menuItems[0].setEnabled(getCollaborationBean().isController());
			menuItems[1].setEnabled(getCollaborationBean().isHost());
		}
	}

	/**
	 * Returns the static array itself, which MenuItemListener reads on each lookup.
	 */
	static String[] getMenuNames() {
		return menuNames;
	}
}
