package com.melsanor.gui.swing;

import com.melsanor.gui.swing.event.SActionEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Row selection listener of an STable: a finished selection change made by the user is posted
 * to the table's action listeners; changes made through select/setSelectedRows are not.
 */
class ListSelectionHandler implements ListSelectionListener {

    private final STable table;
    private final Object source;

    ListSelectionHandler(STable table, Object source) {
        this.table = table;
        this.source = source;
    }

    public void valueChanged(ListSelectionEvent e) {
        // Skips the intermediate events of a drag, and changes made while the table is not
        // notifying, such as those from select or setSelectedRows.
        if (e.getValueIsAdjusting() || !STable.isNotifying(table)) {
            return;
        }
        ActionListener listener = STable.getActionListener(table);
        if (listener != null) {
            // Reports the first selected row and column, each -1 when nothing is selected.
            listener.actionPerformed(new SActionEvent(source, ActionEvent.ACTION_FIRST, "Click", null,
                    table.getSelectedRow(), table.getSelectedColumn(), false));
        }
    }
}
