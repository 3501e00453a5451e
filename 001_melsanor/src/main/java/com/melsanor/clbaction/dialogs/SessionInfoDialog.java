package com.melsanor.clbaction.dialogs;

import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.User;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;

/**
 * This dialog allows users to view information about collaboration sessions
 */
public final class SessionInfoDialog extends VueBasicDialog implements
		ItemListener {
	/** The buttons to be added to the button bar */
	private static final String[] closeButtonLabels = { "CLOSE" };

	/** Component for showing the sessions */
	private CComboBox titleCombo = null;
	/** Textbox for displaying session title */
	private CTextField titleField = null;
	/** The displayed sessions */
	private CollaborationSessionInfo[] sessions = null;
	/** Whether or not there is only one session to display */
	private boolean singleSession;
	/** table of dms properties for each session */
	private Hashtable[] sessionProperties = null;
	// /////////////////////////info panel
	/** Label for the session id */
	private CLabel sessionIdLabel = null;
	/** Component for displaying the session id for the selected session */
	private CTextField sessionIdField = null;
	/** Label for the document name of the session */
	private CLabel fnameLabel = null;
	/** Component for displaying the document name for the selected session */
	private CTextField docNameField = null;
	/** Label for the organizer of the collaboration session */
	private CLabel organizerLabel = null;
	/** Component for displaying organizer of the collaboration session */
	private CTextField organizerField = null;
	/** Label for the users that compose the collaboration session */
	private CLabel usersLabel = null;
	/** Table for showing the users of the collaboration session */
	private CTable usersTable = null;
	/** Table model for displaying users */
	private UserTableModel userTableModel = null;
	/** Scroll panel for showing users */
	private CScrollPane usersScrollPane = null;
	/** Panel for displaying information about the session */
	private CPanel infoPanel = null;
	/** Label for the dms properties of the collaboration session */
	private CLabel propertiesLabel = null;
	/** Table for showing the dms properties of the collaboration session */
	private CTable propertiesTable = null;
	/** Table model for displaying properties */
	private HashtableTableModel propertiesModel = null;
	/** Scroll panel for showing properties */
	private CScrollPane propertiesScrollPane = null;

	/** Constructor */
	public SessionInfoDialog(VueFrame frame) {
		// The dialog has a single close button.
		super(frame, "CLB_SESSION_INFORMATION", SessionInfoDialog.closeButtonLabels,
				null, true);
		// Components are built first so the layout methods only add the fields created here.
		createComponents();
	}

	/** Initialize components */
	protected void createComponents() {
		// ---------- info panel ----------//
		infoPanel = GUIFactory.createPanel();
		sessionIdLabel = GUIFactory.createLabel();
		sessionIdLabel.setText(
				getBundleString("CLB_SESSION_ID"));
		sessionIdField = GUIFactory.createTextField();
		sessionIdField.setEditable(false);
		fnameLabel = GUIFactory.createLabel();
		fnameLabel.setText(getBundleString("FNAME"));
		docNameField = GUIFactory.createTextField();
		docNameField.setEditable(false);
		docNameField.setBackground(Color.lightGray);
		docNameField.setPreferredSize(new Dimension(250, 20));
		organizerLabel = GUIFactory.createLabel();
		organizerLabel.setText(getBundleString("CLB_SESSION_ORGANIZER"));
		organizerField = GUIFactory.createTextField();
		organizerField.setEditable(false);
		organizerField.setBackground(Color.lightGray);
		usersLabel = GUIFactory.createLabel();
		usersLabel.setText(
				getBundleString("USERS"));
		//users table
		usersTable = GUIFactory.createTable();
		// columns shown in the users table
		int[] cols = { 0, 1, 2, 3 };
		userTableModel = new UserTableModel(cols);
		usersTable.setModel(userTableModel);
		int[] widths = { 100, 80, 65, 100 };
		for (int i = 0; i < widths.length; i++) {
			usersTable.setPreferredColumnWidth(i, widths[i]);
		}
		usersScrollPane = GUIFactory.createScrollPane();
		usersScrollPane.setPreferredSize(new Dimension(250, 125));
		usersScrollPane.setViewportView(
				(Component) usersTable);

		// DMS PROPERTIES TABLE

		propertiesLabel = GUIFactory.createLabel();
		propertiesLabel.setText(
				getBundleString("DMS_PROPERTIES"));
		propertiesTable = GUIFactory.createTable();
		String[] fname = { getBundleString("NAME"),
				getBundleString("VALUE") };

		propertiesModel = new HashtableTableModel(fname);
		propertiesTable.setModel(propertiesModel);
		int[] widths2 = { 125, 125 };
		for (int i = 0; i < widths2.length; i++) {
			propertiesTable.setPreferredColumnWidth(i,
					widths2[i]);
		}
		propertiesScrollPane = GUIFactory.createScrollPane();
		propertiesScrollPane.setPreferredSize(new Dimension(250, 125));
		propertiesScrollPane.setViewportView(
				(Component) propertiesTable);

	}

	/**
	 * initialize the gui
	 */
	protected void buildDialog() {
		super.buildDialog();
		// add components
		createSubjectPanel();
		// The info panel goes to the south of the center area and the subject panel to the north.
		createInfoPanel();

	}

	/** Create the subject panel (includes title text components etc.) */
	private void createSubjectPanel() {
		CPanel panel = GUIFactory.createPanel();
		panel.setLayout(new BorderLayout(5, 5));
		CTitledBorder border = GUIFactory.createTitledBorder(
				getBundleString("CLB_SESSION_SUBJECT"));
		panel.setBorder(border);
		// single session
		if (singleSession) {
			titleField = GUIFactory.createTextField();
			titleField.setEditable(false);
			panel.add((Component) titleField, BorderLayout.CENTER);
		}
		// multiple sessions
		else {
			titleCombo = GUIFactory.createComboBox();
			titleCombo.setEditable(false);
			// The listener is added only in combo mode; a single session never changes selection.
			titleCombo.addItemListener(this);
			panel.add((Component) titleCombo, BorderLayout.CENTER);
		}
		addCenterComponentAt((CComponent) panel, (Object) BorderLayout.NORTH);
	}

	/** Create the info panel */
	private void createInfoPanel() {
		String title = getBundleString("CLB_SESSION_INFORMATION");
		CTitledBorder border = GUIFactory.createTitledBorder(
				title);
		border = GUIFactory.createTitledBorder(title);
		infoPanel.setBorder(border);
		infoPanel.setLayout(new StackLayout(2, 0, 20, 20));
		infoPanel.add((Component) sessionIdLabel);
		infoPanel.add((Component) sessionIdField);
		infoPanel.add((Component) fnameLabel);
		infoPanel.add((Component) docNameField);
		infoPanel.add((Component) organizerLabel);
		infoPanel.add((Component) organizerField);
		infoPanel.add((Component) usersLabel);
		infoPanel.add((Component) usersScrollPane);
		// put dms properties table at bottom if necessary
		if (!allPropertiesEmpty()) {
			infoPanel.add((Component) propertiesLabel);
			infoPanel.add((Component) propertiesScrollPane);
		}
		addCenterComponentAt((CComponent) infoPanel, (Object) "South");

	}

	/**
	 * Set the sessions to display in the dialog
	 */
	public void setSessions(CollaborationSessionInfo[] sessions) {
		// With null input the sessions stay unset and the dialog is not initialized.
		if (sessions == null) {
			return;
		}

		this.sessions = sessions;

		// A single session shows a fixed title field instead of a combo.
		if (sessions.length == 1) {
			singleSession = true;
		}

		// The dialog is built here, so the title field or combo exists for the code below.
		construct();
		// update title fields
		if (singleSession) {
			titleField.setText(sessions[0].getTitle());
			showSessionDetails(0);
		}
		else {
			String[] titles = new String[sessions.length];
			for (int i = 0; i < sessions.length; i++) {
				titles[i] = sessions[i].getTitle();
			}
			// search for duplicates
			boolean duplicateFound;
			// Every title that appears more than once gets its host name appended, e.g. two
			// "Review" sessions become "Review (Ann)" and "Review (Bob)".
			for (int i = 0; i < titles.length; i++) {
				duplicateFound = false;
				for (int j = i + 1; j < titles.length; j++) {
					// Assumes each session has a non-null title and a host.
					if (titles[i].equals(titles[j])) {
						titles[j] = titles[j]
								+ " ("
								+ sessions[j].getHost()
										.getDisplayName()
								+ ")";
						duplicateFound = true;

					}
				}
				// The first occurrence is renamed only after the later ones, so it still matches
				// while comparing.
				if (duplicateFound) {
					titles[i] = titles[i]
							+ " ("
							+ sessions[i].getHost()
									.getDisplayName()
							+ ")";
				}
			}
			for (int i = 0; i < titles.length; i++) {
				titleCombo.addItem(titles[i]);
			}
		}
	}

	/** Set the session properties array */
	public void setSessionProperties(Hashtable[] props) {
		this.sessionProperties = props;
	}

	/** Check if the array of dms properties is empty */
	private boolean allPropertiesEmpty() {
		if (sessionProperties == null) {
			return true;
		}
		// check each dms table in the array
		for (int i = 0; i < sessionProperties.length; i++) {
			// if dms table found, properties are not empty
			if (sessionProperties[i] != null) {
				return false;
			}
		}
		// all dms tables are empty
		return true;
	}

	/** Show the details about the selected session */
	private void showSessionDetails(int selectedIndex) {
		// The index must be valid; there is no range check here.
		CollaborationSessionInfo selectedSession = sessions[selectedIndex];
		if (selectedSession == null) {
			return;
		}
		// set values in info panel
		if (selectedSession.getSessionID() != null)// show session id if known
		{
			sessionIdField.setText(selectedSession.getSessionID()
					.getSessionID()
					+ "");
		}
		// Assumes the document id is not null.
		docNameField.setText(selectedSession.getDocID().getDocName());
		if (selectedSession.getHost() != null) {
			organizerField.setText(
					selectedSession.getHost().getDisplayName());
		}
		// set values in info panel
		showUsers(selectedSession.getUsers());
		// check if there are properties
		if (allPropertiesEmpty()) {
			return;
		}
		// The properties array must be at least as long as sessions.
		Hashtable props = sessionProperties[selectedIndex];
		// remove components from panel
		infoPanel.removeAll();
		// no properties
		if (props == null) {
			infoPanel.add((Component) sessionIdLabel);
			infoPanel.add((Component) sessionIdField);
			infoPanel.add((Component) fnameLabel);
			infoPanel.add((Component) docNameField);
			infoPanel.add((Component) organizerLabel);
			infoPanel.add((Component) organizerField);
			infoPanel.add((Component) usersLabel);
			infoPanel.add((Component) usersScrollPane);
		}
		// properties
		else {
			// update properties model
			propertiesModel.loadRows(props);
			propertiesTable.setModel(propertiesModel);
			// add components
			infoPanel.add((Component) sessionIdLabel);
			infoPanel.add((Component) sessionIdField);
			infoPanel.add((Component) fnameLabel);
			infoPanel.add((Component) docNameField);
			infoPanel.add((Component) organizerLabel);
			infoPanel.add((Component) organizerField);
			infoPanel.add((Component) usersLabel);
			infoPanel.add((Component) usersScrollPane);
			infoPanel.add((Component) propertiesLabel);
			infoPanel.add((Component) propertiesScrollPane);
		}
		infoPanel.invalidate();
		infoPanel.validate();
		// update to make sure all components are visible
		pack();
	}

	/** Show the list of users in the table widget */
	private void showUsers(User[] users) {
		userTableModel.setUsers(users);
		usersTable.invalidate();
		usersTable.updateLayout();
	}

	/** Respond to selection of session in dialog */
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			int selectedIndex = titleCombo.getSelectedIndex();
			showSessionDetails(selectedIndex);
		}
	}

	/**
	 * Find the session user wants to view
	 */
	public CollaborationSessionInfo getSelectedSession() {
		int index;
		// there's only one session
		if (singleSession) {
			index = 0;
		}
		else {
			index = titleCombo.getSelectedIndex();
		}
		// Throws when nothing is selected in the combo, since the index is then -1.
		return sessions[index];
	}
}
