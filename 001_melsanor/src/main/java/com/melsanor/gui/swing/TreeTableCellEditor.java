/*
 * Lets clicks on the tree column reach the tree: isCellEditable moves each mouse event into the
 * tree's coordinates, dispatches it to the tree and then declines editing, so the editor component
 * and its value never come into real use.
 */
package com.melsanor.gui.swing;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Editor of the tree column: it never edits, but passes mouse presses on to the tree so that the
 * handles expand and collapse nodes.
 */
class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor
{
    private final TreeTable table;

    TreeTableCellEditor(TreeTable table)
    {
        this.table = table;
    }

    public Component getTableCellEditorComponent(JTable t, Object value, boolean isSelected,
            int row, int column)
    {
        return table.tree;
    }

    public Object getCellEditorValue()
    {
        return null;
    }

    public boolean isCellEditable(EventObject e)
    {
        if (e instanceof MouseEvent)
        {
            MouseEvent me = (MouseEvent)e;
            // Columns are scanned from last to first, and the first column whose class is
            // TreeColumn is used.
            for (int column = table.getColumnCount() - 1; column >= 0; column--)
            {
                if (table.getColumnClass(column) == TreeColumn.class)
                {
                    // The x offset subtracts the column's left edge, so a click at table x 130 in
                    // a column that starts at 100 reaches the tree at x 30; y is passed unchanged.
                    MouseEvent forwarded = new MouseEvent(table.tree, me.getID(), me.getWhen(),
                            me.getModifiersEx(), me.getX() - table.getCellRect(0, column, true).x,
                            me.getY(), me.getClickCount(), me.isPopupTrigger());
                    table.tree.dispatchEvent(forwarded);
                    break;
                }
            }
        }
        return false;
    }
}
