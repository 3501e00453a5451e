package com.melsanor.clbaction.dialogs;

import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPasswordField;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.util.Messages;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;

/**
 * This dialog gives the user a list of joinable collaboration session for which
 * they can select and join.
 */
public final class JoinSessionDialog extends VueBasicDialog implements
		ItemListener {
	/** The user currently logged into Vue */
	private User currentUser = null;
	/** The sessions displayed in the dialog */
	private CollaborationSessionInfo[] sessions = null;
	/**
	 * The color of the user's annotations, if he has not selected a color yet
	 */
	private Color layerColor = null;
	/** table of dms properties for each session */
	private Hashtable[] sessionProperties = null;
	// ///////////////////session panel
	/** Label for the session id */
	private CLabel sessionIdLabel = null;
	/** Component for displaying and allowing user to enter session id */
	private CComboBox sessionCombo = null;
	/** Label for the password */
	private CLabel passwordLabel = null;
	/** Component for displaying and allowing user to enter the password */
	private CPasswordField passwordField = null;
	/** Component for allowing user to select observer-only mode */
	private CCheckBox observerCheckBox = null;
	/** Component for launching a color dialog */
	private CButton layerColorButton = null;
	// /////////////////////////info panel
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
	public JoinSessionDialog(VueFrame frame, String[] buttons) {
		// The components must exist before buildDialog runs, since the layout methods only add the
		// fields created here.
		super(frame, "JOIN_SESSION", buttons, null, true);
		createComponents();
	}

	/** Constructor */
	public JoinSessionDialog(VueFrame frame) {
		this(frame, DEFAULT_BUTTONS);
	}

	/** Initialize components */
	protected void createComponents() {
		// ---------- session panel ----------//
		sessionCombo = GUIFactory.createComboBox();
		// Editable so a session id that is not in the list can be typed in; getSelectedSessionID
		// then parses the typed text as a long.
		sessionCombo.setEditable(true);
		sessionCombo.setPreferredSize(new Dimension(250, 22));
		sessionCombo.addItemListener(this);
		passwordField = GUIFactory.createPasswordField("");
		passwordField.setPreferredSize(new Dimension(150, 22));
		layerColorButton = GUIFactory.createButton(
				getBundleString("LAYER_COLOR"));
		// Stays disabled until updateColorState finds the current user already in the selected
		// session with no layer color.
		layerColorButton.setEnabled(false);
		layerColorButton.addActionListener(this);
		observerCheckBox = createCheckBox("CLB_OBSERVER");

		// ---------- info panel ----------//
		infoPanel = GUIFactory.createPanel();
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
		// users table
		usersLabel = GUIFactory.createLabel();
		usersLabel.setText(getBundleString("USERS"));
		usersTable = GUIFactory.createTable();
		// columns shown in the users table
		int[] cols = { 0, 1, 2, 3 };
		userTableModel = new UserTableModel(cols);
		usersTable.setModel(userTableModel);
		int[] widths = { 100, 90, 80, 75 };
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
		int[] propWidth = { 125, 125 };
		for (int i = 0; i < propWidth.length; i++) {
			propertiesTable.setPreferredColumnWidth(i,
					propWidth[i]);
		}
		propertiesScrollPane = GUIFactory.createScrollPane();
		propertiesScrollPane.setPreferredSize(new Dimension(250, 125));
		propertiesScrollPane.setViewportView(
				(Component) propertiesTable);
	}

	/** initialize the gui */
	protected void buildDialog() {
		super.buildDialog();
		CPanel centerPanel = GUIFactory.createPanel(new BorderLayout());
		centerPanel.add((Component) createSessionPanel(), "North");
		centerPanel.add((Component) createInfoPanel(), "South");
		// Runs after both panels are built so the label references and the properties check match
		// what was added.
		equalizeLabelSizes();
		addCenterComponent(centerPanel);
		// Filled last: adding items can fire itemStateChanged, which rebuilds the info panel and
		// calls pack, so the panels must already be in place.
		populateSessionCombo();
	}

	/** Create the session panel */
	private CPanel createSessionPanel() {
		CPanel tablePanel = GUIFactory.createPanel(new StackLayout(2, 0, 8, 8));
		sessionIdLabel = GUIFactory.createLabel(getBundleString("CLB_SESSION_ID"));
		tablePanel.add((Component) sessionIdLabel);
		tablePanel.add((Component) sessionCombo);
		passwordLabel = GUIFactory.createLabel(getBundleString("CLB_PASSWORD"));
		tablePanel.add((Component) passwordLabel);
		CPanel cp = GUIFactory.createPanel(new BorderLayout(8, 8));
		cp.add((Component) passwordField, BorderLayout.CENTER);
		cp.add((Component) layerColorButton, BorderLayout.EAST);
		tablePanel.add((Component) cp);
		//observer checkbox
		CPanel checkBoxPanel = GUIFactory.createPanel(new BorderLayout());
		checkBoxPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(8, 0, 0, 0)));
		checkBoxPanel.add((Component) observerCheckBox, BorderLayout.WEST);
		//put it together
		CPanel sessionPanel = GUIFactory.createPanel(new BorderLayout());
		sessionPanel.setBorder(GUIFactory.createTitledBorder(getBundleString("SESSION")));//$NON-NLS-1$
		sessionPanel.add((Component) tablePanel, BorderLayout.CENTER);
		sessionPanel.add((Component) checkBoxPanel, BorderLayout.SOUTH);
		return sessionPanel;
	}

	/** Create the info panel */
	private CPanel createInfoPanel() {
		String title = getBundleString("CLB_SESSION_INFORMATION");
		CTitledBorder border = GUIFactory.createTitledBorder(
				title);
		border = GUIFactory.createTitledBorder(title);
		infoPanel.setBorder(border);
		infoPanel.setLayout(new StackLayout(2, 0, 8, 8));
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
		return infoPanel;
	}

	/** Make all the labels the same size */
	private void equalizeLabelSizes() {
		// the info labels
		CLabel[] infoLabels = { fnameLabel, organizerLabel,
				usersLabel };
		// The properties label joins the size equalization only when it is actually shown,
		// matching createInfoPanel.
		if (!allPropertiesEmpty()) {
			// add properties labels
			CLabel[] expanded = new CLabel[infoLabels.length + 1];
			System.arraycopy(infoLabels, 0, expanded, 0,
					infoLabels.length);
			expanded[expanded.length - 1] = propertiesLabel;
			infoLabels = expanded;
		}
		// the session panel labels
		CLabel[] sessionLabels = { sessionIdLabel,
				passwordLabel };
		// find biggest label
		Dimension largestLabelSize = new Dimension(0, 0);
		Dimension size = null;
		for (int i = 0; i < infoLabels.length; i++) {
			size = infoLabels[i].getPreferredSize();
			largestLabelSize.width = Math.max(largestLabelSize.width,
					size.width);
			largestLabelSize.height = Math.max(largestLabelSize.height,
					size.height);
		}
		// Both panels share one width so the session and info labels line up in a single column.
		for (int i = 0; i < sessionLabels.length; i++) {
			size = sessionLabels[i].getPreferredSize();
			largestLabelSize.width = Math.max(largestLabelSize.width,
					size.width);
			largestLabelSize.height = Math.max(largestLabelSize.height,
					size.height);
		}
		// set each label to have the same size
		for (int i = 0; i < infoLabels.length; i++) {
			infoLabels[i].setPreferredSize(largestLabelSize);
		}
		for (int i = 0; i < sessionLabels.length; i++) {
			sessionLabels[i].setPreferredSize(largestLabelSize);
		}
	}

	/**
	 * Set the sessions from which the user can select
	 */
	public void setSessions(CollaborationSessionInfo[] ss) {
		this.sessions = ss;
	}

	/**
	 * Populate the combo box with the list of sessions.
	 */
	private void populateSessionCombo() {
		// verify that we have sessions to display
		if (sessions == null || sessions.length == 0) {
			return;

		}
		String[] displays = new String[sessions.length];
		for (int i = 0; i < (sessions.length); i++) {
			// Each entry reads "id (title)", e.g. session 42 titled "Review" shows as "42
			// (Review)"; the combo index matches the sessions array index.
			displays[i] = (sessions[i].getSessionID().getSessionID())
					+ " (" + sessions[i].getTitle() + ")";

		}
		for (int i = 0; i < displays.length; i++) {
			sessionCombo.addItem(displays[i]);
		}
	}

	/**
	 * Set the current user
	 */
	public void setCurrentUser(User u) {
		this.currentUser = u;
	}

	/**
	 * Set the selected layer's color
	 */
	public void setLayerColor(Color c) {
		this.layerColor = c;

	}

	/**
	 * Get the selected layer's color
	 */
	public Color getLayerColor() {
		return layerColor;
	}

	/**
	 * Get the selected collaboration session id
	 */
	public CollaborationSessionID getSelectedSessionID() {
		// A number format exception from a non-numeric typed id, and a null pointer exception when
		// sessions was never set, both land in the catch and give null.
		try {
			// get index of session in session array
			int index = sessionCombo.getSelectedIndex();
			// valid session id
			if (index >= 0 && index < sessions.length) {

				return sessions[index].getSessionID();
			}
			else { // some other value
				String value = (String) sessionCombo.getCSelectedItem();
				// Blank or empty text means no session was chosen.
				if (value == null || value.trim().equals("")) {

					return null;
				}
				// Surrounding spaces are trimmed, so " 42 " gives session 42; text like "42
				// (Review)" does not parse and ends in the catch.
				return new CollaborationSessionID(Long.parseLong(value.trim()));
			}
		}
		catch (Exception e) {
			Messages.debugMsg("Entered session id is not integer");
		}
		return null;
	}

	/**
	 * Get the entered password.
	 */
	public String getPassword() {
		return passwordField.getText();
	}

	/**
	 * Get the observer checkbox state of the user
	 */
	public boolean isObserver() {
		return observerCheckBox.isSelected();
	}

	/**
	 * Set the session properties array
	 */
	public void setSessionProperties(Hashtable[] props) {
		this.sessionProperties = props;
	}

	/**
	 * Check if the array of dms properties is empty
	 */
	private boolean allPropertiesEmpty() {
		// Null means no properties were supplied, so the properties rows are never shown.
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

	/**
	 * Show the details about the specified sessions.
	 */
	private void showSessionDetails(int selectedIndex) {
		// find the session for the selected index
		CollaborationSessionInfo selectedSession = null;
		// Typed text gives index -1, so the fields below are cleared instead of read.
		if (selectedIndex >= 0 && selectedIndex < sessions.length) {
			selectedSession = sessions[selectedIndex];
		}
		// set values in info panel
		String docName = "";
		if (selectedSession != null)// empty doc name if null
		{
			docName = selectedSession.getDocID().getDocName();
		}
		docNameField.setText(docName);
		if (selectedSession != null && selectedSession.getHost() != null) {
			organizerField.setText(
					selectedSession.getHost().getDisplayName());
		}
		else { // empty organizer name
			organizerField.setText("");
		}
		// set values in info panel
		showUsers(selectedSession != null ? selectedSession.getUsers()
				: null);
		// check if there are properties
		if (allPropertiesEmpty()) {
			// Without any properties the panel layout from createInfoPanel is kept and left
			// unchanged.
			return;
		}
		Hashtable properties = null;
		// Assumes sessionProperties runs parallel to sessions, one entry per session index.
		if (selectedIndex >= 0 && selectedIndex < sessionProperties.length) {
			properties = sessionProperties[selectedIndex];
		}
		// remove components from panel
		infoPanel.removeAll();
		// no properties
		if (properties == null) {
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
			propertiesModel.loadRows(properties);
			propertiesTable.setModel(propertiesModel);
			// add components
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
		// Repacks the dialog so it fits the changed set of rows.
		pack();
	}

	/**
	 * Show the list of users in the table widget
	 */
	private void showUsers(User[] users) {
		userTableModel.setUsers(users);
		usersTable.invalidate();
		usersTable.updateLayout();
	}

	/**
	 * Handle a button press
	 */
	protected void dialogAction(ActionEvent e) {
		// handle layer color button
		if (e.getSource() == layerColorButton) {
			// create the dialog
			com.melsanor.mrkaction.dialogs.LayerColorDialog d = new com.melsanor.mrkaction.dialogs.LayerColorDialog(
					m_frame);
			d.setColor(layerColor);
			d.show();
			// user didn't cancel, get the new color
			if (d.getResult()) {
				layerColor = d.getColor();
			}
		}
	}

	/**
	 * Handle button selection
	 */
	protected void buttonAction(int index) {
		// Button 0 is the join button; a full session blocks closing the dialog.
		if (index == 0) {
			// get the session info
			int selectedIndex = sessionCombo.getSelectedIndex();
			// find the session
			CollaborationSessionInfo selectedSession = null;
			if (selectedIndex >= 0 && selectedIndex < sessions.length) {
				selectedSession = sessions[selectedIndex];
				UserID id = getBean().getCollaborationBean().getUser().getID();
				// A full session still lets in a user who is already a member, so rejoining is not
				// refused.
				if ((selectedSession.getUsers().length) >= selectedSession
						.getMaxUsers() && selectedSession.getUser(id) == null) {
					// The limit is turned into a string to fill the error message argument.
					String maxUsers = selectedSession.getMaxUsers()
							+ "";
					String[] args = { maxUsers };
					showFormattedMessage("ERROR_MAXUSERSREACHED", args);
					return;
				}
			}

		}

		super.buttonAction(index);
	}

	/**
	 * Handle event for a selection from the combo box
	 */
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			// get the session info
			int selectedIndex = sessionCombo.getSelectedIndex();
			// update the session info panel
			showSessionDetails(selectedIndex);
			// update checkbox for observer only mode
			updateObserverState(selectedIndex);
			// enable the layer color button
			updateColorState(selectedIndex);
		}
	}

	/**
	 * Update the status of the observer checkbox. The selected index should
	 * reference a sessions array index of a session which is selected.
	 */
	private void updateObserverState(int selectedIndex) {
		// get the session info
		CollaborationSessionInfo sessionInfo = getSessionInfo(selectedIndex);
		// Starts enabled so a new joiner can choose observer mode.
		boolean canCheck = true;
		// if the current user already exists in the session allow no
		// modifications
		if (sessionInfo != null && currentUser != null) {
			User existingUser = sessionInfo.getUser(currentUser.getID());
			if (existingUser != null) {
				// A returning member keeps the observer mode they had before, and the box is
				// locked.
				this.observerCheckBox.setSelected(
						existingUser.isObserver());
				canCheck = false;
			}
		}
		this.observerCheckBox.setEnabled(canCheck);
	}

	/**
	 * Update the status for the layer color button
	 */
	private void updateColorState(int selectedIndex) {
		// get the session info
		CollaborationSessionInfo sessionInfo = getSessionInfo(selectedIndex);
		boolean enabled = false;
		// if the current user already exists in the session and does not have a
		// color enable the controls
		if (sessionInfo != null && currentUser != null) {
			User existingUser = sessionInfo.getUser(currentUser.getID());
			if (existingUser != null) {
				PAN_LAYER layer = (PAN_LAYER) existingUser.getUserData();
				// A color value of -1 means the member has no layer color yet, so only then can
				// one be chosen.
				if (layer.getColor() == -1) {
					enabled = true;
				}
			}
		}
		this.layerColorButton.setEnabled(enabled);
	}

	/**
	 * Get the session information for a certain selection
	 */
	private CollaborationSessionInfo getSessionInfo(int selectedIndex) {
		// Returns null for -1 or any out-of-range index, and callers must handle it.
		if (selectedIndex >= 0 && selectedIndex < sessions.length) {
			return sessions[selectedIndex];
		}
		return null;
	}
}
