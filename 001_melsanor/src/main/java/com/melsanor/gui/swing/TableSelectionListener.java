/*
 * Turns each settled selection change of a TreeTable into a "Click" SActionEvent that carries the
 * selected row and column, with the object given at construction as its source. The event reaches
 * the table's actionListener only when selection events are enabled for that table and a listener
 * is set.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.swing.event.SActionEvent;

import java.awt.event.ActionEvent;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/* Table row selection listener*/

class TableSelectionListener implements ListSelectionListener {

    Object value = null;
    private final TreeTable table;

    TableSelectionListener(TreeTable tableTree, Object aRenderer) {
        table = tableTree;
        value = aRenderer;
    }

    public void valueChanged(ListSelectionEvent e) {

        // Skipping adjusting events makes a drag selection post one event, once the selection
        // settles.
        if (!e.getValueIsAdjusting()) {
            // post event
            int row = table.getSelectedRow();
            int column = table.getSelectedColumn();
            SActionEvent ev = new SActionEvent(value, ActionEvent.ACTION_FIRST, "Click", null, row, column,
                    false);
            if (TreeTable.isSelectionEventsEnabled(table) && table.actionListener != null) {
                table.actionListener.actionPerformed(ev);
            }
        }
    }
};
