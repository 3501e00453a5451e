package com.melsanor.clbaction.dialogs;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.Property;
import com.melsanor.core.User;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPasswordField;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.markupbean.convert.MarkupReader;
import com.melsanor.mrkaction.MarkupColors;
import com.melsanor.mrkaction.MarkupHost;
import com.melsanor.mrkaction.dialogs.MarkupOpenDialog;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.MarkupUtils;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Dialog used to initiate a collaboration session.
 */
public class InitSessionDialog extends VueBasicDialog implements MarkupHost
{
	static final long serialVersionUID=2273086015564423913L;
	
	
	private Color[] m_defColors = null;
	private Vector m_users = null; // user vector
	private VueBean m_vuebean = null;
	private Vector m_usernameList = null; // user name list

	//for markups
	private Property m_markup = null; //markup property
	private MarkupReader m_markupfile = null; //markup info from markup file

	private UserTableModel m_userTableModel = null;
	private CList m_userList = null; // user list
	private User m_host = null; // user who initiated the collaboration process

	private CTable m_selectedTable = null; // selected user table
	private CTextField m_subjectField = null;
	private CTextField m_markupField = null;
	private CCheckBox m_markupChkBox = null;
	private CPasswordField m_passwdField = null;
	private CPasswordField m_confirmField = null;

	private CRadioButton m_publicButton = null;
	private CRadioButton m_privateButton = null;

	// property that contains allowable options
	private Property m_dispOpt = null;

	private static final String[] buttonLabels = {
			"CLB_ADD", "REMOVE", "CLB_ADD_NEW", "LAYER_COLOR" };

	private static final Color[] DEFAULT_COLORS = MarkupColors.getDefaultColors();

	private int m_gap = 2;

	//some helper methods

	private CRadioButton createRadioButton(String key)
	{
		CRadioButton button = GUIFactory.createRadioButton();

		String s = getBundleString(key);
		button.setText(s);
		button.setActionCommand(s);

		return button;
	}

	private CPanel createSubjectPanel()
	{
		CPanel panel = createTitledPanel("CLB_SESSION_SUBJECT");
		panel.setLayout(new GridBagLayout());

		// Add subject container
		// Text field to type subject
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		m_subjectField = GUIFactory.createTextField();
		m_subjectField.setPreferredSize(new Dimension(100, 25));
		panel.add(m_subjectField, c);

		return panel;
	}

	private CPanel createAccessPanel()
	{
		// Access type container
		// Container
		CPanel panel = createTitledPanel("CLB_ACCESS_TYPE");
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		CButtonGroup group = GUIFactory.createButtonGroup();

		// RadioButton
		m_publicButton = createRadioButton("CLB_PUBLIC");
		m_privateButton = createRadioButton("CLB_PRIVATE");

		group.add(m_publicButton);
		group.add(m_privateButton);
		m_publicButton.setSelected(true);

		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		panel.add(m_publicButton, c);

		c.gridy = 1;
		panel.add(m_privateButton, c);

		m_passwdField = GUIFactory.createPasswordField("");
		m_passwdField.setPreferredSize(new Dimension(150, 25));
		CLabel label1 = GUIFactory.createLabel(getBundleString("CLB_PASSWORD"));

		m_confirmField = GUIFactory.createPasswordField("");
		m_confirmField.setPreferredSize(new Dimension(150, 25));
		CLabel label2 = GUIFactory.createLabel(getBundleString("CLB_CONFIRM"));

		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.insets.right = 10;
		panel.add(label1, c);

		c.gridy = 1;
		panel.add(label2, c);

		c.gridx = 2;
		c.gridy = 0;
		c.gridwidth = 2;
		c.insets.right = 0;
		c.insets.bottom = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(m_passwdField, c);

		c.gridy = 1;
		panel.add(m_confirmField, c);

		return panel;
	}

