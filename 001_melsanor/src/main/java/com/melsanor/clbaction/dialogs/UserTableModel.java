/*
 * Keeps one UserRow per user and maps a chosen list of column kinds onto table columns. Each table
 * column index goes through the columns array to a COLUMN_ constant, which picks the value,
 * header, editability and class. Headers and log-on texts are static and are loaded from the
 * resource bundle by the first constructor call only. Only the observer column can be edited, and
 * only column 0 can be sorted, with setOrder applying the new order.
 */
package com.melsanor.clbaction.dialogs;

import com.melsanor.core.User;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.util.Resources;

/**
 * Implements a table model for user log-on status
 * used by the user panel.
 * 
 */
public class UserTableModel implements CSortableTableModel {
	private static final String resourceBundle = "VueDialog";

	// Text items
	private static String userNameHeader = null;
	private static String layerColorHeader = null;
	private static String connectedHeader = null;
	private static String loggedOnText = null;
	private static String notLoggedOnText = null;
	private static String statusHeader = null;
	private static String observerHeader = null;

	// Columns
	public final static int COLUMN_USER =          0;
	public final static int COLUMN_LAYER_COLOR =   1;
	public final static int COLUMN_LOGGED_ON =     2;
	public final static int COLUMN_ROLES =         3;
	public final static int COLUMN_OBSERVER =      4;
	/**
	 * Default order only; the constructor replaces it with the caller's array, which may hold
	 * these constants in any order.
	 */
	private int[] columns = {
		COLUMN_USER,
		COLUMN_LAYER_COLOR,
		COLUMN_LOGGED_ON,
		COLUMN_ROLES,
		COLUMN_OBSERVER };

	// Rows
	private UserRow[] rows = new UserRow[0];

	// Constructors
	/**
	 * Constructor.
	 * Each UserTableModel instance must be associated
	 * with a list of columns from this set:
	 * <ul>
	 * <li>COLUMN_USER
	 * <li>COLUMN_LAYER_COLOR
	 * <li>COLUMN_LOGGED_ON
	 * <li>COLUMN_ROLES
	 * <li>COLUMN_OBSERVER
	 * </ul>
	 * Each column can be added in any order.  Only column 0
	 * is sortable.
	 * @param columns
	 */
	public UserTableModel(final int[] columns) {
		super();
		// Headers are ready before any column is read; after the first instance this returns at
		// once.
		loadHeaders();
		this.columns = columns;
	}

	/**
	 * Set the user to an array of Users.
	 * @param users
	 */
	public void setUsers(final User[] users) {
		// A null array empties the model instead of failing.
		if (users == null) {
			this.rows = new UserRow[0];
		}
		else {
			this.rows = new UserRow[users.length];
			for (int i=0; i<users.length; i++) {
				this.rows[i] = new UserRow(users[i]);
			}
		}
	}

	/**
	 * Add a row.
	 */
	public void addRow(final UserRow row) {
		// Grows the array by one and puts the new row last; a row already present is added again.
		UserRow[] newRows = new UserRow[this.rows.length+1];
		System.arraycopy(this.rows, 0, newRows, 0, this.rows.length);
		newRows[this.rows.length] = row;
		this.rows = newRows;
	}

	/**
	 * Remove a row.
	 */
	public void removeRow(final UserRow row) {
		if (this.rows.length <= 0) {
			return;
		}
		// Rows are matched by identity, not equals, and the kept rows stay in their order.
		UserRow[] newRows = new UserRow[this.rows.length-1];
		int j=0;
		for (int i=0; i<this.rows.length; i++) {
			if (this.rows[i] != row) {
				newRows[j] = this.rows[i];
				j++;
			}
		}
		this.rows = newRows;
	}

	/**
	 * Returns the model's own array, not a copy, so changes to it change the model.
	 */
	public UserRow[] getRows() {
		return this.rows;
	}
	
	public User[] getUsers() {
		User[] users = new User[this.rows.length];
		for (int i=0; i<this.rows.length; i++) {
			users[i] = this.rows[i].getUser();
		}
		return users;
	}

	/**
	 * @return the row index of the user, or -1 if not found
	 */
	public int indexOfUser(final User user) {
		// Users are compared by identity, so an equal but different User object is not found.
		for (int i=0; i<this.rows.length; i++) {
			if (this.rows[i].getUser() == user) {
				return i;
			}
		}
		return -1;
	}

	/*
	 * Accessors
	 */
	@Override
	public int getColumnCount() {
		return this.columns.length;
	}

	@Override
	public int getRowCount() {
		return this.rows.length;
	}
	
	public UserRow getRow(final int row)	{
		return this.rows[row];
	}

