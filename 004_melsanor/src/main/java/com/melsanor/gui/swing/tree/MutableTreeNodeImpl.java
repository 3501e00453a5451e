/*
 * Lets a Swing DefaultMutableTreeNode be used through the CMutableTreeNode interface by casting
 * arguments to Swing node types and results back. Every node passed in must also be a Swing
 * MutableTreeNode, and every parent or child returned must implement CMutableTreeNode, or a
 * ClassCastException is thrown. It also carries an expanded flag that changes only through
 * setExpanded.
 */
package com.melsanor.gui.swing.tree;

import com.melsanor.gui.tree.CMutableTreeNode;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class MutableTreeNodeImpl extends DefaultMutableTreeNode implements CMutableTreeNode
{
	private boolean expanded = false;
	
	
	public MutableTreeNodeImpl() {
		super();
	}

	public MutableTreeNodeImpl(Object userObject) {
		super(userObject);
	}
	
	
	/**
	 * The Swing add detaches the child from any former parent before appending it.
	 */
	public void add(CMutableTreeNode newChild) {
		add((MutableTreeNode)newChild);
	}


	public void setParentNode(CMutableTreeNode newParent) {
		setParent((MutableTreeNode)newParent);
	}


	public CMutableTreeNode getParentNode() {
		// A root node has no parent, so this returns null.
		return (CMutableTreeNode)getParent();
	}


	public CMutableTreeNode getChildNodeAt(int index) {
		return (CMutableTreeNode)getChildAt(index);
	}


	public int getIndex(CMutableTreeNode node) {
		// Swing returns -1 when the node is not a child of this one.
		return getIndex((TreeNode)node);
	}


	public boolean isAncestorNode(CMutableTreeNode anotherNode) {
		// Swing counts a node as its own ancestor, so this is true when both are the same node.
		return isNodeAncestor((TreeNode)anotherNode);
	}


	public void remove(CMutableTreeNode aChild) {
		remove((MutableTreeNode)aChild);
	}


	public boolean isChildNode(CMutableTreeNode aNode) {
		return isNodeChild((TreeNode)aNode);
	}


	 /**
     * Returns true if this node represents an open state in the tree.
     */
	public boolean isExpanded() {
		return expanded;
	}


	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
