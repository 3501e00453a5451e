package com.melsanor.gui.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.TableModel;

/**
 * A click on a header check box of an STable checks every row of that column, or unchecks them
 * all when the box was checked; the listener, if any, is told afterwards.
 */
class TriStateHeaderMouseListener extends MouseAdapter {

    private final STable table;
    private final ActionListener listener;

    TriStateHeaderMouseListener(STable table, ActionListener listener) {
        this.table = table;
        this.listener = listener;
    }

    public void mouseClicked(MouseEvent e) {
        // A click outside every column gives a negative index and is ignored.
        int col = table.getColumnIndexAtPosition(e.getPoint());
        if (col < 0) {
            return;
        }
        STriStateCheckBox chkBox = STable.getHeaderCheckBoxOf(table, col);
        if (chkBox == null) {
            return;
        }
        // The box is laid on the clicked header cell so the hit test uses that cell's geometry.
        chkBox.setBounds(table.getTableHeader().getHeaderRect(col));
        if (!STable.isPointInCheckBoxOf(table, chkBox, e.getPoint())) {
            return;
        }
        // A box in state 1 goes to 0; any other state goes to 1.
        int state = chkBox.getState() == 1 ? 0 : 1;
        TableModel model = table.getModel();
        // Only Boolean and tri-state cells change; other cells in the column keep their values.
        for (int row = 0; row < model.getRowCount(); row++) {
            Object value = model.getValueAt(row, col);
            if (value instanceof Boolean) {
                model.setValueAt(Boolean.valueOf(state == 1), row, col);
            } else if (value instanceof STriStateCheckBox) {
                // Tri-state cells take the state number, as their cell editor hands it over.
                model.setValueAt(new Integer(state), row, col);
            }
        }
        // The header box takes the new state only after every row was set, and the listener is
        // told last.
        chkBox.setState(state);
        STable.setHeaderValueOf(table, col, chkBox);
        table.updateLayout();
        if (listener != null) {
            listener.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "HeaderCheck"));
        }
    }
}
