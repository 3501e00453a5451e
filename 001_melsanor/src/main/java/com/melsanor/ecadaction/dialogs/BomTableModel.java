package com.melsanor.ecadaction.dialogs;

/**
 * Table model over a vector of row arrays.
 */
class BomTableModel implements com.melsanor.gui.CTableModel {
    private java.util.Vector rows = null;
    private String[] columnNames = null;

    /**
     * @param rows the rows, each an Object array
     * @param columnNames the column names
     */
    public BomTableModel(java.util.Vector rows, String[] columnNames) {
        this.rows = rows;
        this.columnNames = columnNames;
    }

    public Object getValueAt(int row, int col) {
        // Each row is an Object array indexed by column.
        return (((Object[])rows.elementAt(row))[col]);
    }

    public void setValueAt(Object value, int row, int col) {
        ((Object[])rows.elementAt(row))[col] = value;
    }

    /**
     * Swaps the row with the one above it.
     *
     * @param row the row to move
     */
    public void moveRowUp(int row) {
        // Row 0 gives index -1 and throws; moveRowDown on the last row throws the same way.
        Object rowObj = rows.elementAt(row);
        rows.removeElementAt(row);
        rows.insertElementAt(rowObj, row - 1);
    }

    /**
     * Swaps the row with the one below it.
     *
     * @param row the row to move
     */
    public void moveRowDown(int row) {
        moveRowUp(row + 1);
    }

    public int getColumnCount() {
        return (columnNames.length);
    }

    public int getRowCount() {
        return (rows.size());
    }

    public String getColumnName(int col) {
        return (columnNames[col]);
    }

    public Class getColumnClass(int col) {
        // Uses the first row's value type; with no rows or a null cell in row 0 this throws.
        return (getValueAt(0, col).getClass());
    }

    /**
     * Only the first column is editable.
     */
    public boolean isCellEditable(int row, int col) {
        return (col == 0);
    }
}
