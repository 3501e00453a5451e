/*
 * On each table model change, recomputes the tri-state header check box of the affected column.
 * Only when the computed state differs from the current one does it store the new state, write the
 * box back as that column's header value and refresh the table layout.
 */
package com.melsanor.gui.swing;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

class TableModelCheckSync implements TableModelListener {

    private final STable table;

    TableModelCheckSync(STable stable) {
        table = stable;
    }

    public void tableChanged(TableModelEvent tablemodelevent) {
        int i = tablemodelevent.getColumn();
        STriStateCheckBox stristatecheckbox = STable.getHeaderCheckBoxOf(table, i);
        if (stristatecheckbox != null) {
            int j = STable.computeCheckStateOf(table, i, stristatecheckbox.getState());
            if (j != stristatecheckbox.getState()) {
                stristatecheckbox.setState(j);
                STable.setHeaderValueOf(table, i, stristatecheckbox);
                table.updateLayout();
            }
        }
    }
}
