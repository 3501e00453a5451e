package com.melsanor.gui.swing;

import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTableTreeObject;

/**
 * A tree table model whose nodes are CMutableTreeNode instances holding CTableTreeObject user objects
 */
public class TreeTableModel extends BaseTreeModel implements TreeColumn {

	/**
	 * Constructor
	 * @param root the root Node of the Tree
	 */
	public TreeTableModel(CMutableTreeNode root) {
		super(root);

	}


	/**
	 * Get the number of columns
	 * @return the column count
	 */
	@Override
	public int getColumnCount() {
		// The column count comes from the root's user object; a root without a CTableTreeObject
		// gives a single column.
		CTableTreeObject treeObject = getTreeObject(getRoot());
		if (treeObject == null)
			return 1;
		else
			return treeObject.getColumnCount();
	}


	/**
	 * Is the given node a leaf?
	 * @param node the node
	 * @return true if the node doesnt have child nodes
	 */
	@Override
	public boolean isLeaf(Object node) {
		// A node counts as a leaf only when it has no children, whatever the node itself reports.
		return (getChildCount(node) == 0);
	}

	/**
	 * Get the tree object from the given node
	 * @param node the tree node to get the  object from
	 * @return the tree object
	 */
	private CTableTreeObject getTreeObject(Object node) {
		if (node != null) {
			// Every node must be a CMutableTreeNode, otherwise the cast throws; a user object of
			// another type gives null.
			Object obj = ((CMutableTreeNode)node).getUserObject();
			if (obj instanceof CTableTreeObject)
				return (CTableTreeObject)obj;
		}
		return null;
	}

	/**
	 * Get the value at the given column for the given node in the tree
	 * @param node the node in the tree
	 * @param column the column from which the value is being retrieved
	 * @return the value
	 */
	@Override
	public Object getValueAt(Object node, int column) {
		CTableTreeObject treeObj = getTreeObject(node);
		if (treeObj != null)
			return treeObj.getValueAt(column);
		else
			return null;
	}


	/**
	 * Get the child object
	 * @param parent the parent node
	 * @param index the location of the child in the parent
	 * @return the child
	 */
	@Override
	public Object getChild(Object parent, int index) {
		return ((CMutableTreeNode)parent).getChildNodeAt(index);
	}


	/**
	 * Get the number of children for the given parent node
	 * @param parent the parent node
	 * @return the number of children
	 */
	@Override
	public int getChildCount(Object parent) {
		return ((CMutableTreeNode)parent).getChildCount();
	}

	/**
	 * Get the column class
	 * @param column the column
	 * @return the class
	 */
	@Override
	public Class getColumnClass(int column) {
		// Column 0 is always the tree column.
		if (column == 0)
			return TreeColumn.class;
		else {
			CTableTreeObject treeObj = getTreeObject(getRoot());
			if (treeObj != null) {
				// The class of any other column is taken from the root's value in that column, so
				// a null there gives Object for every row.
				Object obj = treeObj.getValueAt(column);
				if (obj != null)
					return obj.getClass();
				else
					return Object.class;
			} else
				return Object.class;
		}
	}

	/**
	 * Is the cell on the given node for the given column editable?
	 * @param node the node
	 * @param column the column
	 * @return true if editable
	 */
	@Override
	public boolean isCellEditable(Object node, int column)
	{
		// The tree column is always editable so the tree can take clicks for expanding and
		// collapsing.
		if (getColumnClass(column) == TreeColumn.class) {
			return true;
		}
		else
		{
			CTableTreeObject treeObj = getTreeObject(node);
			if (treeObj == null)
				return false;
			else
				return treeObj.isCellEditable(column);
		}
	}


	/**
	 * Set the value for the given node at the given column
	 * @param value the value to set
	 * @param node the node for which the value is set
	 * @param column the column of the node
	 */
	@Override
	public void setValueAt(Object value, Object node, int column) {
		CTableTreeObject obj = getTreeObject(node);
		// Nodes with no table object silently ignore the write.
		if (obj != null)
			obj.setValueAt(value, column);
	}
}
