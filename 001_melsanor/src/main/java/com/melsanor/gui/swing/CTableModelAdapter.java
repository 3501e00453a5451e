/*
 * Presents a CTableModel to a Swing JTable by forwarding every read straight to the wrapped model.
 * Only setValueAt does more: after the delegate stores the value, it fires a cell-updated event so
 * the table repaints that cell.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CTableModel;

import javax.swing.table.AbstractTableModel;

/**
 * Shows a CTableModel to Swing as a TableModel; values set through the table are passed on and
 * announced to the table's listeners.
 */
class CTableModelAdapter extends AbstractTableModel {

    static final long serialVersionUID = 1L;

    private final CTableModel delegate;

    CTableModelAdapter(CTableModel delegate) {
        this.delegate = delegate;
    }

    /**
     * Gives back the wrapped model for code that needs the toolkit-neutral type.
     */
    CTableModel getDelegate() {
        return delegate;
    }

    public int getRowCount() {
        return delegate.getRowCount();
    }

    public int getColumnCount() {
        return delegate.getColumnCount();
    }

    public String getColumnName(int column) {
        return delegate.getColumnName(column);
    }

    public Class getColumnClass(int column) {
        return delegate.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        return delegate.isCellEditable(row, column);
    }

    public Object getValueAt(int row, int column) {
        return delegate.getValueAt(row, column);
    }

    public void setValueAt(Object value, int row, int column) {
        delegate.setValueAt(value, row, column);
        // Fired after the store, so listeners that read the cell in response already see the new
        // value.
        fireTableCellUpdated(row, column);
    }
}
