/*
 * Adapts the Swing DefaultMutableTreeNode to CMutableTreeNode: each interface method casts its
 * node argument to a Swing node type and delegates to the inherited method, so any node passed in
 * must also be a Swing tree node. An expanded flag, false at first, is kept alongside.
 */
package com.melsanor.gui.swing.tree;

import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTableTreeObject;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class ExpandableTreeNode extends DefaultMutableTreeNode implements CMutableTreeNode {
	
	private boolean expanded = false;
	
	public ExpandableTreeNode() {
		super();
	}
	public ExpandableTreeNode(Object userObject) {
		super(userObject);
	}
	
	
	public void add(CMutableTreeNode newChild) {
		add((MutableTreeNode)newChild);
	}
	
	
	public void setParentNode(CMutableTreeNode parent) {
		setParent((MutableTreeNode)parent);
	}
	

	public CMutableTreeNode getParentNode() {
		return ((CMutableTreeNode)getParent());
	}
	
	public CMutableTreeNode getChildNodeAt(int index) {
		return (CMutableTreeNode)getChildAt(index);	
	}
	
	public int getIndex(CMutableTreeNode node) {
		return getIndex((TreeNode)node);
	}
	
	public boolean isAncestorNode(CMutableTreeNode anotherNode) {
		return isNodeAncestor((TreeNode)anotherNode);
	}
	
	
	public void remove(CMutableTreeNode aChild) {
		remove((MutableTreeNode)aChild);
	}

	public boolean isChildNode(CMutableTreeNode aNode) {
		return isNodeChild((TreeNode)aNode);
	}
		
	public boolean isExpanded() {
		return expanded;
	}
	
	public void setExpanded(boolean expand) {
		this.expanded = expand;
	}
	
	/**
	 * Requires the user object to be a CTableTreeObject; any other type throws ClassCastException
	 * and a null one throws NullPointerException.
	 */
	public String getName() {
		return ((CTableTreeObject)userObject).getName();
	}
}
