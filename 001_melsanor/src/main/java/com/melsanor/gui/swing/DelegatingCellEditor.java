/*
 * Adapts a CTableCellEditor to Swing's TableCellEditor for an STable, forwarding component
 * creation, value and stop requests.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CTableCellEditor;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Swing cell editor of an STable that passes the work to a CTableCellEditor; editing stops only
 * when that editor accepts its value.
 */
class DelegatingCellEditor extends AbstractCellEditor implements TableCellEditor {

    static final long serialVersionUID = 1L;

    private final STable table;
    private final CTableCellEditor editor;

    DelegatingCellEditor(STable table, CTableCellEditor editor) {
        this.table = table;
        this.editor = editor;
    }

    public Component getTableCellEditorComponent(JTable jtable, Object value, boolean isSelected,
                                                 int row, int column) {
        // The STable from construction is passed instead of the JTable argument, since the neutral
        // editor takes a CTable.
        return editor.getTableCellEditorComponent(table, value, isSelected, row, column);
    }

    public Object getCellEditorValue() {
        return editor.getCellEditorValue();
    }

    public boolean stopCellEditing() {
        // A false answer keeps the cell in edit mode: no editing-stopped event fires, so the table
        // does not take the value.
        if (!editor.stopCellEditing()) {
            return false;
        }
        // Listeners such as the table react by reading getCellEditorValue and ending the edit.
        fireEditingStopped();
        return true;
    }
}
