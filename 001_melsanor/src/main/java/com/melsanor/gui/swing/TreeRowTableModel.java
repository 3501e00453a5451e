/*
 * Shows a tree's visible rows as table rows: each row index is turned into a node through the
 * JTree's current paths, and each cell read or write goes to the TreeColumn model with that node.
 * The constructor also registers a TreeExpansionRefresher on the tree.
 */
package com.melsanor.gui.swing;

import javax.swing.JTree;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * Table model over the rows the tree shows: each row is the node on that row of the tree.
 */
class TreeRowTableModel extends AbstractTableModel
{
    private final TreeColumn treeModel;
    private final JTree tree;
    private String[] columnNames = null;

    TreeRowTableModel(TreeColumn treeModel, JTree tree)
    {
        this.treeModel = treeModel;
        this.tree = tree;
        tree.addTreeExpansionListener(new TreeExpansionRefresher(this));
    }

    void setColumnNames(String[] names)
    {
        columnNames = names;
    }

    public int getColumnCount()
    {
        return treeModel.getColumnCount();
    }

    public String getColumnName(int column)
    {
        // Names set through setColumnNames are used where present; a missing entry falls back to
        // the default lettered names A, B, C.
        if (columnNames != null && column < columnNames.length)
        {
            return columnNames[column];
        }
        return super.getColumnName(column);
    }

    public Class getColumnClass(int column)
    {
        return treeModel.getColumnClass(column);
    }

    public int getRowCount()
    {
        // The row count is the tree's visible row count, so the children of collapsed nodes are
        // not rows.
        return tree.getRowCount();
    }

    Object nodeForRow(int row)
    {
        TreePath path = tree.getPathForRow(row);
        // A row with no path, such as one past the end, gives a null node, and the TreeColumn
        // model then receives that null.
        return path == null ? null : path.getLastPathComponent();
    }

    public Object getValueAt(int row, int column)
    {
        return treeModel.getValueAt(nodeForRow(row), column);
    }

    public boolean isCellEditable(int row, int column)
    {
        return treeModel.isCellEditable(nodeForRow(row), column);
    }

    public void setValueAt(Object value, int row, int column)
    {
        treeModel.setValueAt(value, nodeForRow(row), column);
    }
}