	private CPanel createMarkupPanel()
	{
		// Open markup container
		// Container
		CPanel panel = createTitledPanel("CLB_OPEN_MARKUP");
		panel.setLayout(new GridBagLayout());

		// Markup name text field
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = 3;
		c.weightx = 3.0;

		m_markupField = GUIFactory.createTextField();
		m_markupField.setEditable(false);
		m_markupField.setPreferredSize(new Dimension(100, 25));
		panel.add(m_markupField, c);

		// Buttons
		CButton op_button = createButton("CLB_BROWSER");
		op_button.addActionListener(new InitSessionFirstListener(this));

		CButton cl_button = createButton("CLB_CLEAR");
		cl_button.addActionListener(new InitSessionSecondListener(this));

		CPanel temp = GUIFactory.createPanel();
		temp.setLayout(new StackLayout(1, 0, m_gap, m_gap));
		temp.add(op_button);
		temp.add(cl_button);

		c.fill = GridBagConstraints.NONE;
		c.gridx = 3;
		c.gridy = 0;
		c.weightx = 1.0;
		c.gridwidth = 1;
		c.gridheight = 2;
		c.anchor = GridBagConstraints.EAST;
		panel.add(temp, c);

		// Markup check box
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		c.weightx = 2.0;
		c.anchor = GridBagConstraints.WEST;

		m_markupChkBox = createCheckBox("CLB_SESSION_MARKUP");
		m_markupChkBox.addActionListener(new InitSessionThirdListener(this));
		m_markupChkBox.setEnabled(false);
		panel.add(m_markupChkBox, c);

		return panel;
	}

	/**
	 * Creates the panel with the list of online users, the action buttons
	 * and the table of invited users at the right side of the dialog.
	 * @return the created panel
	 */
	private CPanel createUsersPanel()
	{
		CPanel panel = createTitledPanel("CLB_USERS");
		// User container
		// Container
		panel.setLayout(new StackLayout(3, 0, 6, 6));

		//UserRow Lists containers
		// Label 1
		panel.add(createLabel("CLB_ONLINE"));

		// Label 2
		CLabel label2 = GUIFactory.createLabel("");
		panel.add(label2);

		// Label 3
		CLabel label3 = createLabel("CLB_INVITED");
		panel.add(label3);

		//left hand panel
		// User list
		m_userList = GUIFactory.createList();
		m_userList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		CScrollPane scrollPane = GUIFactory.createScrollPane(m_userList);
		scrollPane.setPreferredSize(new Dimension(100, 130));
		panel.add(scrollPane);

		// Buttons panel
		CPanel btPanel = createButtonPanel();
		panel.add(btPanel);

		// Selected users table
		m_userTableModel = new UserTableModel(new int[] { 0, 1, 4 });

		m_selectedTable = GUIFactory.createTable();
		m_selectedTable.setModel(m_userTableModel);
		m_selectedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_selectedTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		int sizes[] = { 80, 60, 60 };
		for (int i=0; i<sizes.length; i++)
		{
			m_selectedTable.setPreferredColumnWidth(i, sizes[i]);
		}

		CScrollPane tableScroll = GUIFactory.createScrollPane();
		tableScroll.setViewportView(m_selectedTable);

		tableScroll.setPreferredSize(new Dimension(202, 130));
		panel.add(tableScroll);

		return panel;
	}

	private CPanel createButtonPanel()
	{
		// Buttons Panel
		CPanel bPanel = createPanel();
		layoutPanel(bPanel, false);
		for (int i=0; i<buttonLabels.length; i++)
		{
			addButtonToPanel(bPanel, createButton(buttonLabels[i]));
		}

		// Main panel
		CPanel rPanel = GUIFactory.createPanel(new BorderLayout());
		rPanel.add(bPanel, BorderLayout.NORTH);
		// Build the panels
		return rPanel;
	}

