package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.Property;
import com.melsanor.gui.CSortableTableModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * Table model over an array of markup rows, one row per property, with an optional leading check
 * box column when checkable is set.
 */
public class PropertyTableModel implements CSortableTableModel {
	protected String columnNames[] = new String[0];
	/**
	 * Starts as the same empty array as columnNames, so an unset model reports zero columns.
	 */
	protected String columnKeys[] = columnNames;
	protected MarkupComboItem rows[] = new MarkupComboItem[0];
	private boolean checkable = false;
	private ActionListener changeListener = null;

public PropertyTableModel() {}
public PropertyTableModel(String nameKeys[], Property properties[]) {
	this(nameKeys, nameKeys, properties);
}
public PropertyTableModel(String headers[], String nameKeys[], Property properties[]) {
	this(headers, nameKeys, properties, false);
}
public PropertyTableModel(String headers[], String nameKeys[], Property properties[], boolean showCheckBoxes) {
	initialize(headers, nameKeys, properties, showCheckBoxes);
}
public void setData(String headers[], String nameKeys[], Property properties[]) {
	initialize(headers, nameKeys, properties, false);
}
/**
 * Headers and keys are taken as given and read by index later, so headers must be at least as long
 * as nameKeys or getColumnName throws.
 */
private void initialize(String headers[], String nameKeys[], Property properties[], boolean showCheckBoxes) {
	this.columnNames = headers;
	this.columnKeys = nameKeys;
	setCheckable(showCheckBoxes);
	setProperties(properties);
}
/**
 * Identify whether or not to show check boxes.
 *	@param checkable true if check boxes are to be shown.
 */
public void setCheckable(boolean checkable) {
	this.checkable = checkable;
}
protected void setProperties(Property properties[]) {
	// A null array gives an empty table rather than a null rows field, so the loops below never
	// see a null array.
	if (properties == null) {
		rows = new MarkupComboItem[0];
		return;
	}
	this.rows = new MarkupComboItem[properties.length];
	for (int i = 0; i < properties.length; i++)
		this.rows[i] = new MarkupComboItem(properties[i]);
}

/**
 * Get an array of boolean values (one element per row)
 * that indicates whether or not each row is checked.
 *	@return an array of boolean values.
 */
public boolean[] getSelections() {

	boolean booleans[] = new boolean[rows.length];
	for (int i = 0; i < rows.length; i++) {
		booleans[i] = rows[i].isChecked();
	}
	return booleans;
}
public void setAllSelected(boolean checked) {
	for (int i = 0; i < rows.length; i++) {
        rows[i].setChecked(checked);
    }
}
public MarkupComboItem[] getRows() {
	return rows;
}
public Property[] getProperties() {
	Property properties[] = new Property[rows.length];
	for (int i = 0; i < rows.length; i++) {
        properties[i] = rows[i].getProperty();
	}
	return properties;
}
/**
 * Matches by identity, not equals, so an equal but distinct Property is reported as -1.
 */
public int indexOfProperty(Property property) {
	for (int i = 0; i < rows.length; i++) {
        if (rows[i].getProperty() == property) {
            return i;
        }
	}
	return -1;
}
public int countSelected() {
    int cnt = 0;
    for (int i = 0; i < rows.length; i++) {
        // Null rows are skipped here, unlike getSelections, which would throw on one.
        if ((rows[i] != null) && rows[i].isChecked()) {
            cnt++;
        }
    }
    return cnt;
}
/**
 * Get an array of the rows that are selected.
 *	@return an array of MarkupComboItem objects.
 */
public MarkupComboItem[] getSelectedRows() {
    Vector v = new Vector();
    for (int i = 0; i < rows.length; i++) {
        if ((rows[i] != null) && rows[i].isChecked()) {
            v.addElement(rows[i]);
        }
    }
    MarkupComboItem items[] = new MarkupComboItem[v.size()];
    v.copyInto(items);
    return items;
}
public Property[] getSelectedProperties() {
    Vector v = new Vector();
    for (int i = 0; i < rows.length; i++) {
        if ((rows[i] != null) && rows[i].isChecked() && (rows[i].getProperty() != null)) {
            v.addElement(rows[i].getProperty());
        }
    }
    Property properties[] = new Property[v.size()];
    v.copyInto(properties);
    return properties;
}
/**
 * Example: three keys with check boxes shown gives four columns.
 */
public int getColumnCount() {
    int count = columnKeys.length;
    if (checkable) {
        count++;
    }
    return count;
}
public int getRowCount() {
    return rows.length;
}
public MarkupComboItem getRow(int rowIndex) {
	return rows[rowIndex];
}

/**
 * An empty model returns null for any cell, which getColumnClass and sortable treat as unsortable.
 */
public Object getValueAt(int rowIndex, int columnIndex) {
    if (rows.length == 0) {
        return null;
    }
    // with check boxes shown, column 0 is the check box column
    if (checkable) {
        columnIndex--;
    }
    switch (columnIndex) {
		case -1:
		    return rows[rowIndex].getChecked();
		default:
		    String strVal = null;
		    // Any failure while reading the property, including a bad column index, is swallowed
		    // and shown as an empty string.
		    try {
				strVal = rows[rowIndex].getValue(columnKeys[columnIndex]);
		    }
		    catch (Throwable t) {}
		    return strVal != null ? strVal : "";
     }
}

public Object getComparableValueAt(int rowIndex, int columnIndex) {
    return getValueAt(rowIndex, columnIndex);
}
/**
 * The class is taken from the first row's value, so it reflects row 0 only and is null when there
 * are no rows.
 */
public Class getColumnClass(int columnIndex) {
    Object obj = getValueAt(0, columnIndex);
    if (obj != null) {
        return obj.getClass();
    }
    else {
        return null;
    }
}
public String getColumnName(int columnIndex) {
    if (checkable) {
        columnIndex--;
    }
    if (columnIndex < 0) {
        return "";
    }
    return columnNames[columnIndex];
}
/**
 * Only the check box column can be edited.
 */
public boolean isCellEditable(int row, int col) {
    return checkable && (col == 0);
}
public void setValueAt(Object value, int row, int col) {
    if (checkable && (col == 0) && (value instanceof Boolean)) {
        rows[row].setChecked(((Boolean) value).booleanValue());
        // Listeners hear only about check box edits, not setData or setOrder.
        fireChanged();
    }
}
/**
 * Set a listener to notify when this table model changes.
 *	@param listener the ActionListener that will receive notification.
 */
public void setChangeListener(ActionListener listener) {
    this.changeListener = listener;
}
/**
 * Get the listener that will be notified when this table model changes.
 *	@return the ActionListener that was assigned with setChangeListener().
 *	@see #setChangeListener
 */
public ActionListener getChangeListener() {
    return changeListener;
}
public void removeChangeListener(ActionListener listener) {
    if (changeListener == listener) {
        changeListener = null;
    }
}
private void fireChanged() {
    if (changeListener == null) {
        return;
    }
    ActionEvent event = new ActionEvent(this, 0, "Table changed");
    changeListener.actionPerformed(event);
}
public boolean sortable(int columnIndex) {
    Class colClass = getColumnClass(columnIndex);
    if (colClass == null) {
        return false;
    }
    // Only text columns sort, because compare casts both values to String.
    return colClass.getName().equals("java.lang.String");
}
public boolean compare(Object a, Object b) {
    String aStr = (String) a;
    String bStr = (String) b;
    /* compare the values; return true if a <= b */
    return (aStr.compareTo(bStr) <= 0);
}

/**
 * Sort the contents of this model according to the given array of indices.
 *	@param indices for each position of the sorted model, the current index
 *		of the row to place there.
 */
public void setOrder(int indices[]) {
	// Indices shorter than the row count leave trailing null rows, which the selection methods
	// skip.
	MarkupComboItem oldRows[] = getRows();
	MarkupComboItem newRows[] = new MarkupComboItem[oldRows.length];
	for (int i = 0; i < indices.length; i++) {
        newRows[i] = oldRows[indices[i]];
	}
	this.rows = newRows;

}
}
