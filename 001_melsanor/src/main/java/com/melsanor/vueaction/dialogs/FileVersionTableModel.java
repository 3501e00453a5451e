package com.melsanor.vueaction.dialogs;

import com.melsanor.gui.CSortableTableModel;

import java.util.Vector;

/**
 * Read-only, sortable table model over the FileVersionEntry rows of the acknowledgements dialog.
 * Sorting changes only the display order, not the entries vector.
 */
class FileVersionTableModel implements CSortableTableModel {

    private final Vector entries;
    private final String[] columnNames;
    /** Maps a displayed row to its index in entries. */
    private int[] rowOrder;

    FileVersionTableModel(AcknowledgementsDialog dialog, Vector entries, String[] columnNames) {
        this.entries = entries;
        this.columnNames = columnNames;
        rowOrder = new int[entries.size()];
        for (int i = 0; i < rowOrder.length; i++) {
            rowOrder[i] = i;
        }
    }

    public Object getValueAt(int row, int column) {
        return ((FileVersionEntry) entries.elementAt(rowOrder[row])).getValueAt(column);
    }

    public void setValueAt(Object value, int row, int column) {
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return entries.size();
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

    public Object getComparableValueAt(int row, int column) {
        return getValueAt(row, column);
    }

    public boolean sortable(int column) {
        return true;
    }

    /** True when a sorts at or before b; null sorts first. */
    public boolean compare(Object a, Object b) {
        if (a == null) {
            return true;
        } else if (b == null) {
            return false;
        }
        return ((String) a).compareTo((String) b) <= 0;
    }

    /** order lists the current display positions in their new sequence. */
    public void setOrder(int[] order) {
        int[] newOrder = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            newOrder[i] = rowOrder[order[i]];
        }
        rowOrder = newOrder;
    }
}
