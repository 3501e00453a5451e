/*
 * Adapts a fixed array of SyncPropertyRow objects to CTableModel: each cell read is delegated to
 * the row's own getValueAt, and an edit reaches a row only as a Boolean in column 0, where it sets
 * the row's selection.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.gui.CTableModel;

/**
 * Table model of the pack-and-go synchronise dialog's property rows; only the select column (0)
 * can be edited.
 */
class SyncPropertyTableModel implements CTableModel {

    private static final int COLUMN_COUNT = 5;

    /**
     * The array is kept by reference, so getRows hands callers the same rows the table shows.
     */
    private final SyncPropertyRow[] rows;

    SyncPropertyTableModel(PackNGoSyncDialog owner, SyncPropertyRow[] rows) {
        this.rows = rows;
    }

    public SyncPropertyRow[] getRows() {
        return rows;
    }

    public Object getValueAt(int row, int column) {
        return rows[row].getValueAt(column);
    }

    public void setValueAt(Object value, int row, int column) {
        // Any other column or value type is ignored without error.
        if (column == 0 && value instanceof Boolean) {
            rows[row].setSelected(((Boolean) value).booleanValue());
        }
    }

    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    public int getRowCount() {
        return rows.length;
    }

    public String getColumnName(int column) {
        return "";
    }

    public Class getColumnClass(int column) {
        return (column == 0) ? Boolean.class : String.class;
    }

    public boolean isCellEditable(int row, int column) {
        return column == 0;
    }
}
