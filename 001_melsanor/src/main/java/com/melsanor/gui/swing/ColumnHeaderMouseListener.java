package com.melsanor.gui.swing;

import com.melsanor.gui.swing.event.SActionEvent;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Tells the action listeners of a tree table which column header was clicked; the event has row
 * -1 and the column in model order.
 */
class ColumnHeaderMouseListener extends MouseAdapter
{
    private final TreeTable table;
    private final Object source;

    ColumnHeaderMouseListener(TreeTable table, Object source)
    {
        this.table = table;
        this.source = source;
    }

    public void mouseClicked(MouseEvent e)
    {
        // -1 when x lies outside every column; nothing is reported then, nor when no listener is
        // set.
        int viewColumn = table.getColumnModel().getColumnIndexAtX(e.getX());
        if (viewColumn < 0 || table.actionListener == null)
        {
            return;
        }
        // Converted so the right column is reported after the user drags columns into another
        // order.
        int column = table.convertColumnIndexToModel(viewColumn);
        // The last argument is true only for a double click; a triple click reports false.
        table.actionListener.actionPerformed(new SActionEvent(source, ActionEvent.ACTION_FIRST,
                "Click", null, -1, column, e.getClickCount() == 2));
    }
}
