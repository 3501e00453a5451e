/*
 * Describes a tree node that can be changed and walked: adding and removing children by node or
 * index, parent and ancestor links, child lookup, an expanded flag, a user object and a name.
 */
package com.melsanor.gui.tree;

/**
 * Interface for Tree Nodes
 *
 */
public interface CMutableTreeNode {
	
	void add(CMutableTreeNode node);
	
	void setParentNode(CMutableTreeNode parent);
	
	CMutableTreeNode getParentNode();
	
	boolean isAncestorNode(CMutableTreeNode anotherNode);
	
	CMutableTreeNode getChildNodeAt(int childIndex);
	
	boolean isChildNode(CMutableTreeNode aNode);
	
	int getChildCount();
	
	int getIndex(CMutableTreeNode aChild);
	
	void remove(int childIndex);
	
	void remove(CMutableTreeNode node);
	
	boolean isExpanded();
	
	void setExpanded(boolean expand);
	
	boolean isLeaf();
	
	int getLevel();
	
	void setUserObject(Object userObject);
	
	Object getUserObject();
	
	String getName();
}