	@Override
	public Object getValueAt(final int row, final int column) {
		Object value = null;
		
		// The table column index is first turned into its kind; a kind outside the five constants
		// leaves the value null.
		switch (this.columns[column]) {
			case COLUMN_USER:
				value = this.rows[row].getUser().getDisplayName();
				break;

			case COLUMN_LAYER_COLOR:
				value = this.rows[row].getLabel();
				break;

			case COLUMN_LOGGED_ON:
				if (this.rows[row].getUser().isLoggedOn()) {
					value = loggedOnText;
				}
				else {
					value = notLoggedOnText;
				}
				break;

			// A host who is also an observer gets the host text, a space, then the observer text;
			// a user with no role gets an empty string.
			case COLUMN_ROLES: {
				String roles = "";
				if (this.rows[row].getUser().isHost()) {
					roles += localize("CLB_HOST") + " ";
				}
				if (this.rows[row].getUser().isController()) {
					roles += localize("CLB_CONTROLLER") + " ";
				}
				if (this.rows[row].getUser().isObserver()) {
					roles += localize("CLB_OBSERVER");
				}
				value = roles;
				break;
			}

			case COLUMN_OBSERVER:
				value = this.rows[row].isObserver();
				break;
		}
		
		return value;
	}

  public Object getComparableValueAt(final int row, final int column) {
    return this.getValueAt(row,column);
  }

	@Override
	public Class getColumnClass(int column) {
		// Row 0 decides each column's class, so this needs at least one row with a non-null value
		// in that column.
		return this.getValueAt(0, column).getClass();
	}

	@Override
	public String getColumnName(int column) {
		switch (this.columns[column]) {
			case COLUMN_USER:
				return userNameHeader;
			case COLUMN_LAYER_COLOR:
				return layerColorHeader;
			case COLUMN_LOGGED_ON:
				return connectedHeader;
			case COLUMN_ROLES:
				return statusHeader;
			case COLUMN_OBSERVER:
				return observerHeader;
		}
		return "";
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// Editable only when the column is in range, holds the observer kind, and the row's user
		// is not the host.
		if ((column < 0 || column >= this.columns.length) ||
				this.columns[column] != COLUMN_OBSERVER  ||
				this.rows[row].getUser().isHost()) {
			return false;
		}
		return true;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		// Any other column or a non-Boolean value is ignored.
		if (this.columns[column] == COLUMN_OBSERVER &&
				value instanceof Boolean) {
			this.rows[row].setObserver((Boolean)value);
		}
	}

	/*
	 * Utilities
	 */
	private static String localize(final String key)	{
		// A blank key gives an empty string; a key with no resource gives the key itself.
		if (key == null || ((key.trim()).length() == 0)) {
			return "";
		}
		String value = Resources.loadString(key, resourceBundle);
		return (value == null) ? key : value;
	}

	private static void loadHeaders() {
		// userNameHeader doubles as the loaded flag, so every header is set on the first call
		// only.
		if (userNameHeader != null) {
			return;
		}

		userNameHeader = localize("USER_NAME");
		layerColorHeader = localize("LAYER_COLOR");

		// CLB_INSESSION holds the header and both log-on texts.
		StringBuffer sb = Resources.loadStringBuffer("CLB_INSESSION",
			"VueDialog");
		// Each call takes the next part of the same buffer, in this order: header, logged-on text,
		// not-logged-on text.
		connectedHeader = Resources.nextPart(sb);
		loggedOnText  =   Resources.nextPart(sb);
    notLoggedOnText = Resources.nextPart(sb);
		statusHeader = localize("CLB_USERSTATUS");
		observerHeader = localize("CLB_OBSERVER");
	}

  /* (non-Javadoc)
   * @see com.melsanor.gui.CSortableTableModel#sortable(int)
   */
  public boolean sortable(final int columnNumber) {
    // Only column 0 sorts, and that is the user name column only when the caller lists COLUMN_USER
    // first.
    return (columnNumber == 0);
  }

  /* (non-Javadoc)
   * @see com.melsanor.gui.CSortableTableModel#compare(java.lang.Object, java.lang.Object)
   */
  public boolean compare(final Object value1, final Object value2) {
    // Values are cast to String and true means the first sorts before or equals the second, e.g.
    // "Ann" and "Bob" gives true.
    return (((String)value1).compareTo((String)value2) <= 0);
  }

  /**
   * order[i] is the old index of the row placed at position i; for rows A, B, C, order {2, 0, 1}
   * gives C, A, B.
   */
  public void setOrder(final int[] order) {
    UserRow[] rows = this.getRows();
    UserRow[] newRows = new UserRow[rows.length];
    
    for (int i=0; i<order.length; i++) {
      newRows[i] = rows[order[i]];
    }
    
    this.rows = newRows;
  }
}