	private void updateButtonStates()
	{
		if (m_dispOpt == null)
		{
			return;
		}
		if (!m_dispOpt.getName().equals("DisplayOptions"))
		{
			return;
		}
		// An empty or short child array throws here because kids[0..3] are indexed without a
		// length check.
		Property kids[] = m_dispOpt.getChildren();
		CButton[] buttons = getButtons();

		// The children of DisplayOptions are read by position, so the property needs at least four
		// children. Each child only affects its button when its name matches the expected one.
		// Button indices follow getButtons() order, where 2 to 5 match buttonLabels after the
		// dialog's own buttons 0 and 1.
		if (kids[0].getName().equals("AllowAdd"))
		{
			buttons[2].setEnabled(toBoolean(kids[0].getValue()));
		}

		if (kids[1].getName().equals("AllowAddNew"))
		{
			buttons[4].setEnabled(toBoolean(kids[1].getValue()));
		}

		if (kids[2].getName().equals("AllowRemove"))
		{
			buttons[3].setEnabled(toBoolean(kids[2].getValue()));
		}

		if (kids[3].getName().equals("AllowLayerColor"))
		{
			buttons[5].setEnabled(toBoolean(kids[3].getValue()));
		}
	}

	private boolean toBoolean(String str)
	{
		// Only the exact lowercase string "true" enables a button, and a null value throws.
		if (str.equals("true"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Constructor
	 * @param frame VueFrame
	 */
	public InitSessionDialog(VueFrame frame)
	{
		super(frame, "INITIATE_SESSION"); // title for the dialog
	}

	/**
	 * Builds the dialog.
	 */
	protected void buildDialog()
	{
		super.buildDialog();

		CPanel panel = GUIFactory.createPanel(new StackLayout(1, 5, 0, m_gap, false));

		// Add panels to dialog

		panel.add(createSubjectPanel());
		panel.add(createMarkupPanel());
		panel.add(createAccessPanel());
		panel.add(createUsersPanel());

		addCenterComponent(panel);

		// Apply the display options to the buttons
		updateButtonStates();
	}

	/**
	 * Sets the list of users that will be available to chose from.
	 * The first user in the list is the user that initiates the collaboration
	 * and the rest of the user list is available to pick from by default.
	 * @param users an array of available users to pick from
	 */
	public void setUsers(User[] users)
	{
		if (users == null || users.length < 1)
		{
			return;
		}
		// The dialog must be built before the list, the table and the buttons are used below.
		construct();
		// Add all the users to the list of available users m_usernameList
		m_users = new Vector();
		m_usernameList = new Vector<>();
		// Index 0 is the host, so the pick list starts at 1. m_users and m_usernameList are kept
		// parallel, index for index, everywhere they are changed.
		for (int i=1; i < users.length; i++)
		{
			m_users.addElement(users[i]);
			m_usernameList.addElement(users[i].getDisplayName());
		}
		refreshUserList();

		// disable the list and the add button if there are no other users
		disableEmptyUserList();

		// Add the host user to the selected user table
		m_host = users[0];
		addUserToTable(users[0]);
		refreshTable();
	}

	private void disableEmptyUserList()
	{
		// When no other users exist, the list and the Add button (index 2) are disabled.
		if (m_usernameList != null && m_usernameList.size() < 1)
		{
			m_userList.setEnabled(false);
			getButtons()[2].setEnabled(false);
		}
	}

	/**
	 * Sets the <code>vuebean<code> to be used.
	 * @param bean a VueBean
	 */
	public void setVueBean(VueBean bean)
	{
		m_vuebean = bean;
	}

	/**
	 * Sets the array of observer color options
	 * @param colors (Color[]) an array of default colors
	 */
	public void setDefaultColors(Color[] colors)
	{
		if (colors == null)
		{
			m_defColors = DEFAULT_COLORS;
		}
		else
		{
			m_defColors = colors;
		}
	}

	/**
	 * Sets the display options which contains the user options that the host
	 * user set in VUE.
	 * @param prop a Property whose children show the options that the host
	 *        user has set in VUE
	 */
	public void setDisplayOptions(Property prop)
	{
		m_dispOpt = prop;
	}

	/**
	 * Gets a list of currently selected users.
	 * @return the selected users
	 */
	public User[] getSelectedUsers()
	{
		User[] users = m_userTableModel.getUsers();

		int i = 0;
		for (; i<users.length; i++)
		{
			if (isHost(users[i]))
			{
				break;
			}
		}
		// This moves the host to index 0 by swapping. The swap is skipped when the host is already
		// first (i == 0) or is not in the table (i == users.length).
		if (i != 0 && i < users.length)
		{
			User temp = users[i];
			users[i] = users[0];
			users[0] = temp;
		}

		return users;
	}

	/**
	 * Gets the given topic for the collaboration
	 * @return the topic for the collaboration
	 */
	public String getSubject()
	{
		return m_subjectField.getText();
	}

	/**
	 * Gets the password that the host user set.
	 * @return password
	 */
	public String getPassword()
	{
		return m_passwdField.getText();
	}

	/**
	 * Gets the markup chosen.
	 * @return markup property
	 */
	public Property getMarkup()
	{
		return m_markup;
	}

	/**
	 * Gets whether the markup box has been checked
	 * @return whether the markup box has been checked
	 */
	public boolean isMarkupSelected()
	{
		return m_markupChkBox.isSelected();
	}

	/**
	 * Sets the markup chosen for the collaboration and its loaded file
	 */
	private void setMarkup(Property markup, MarkupReader markupfile)
	{
		m_markup = markup;
		m_markupfile = markupfile;
	}

	/**
	 * Gets whether the "Private" radio button was selected
	 * @return whether the "Private" radio button was selected
	 */
	public boolean isPrivateSelected()
	{
		return m_privateButton.isSelected();
	}

	/**
	 * Gets the password that was set in the "Confirm" field
	 * @return password
	 */
	public String getConfirmPassword()
	{
		return m_confirmField.getText();
	}

	/*
	 Lets the user pick the markup to open in the session.
	 */
	private void showMarkupOpenDialog()
	{
		Property prop = m_vuebean.getMarkupProperty(false, false);

		MarkupOpenDialog dialog = new MarkupOpenDialog(getFrame(), this);
		dialog.setShowRevision(MarkupUtils.getDisplayOption(prop, "ShowPreviousVersions")); //displayOptions
		dialog.setAllowImport(MarkupUtils.getGuiOption(prop, "AllowImport", true)); //guiOptions

		// A session uses exactly one markup.
		dialog.setAllowMultipleSelection(false); //only one markup can be selected to collaboration

		dialog.loadMarkups(prop);
		dialog.show();
		if (!dialog.getResult())
		{
			return;
		}
		Property[] docs = dialog.getSelectedMarkups();
		if (docs == null || docs.length <= 0)
		{
			return;
		}
		Property doc = docs[0];

		if (doc == null)
		{
			return;
		}

		MarkupReader markupfile = getFrame().getController().readConvertedMarkup(m_vuebean, doc);

		// If the markup fails to load, the current selection and field are left unchanged.
		if (markupfile != null)
		{
			setMarkup(doc, markupfile);
			m_markupField.setText(MarkupUtils.getDocName(doc)); //the name of this file
			m_markupChkBox.setEnabled(true);
		}
	}

	private void addLayerUser(PAN_LAYER layer)
	{
		if (layer == null)
		{
			return;
		}

		if (layer.getName() != null)
		{
			User userLayer = new User(layer.getName());
			userLayer.setUserData(layer);

			// Users are matched by display name, not by ID.
			int k = indexOfUser(userLayer);
			if (k >= 0)
			{
				// A row with the same display name already exists, so only its colour is updated
				// from the layer and no second row is added.
				UserRow row = m_userTableModel.getRow(k);
				row.setColorWithDefaultLabel((int) layer.getColor());
				refreshTable();
			}
			else
			{
				toggleUser(userLayer);
			}
		}
	}

	private void importMarkupLayers()
	{
		if (m_markup != null)
		{
			// Checking the box brings in each markup layer as a table row. Unchecking it returns
			// every non-host row to the list.
			if (m_markupChkBox.isSelected()) //layer name can be use in collaboration
			{
				try
				{
					// A failure while reading layers is printed and stops the import. Layers added
					// before the failure stay in the table.
					for (int i=0; i<m_markupfile.getLayerCount(); i++)
					{
						PAN_LAYER layer = m_markupfile.getLayer(i);
						addLayerUser(layer);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				moveTableUsersToList();
			}
		}
	}

	/**
	 * Clears the chosen markup and moves the selected users back to the list
	 */
	private void clearMarkup()
	{
		if (m_markup != null)
		{
			// The check box is disabled until a markup is loaded again.
			m_markupChkBox.setEnabled(false);
			m_markupField.setText("");
			moveTableUsersToList();

			m_markupChkBox.setSelected(false);
			m_markup = null;
			m_markupfile = null;
		}
	}

	private void moveTableUsersToList()
	{
		User[] users = getSelectedUsers();
		for (int i=1; i<users.length; i++) // skip the host user
		{
			// The host is kept at row 0 by getSelectedUsers, so taking row 1 each time walks
			// through every non-host row. The loop runs users.length-1 times and leaves only the
			// host in the table.
			UserRow row = m_userTableModel.getRow(1);
			m_userTableModel.removeRow(row);
			User user = row.getUser();
			// not a layer
			if (user.getID().getID() != -1)
			{
				m_users.addElement(user);
				m_usernameList.addElement(user.getDisplayName());
			}
		}
		refreshUserList();
		refreshTable();
	}

	public void buttonAction(int buttonIndex)
	{
		int row = m_selectedTable.getSelectedRow();

		UserRow userRow = null;
		if (row >= 0)
		{
			userRow = m_userTableModel.getRow(row);
		}
		int count = m_userTableModel.getRowCount();
		int maxUsers = getMaxUsers();

		switch (buttonIndex)
		{
			case 0 : //OK, initiate collaboration
				// Check to see validity of the input
				if (getSubject().trim().equals(""))
				{
					showMessage("ERROR_ENTERSUBJECT");
					return;
				}

				// A password check runs for private sessions, or whenever a password was typed. An
				// empty password needs explicit confirmation, and both fields must match after
				// trimming.
				if (isPrivateSelected() || !getPassword().trim().equals(""))
				{
					if (getPassword().trim().equals("") && !confirmAction(getBundleString("CONFIRM_NOPASSWORD")))
					{
						return;
					}
					if (!getPassword().trim().equals(getConfirmPassword().trim()))
					{
						showMessage("ERROR_PASSEORDNOTSAME");
						return;
					}
				}

				// When a markup is chosen but its layers are not used, the user must confirm
				// merging its layers before the session starts.
				if (m_markup != null && !m_markupChkBox.isSelected())
				{
					String strMarkup = "";
					// An imported markup shows its value as its name. Other markups show their
					// document name.
					if ("IMPORT".equals(m_markup.getName()))
					{
						strMarkup = m_markup.getValue();
					}
					else
					{
						strMarkup = MarkupUtils.getDocName(m_markup);
					}

					if (!confirmAction(MessageFormat.format(getBundleString("CLB_MERGELAYERSMSG"), new String[] { strMarkup })))
					{
						return;
					}
				}

				setResult(true);
				close();
				break;
			case 1 : //cancel the session and close the dialog
				setResult(false);
				close();
				break;
			case 2 : //Add user(s)
				//Move the users from the online users list to the selected
				//users table
				int[] selectedUsers = m_userList.getSelectedIndices();
				// Check the maximum number of users
				if (count + selectedUsers.length > maxUsers)
				{
					showFormattedMessage("ERROR_MAXUSERSREACHED", new String[] { maxUsers+"" });
					return;
				}
				for (int i=0; i<selectedUsers.length; i++)
				{
					// Indices from getSelectedIndices are ascending, and each removal shifts later
					// entries down by one, so subtracting i keeps them valid. With selected
					// indices 2 and 5, the first pass removes index 2 and the second removes index
					// 5-1=4, which is the same user.
					addUserToTable((User) (m_users.elementAt(selectedUsers[i]-i)));
					m_users.removeElementAt(selectedUsers[i]-i);
					m_usernameList.removeElementAt(selectedUsers[i]-i);
					refreshUserList();
					refreshTable();
				}
				break;
			case 3 : //Remove user
				if (userRow != null)
				{
					// The host row cannot be removed and must stay in the table.
					if (!isHost(userRow.getUser()))
					{
						m_userTableModel.removeRow(userRow);
						User user = userRow.getUser();
						// Layer rows (ID -1) are only removed from the table and never added to
						// the online user list.
						if (user.getID().getID() != -1)//user is not a layer
						{
							m_users.addElement(user);
							m_usernameList.addElement(
									user.getDisplayName());
							refreshUserList();
						}
						refreshTable();
					}
				}
				break;
			case 4 :
				//Add new user...
				if (count + 1 > maxUsers)
				{
					showFormattedMessage("ERROR_MAXUSERSREACHED", new String[] { maxUsers+"" });
					return;
				}
				AddUserDialog dlg = new AddUserDialog(m_frame);
				// Assign a color to the displayed color panel
				dlg.setColor(pickNextColor());
				dlg.show();
				if (dlg.getResult())
				{
					// Create a new user
					User user = dlg.createUser();
					if (user != null)
					{
						//Is the user already in the list?
						//if so, do not add
						//else use the toggleUser method to switch the list
						if (containsUser(user))
						{
							String s = getBundleString("CLB_USER_ALREADY_SELECTED");
							String ms[] = new String[] {user.getDisplayName()};
							showMessageText(new MessageFormat(s).format(ms));
						}
						else
						{
							toggleUser(user);
						}
					}
				}
				break;
			case 5 ://Change user color
				if (userRow != null)
				{
					// Show the dialog
					UserColorDialog dialog = new UserColorDialog(m_frame);
					// The host's row can only have its colour changed, not its user choice.
					dialog.setUserChoiceEnabled(!isHost(userRow.getUser()));
					dialog.setWinColor(userRow.getColor());
					dialog.show();
					if (dialog.getResult())
					{
						userRow.setColorWithDefaultLabel(dialog.getWinColor());
						refreshTable();
					}
				}
				break;
		}
	}

	private int getMaxUsers()
	{
		// When the profile sets no limit, the number of users is effectively unlimited.
		return getBean().getProfile().getInteger("Collaboration", "MaxUsers", Integer.MAX_VALUE);
	}

	private boolean isHost(User user)
	{
		// Users are compared by numeric ID. m_host must be set by setUsers first.
		return (m_host.getID().getID() == user.getID().getID());
	}

	/**
	 * Test whether the <code>user<code> is already in the users table,
	 * if so, return true
	 * @param user
	 * @return whether the <code>user<code> is already in the users table.
	 */
	private boolean containsUser(User user)
	{
		return indexOfUser(user) >= 0;
	}

	private int indexOfUser(User user)
	{
		int k = -1;
		User[] selectUsers = getSelectedUsers();
		for (int i=0; i<selectUsers.length; i++)
		{
			if (user.getDisplayName().equals(selectUsers[i].getDisplayName()))
			{
				k = i;
				break;
			}
		}
		return k;
	}

	private int indexInUserList(User user)
	{
		for (int i=0; i < m_users.size(); i++)
		{
			if (((User) m_users.elementAt(i)).getDisplayName().equals(user.getDisplayName()))
			{
				return i;
			}
		}
		return -1;
	}

	private void toggleUser(User user)
	{
		//if need to move a user from one list to another
		int n = indexInUserList(user);
		if (n >= 0)
		{
			// get corresponding user to add to new list
			if (user.getUserData() != null)
			{
				((PAN_LAYER) user.getUserData()).setID(user.getID().getID());
			}
			((User) m_users.elementAt(n)).setUserData(user.getUserData());
			addUserToTable((User) m_users.elementAt(n));
			// remove this user from the available users list
			m_users.removeElementAt(n);
			m_usernameList.removeElementAt(n);
			refreshUserList();
			refreshTable();
		}
		else
		{
			addUserToTable(user);
			refreshTable();
		}
	}

	private Color pickNextColor()
	{
		User[] users = getSelectedUsers();
		// With no selected users the first default colour is returned. m_defColors must be set and
		// non-empty, and every selected user must already have a PAN_LAYER.
		if (users == null || users.length == 0)
		{
			return m_defColors[0];
		}

		int[] countArray = new int[m_defColors.length];
		for (int i=0; i<countArray.length; i++)
		{
			countArray[i] = 0;
		}

		//count how many times each color is used currently
		for (int i=0; i<users.length; i++)
		{
			PAN_LAYER layer = (PAN_LAYER) users[i].getUserData();
			// Layer colours are stored in Windows RGB order and are converted before being
			// compared with the Java colours.
			Color c = new Color(Util.winToJRGB((int) layer.getColor()));
			for (int j=0; j<m_defColors.length; j++)
			{
				if (m_defColors[j].equals(c))
				{
					countArray[j]++;
					break;
				}
			}
		}

		//count the min time of used
		int index = 0;
		int minValue = Integer.MAX_VALUE;
		for (int i=0; i<countArray.length; i++)
		{
			if (minValue > countArray[i])
			{
				minValue = countArray[i];
				index = i;

				// A count of zero cannot be beaten, so the search stops early.
				if (minValue == 0)
				{
					break;
				}
			}
		}

		return m_defColors[index];
	}

	private void refreshUserList()
	{
		m_userList.setListData(m_usernameList);
	}

	private void addUserToTable(User u)
	{
		// users without a layer get one with the least used default color
		if (u.getUserData() == null)
		{
			long color = Util.jToWinRGB(pickNextColor());
			PAN_LAYER obs = new PAN_LAYER(u.getID().getID(), u.getDisplayName(), color, 1, 0);
			u.setUserData(obs);
		}

		UserRow obsRow = new UserRow(u);
		m_userTableModel.addRow(obsRow);
	}

	/**
	 * Refreshes the UserRow table
	 */
	private void refreshTable()
	{
		// Setting the model again makes the table redraw after rows are added or removed.
		m_selectedTable.setModel(m_userTableModel);
		m_selectedTable.invalidate();
		m_selectedTable.updateLayout();
	}

	private boolean confirmAction(String message)
	{
		int rc = GUIFactory.createOptionPane().showConfirmDialog(
				getClientArea(),
				message,
				Resources.loadFrameString("JVUE_SHORTNAME"),
				JOptionPane.YES_NO_OPTION);
		if (rc == JOptionPane.YES_OPTION)
		{
			return true;
		}
		return false;
	}

	private void showMessageText(String msg)
	{
		GUIFactory.createOptionPane().showMessageDialog(getClientArea(),
				msg,
				Resources.loadFrameString("JVUE_SHORTNAME"),
				JOptionPane.ERROR_MESSAGE);
	}
	// -----------------------------------------------------------------------------------

	public Property deleteMarkups(Component comp, Property[] docs, boolean checkLock)
	{
		return null;
	}

	public Property getMarkupProperty(boolean current)
	{
		return null;
	}

	public Property getProperty(String name)
	{
		return null;
	}

	public Property getProperty(Property set)
	{
		return null;
	}

	// Entry points for the markup panel's listeners

	static void onBrowseMarkup(InitSessionDialog dialog)
	{
		dialog.showMarkupOpenDialog();
	}

	static void onClearMarkup(InitSessionDialog dialog)
	{
		dialog.clearMarkup();
	}

	static void onMarkupCheckBoxChanged(InitSessionDialog dialog)
	{
		dialog.importMarkupLayers();
	}

	/** Accessors for the markup button listeners. */
	static void runOpenMarkup(InitSessionDialog dialog)
	{
		dialog.showMarkupOpenDialog();
	}

	static void runClearMarkup(InitSessionDialog dialog)
	{
		dialog.clearMarkup();
	}

	static void runImportMarkup(InitSessionDialog dialog)
	{
		dialog.importMarkupLayers();
	}
}
