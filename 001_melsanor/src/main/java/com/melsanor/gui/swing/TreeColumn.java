package com.melsanor.gui.swing;

import javax.swing.tree.TreeModel;

/**
 * Tree model whose nodes also have values in columns; the column whose class is TreeColumn shows
 * the tree itself.
 */
interface TreeColumn extends TreeModel
{
    int getColumnCount();

    String getColumnName(int column);

    Class getColumnClass(int column);

    /**
     * The node can be null for a row the tree does not show, as TreeRowTableModel passes that
     * through.
     */
    Object getValueAt(Object node, int column);

    boolean isCellEditable(Object node, int column);

    void setValueAt(Object value, Object node, int column);
}
