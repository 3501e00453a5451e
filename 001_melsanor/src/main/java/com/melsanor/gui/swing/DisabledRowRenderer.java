/*
 * Decorates another table cell renderer: the wrapped renderer builds the component as usual, then
 * this class enables or disables it according to the tree node shown in that row.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTableTreeObject;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the cells of a tree table row disabled when the row's object says the row is not
 * enabled.
 */
class DisabledRowRenderer implements TableCellRenderer
{
    private final TreeTable table;
    private final TableCellRenderer renderer;

    DisabledRowRenderer(TreeTable table, TableCellRenderer renderer)
    {
        this.table = table;
        this.renderer = renderer;
    }

    public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
            boolean hasFocus, int row, int column)
    {
        Component c = renderer.getTableCellRendererComponent(t, value, isSelected, hasFocus, row,
                column);
        // Rows default to enabled; only a node whose user object is a CTableTreeObject can turn
        // its row off.
        boolean enabled = true;
        CMutableTreeNode node = table.getNodeAt(row);
        if (node != null && node.getUserObject() instanceof CTableTreeObject)
        {
            enabled = ((CTableTreeObject)node.getUserObject()).isRowEnabled();
        }
        // Set on every call because a renderer may hand back one component for many cells, which
        // would otherwise keep the last row's state.
        c.setEnabled(enabled);
        return c;
    }
}
