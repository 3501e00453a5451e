package com.melsanor.ecadaction.dialogs;

import com.melsanor.gui.CTableModel;
import com.melsanor.util.Resources;

import java.util.Vector;

/**
 * Table model of the entity type visibility settings
 *
 */
class VisibilityTableModel implements CTableModel {

    private Vector rows;
    String[] columnNames;
    private final EntityVisibilityDialog dialog;

    /**
     * Create the model
     *
     * @param dialog owning dialog
     * @param _rows table rows, each a vector of cell values
     */
    public VisibilityTableModel(EntityVisibilityDialog dialog, Vector _rows) {
        this.dialog = dialog;

        // Replaced by _rows below, so the model shares the caller's vector and sees its changes.
        rows = new Vector();
        // Column names.
        columnNames = new String[3];
        columnNames[0] = Resources.loadDialogString("ECAD_VISIBILITY_ENTITY_TYPE");
        columnNames[1] = Resources.loadDialogString("ECAD_VISIBILITY");
        columnNames[2] = Resources.loadDialogString("ECAD_PRINTABLE");
        rows = _rows;
    }

    /**
     * Get value at specified cell
     *
     * @param rowIndex row index
     * @param columnIndex column index
     * @return Object object at specified cell
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Each row is a vector of three cells: entity type, visibility, printable.
        return ((Vector) rows.elementAt(rowIndex)).elementAt(columnIndex);
    }

    /**
     * Set value at specified cell
     *
     * @param value table value
     * @param rowIndex row index
     * @param columnIndex column index
     */
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        ((Vector) rows.elementAt(rowIndex)).setElementAt(value, columnIndex);
    }

    /**
     * Get column count
     *
     * @return int column count
     */
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Get row count
     *
     * @return int row count
     */
    public int getRowCount() {
        return rows.size();
    }

    /**
     * Get the name of the column given
     *
     * @param columnIndex column index
     * @return String name of the specified column
     */
    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    /**
     * Get the class of the specified column
     *
     * @param columnIndex column index
     * @return Class class of the specified column
     */
    public Class getColumnClass(int columnIndex) {
        // Taken from row 0, so an empty model or a null cell there throws.
        return getValueAt(0, columnIndex).getClass();
    }

    /**
     * True if column editable
     *
     * @param rowIndex row index
     * @param columnIndex column index
     * @return boolean
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the visibility and printable columns (1 and 2) can be edited; the type name is
        // read-only.
        return columnIndex != 1 && columnIndex != 2 ? false : true;
    }
}
