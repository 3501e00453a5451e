package com.melsanor.gui.swing;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Base of the tree models of a tree table: holds the root and the listeners; the first column
 * shows the tree, the others are read only unless a subclass says otherwise.
 */
abstract class BaseTreeModel implements TreeColumn
{
    protected Object root;
    protected EventListenerList listenerList = new EventListenerList();

    BaseTreeModel(Object root)
    {
        this.root = root;
    }

    public Object getRoot()
    {
        return root;
    }

    public boolean isLeaf(Object node)
    {
        // A node is a leaf exactly when it has no children, so an empty folder shows as a leaf.
        return getChildCount(node) == 0;
    }

    public void valueForPathChanged(TreePath path, Object newValue)
    {
    }

    public int getIndexOfChild(Object parent, Object child)
    {
        // Linear search by equals: the index of the first equal child, or -1 when none matches.
        for (int i = 0; i < getChildCount(parent); i++)
        {
            if (getChild(parent, i).equals(child))
            {
                return i;
            }
        }
        return -1;
    }

    public void addTreeModelListener(TreeModelListener l)
    {
        listenerList.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l)
    {
        listenerList.remove(TreeModelListener.class, l);
    }

    /**
     * Tells the listeners that the whole tree below the root changed.
     */
    protected void fireTreeStructureChanged()
    {
        Object[] listeners = listenerList.getListenerList();
        // The path holds only the root, so listeners reload the whole tree.
        TreeModelEvent e = new TreeModelEvent(this, new Object[] {root});
        // The listener list holds class and listener pairs, so listeners are at odd indices;
        // walked last to first, as Swing models do.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            ((TreeModelListener)listeners[i + 1]).treeStructureChanged(e);
        }
    }

    public String getColumnName(int column)
    {
        return null;
    }

    public Class getColumnClass(int column)
    {
        // Column 0 reports TreeColumn.class, which marks it as the tree column.
        return column == 0 ? TreeColumn.class : Object.class;
    }

    public boolean isCellEditable(Object node, int column)
    {
        // Only column 0 is editable, since only it reports TreeColumn.class.
        return getColumnClass(column) == TreeColumn.class;
    }

    public void setValueAt(Object value, Object node, int column)
    {
    }
}
