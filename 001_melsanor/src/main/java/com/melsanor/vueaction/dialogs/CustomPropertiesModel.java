/*
 * Presents an array of Property objects as a two-column read-only table: each row is one property,
 * column 0 shows its name and column 1 its value.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.Property;
import com.melsanor.gui.CTableModel;

/**
 * Read-only table of the format-specific properties of a document: name and value columns.
 */
class CustomPropertiesModel implements CTableModel {

    private final Property[] properties;
    private final String[] columnNames;

    CustomPropertiesModel(PropertiesDialog dialog, Property[] properties) {
        this.properties = properties;
        // The headers are looked up once, through the dialog's bundle, when the model is built.
        columnNames = new String[] {dialog.getBundleString("NAME"), dialog.getBundleString("VALUE")};
    }

    public Object getValueAt(int row, int column) {
        // Any column other than 0 returns the value, and a row outside the array throws
        // ArrayIndexOutOfBoundsException.
        return (column == 0) ? properties[row].getName() : properties[row].getValue();
    }

    /**
     * Edits are ignored, which matches isCellEditable always returning false.
     */
    public void setValueAt(Object value, int row, int column) {
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return properties.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public Class getColumnClass(int column) {
        return String.class;
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
