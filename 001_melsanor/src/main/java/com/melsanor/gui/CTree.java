package com.melsanor.gui;

import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.gui.tree.CTreeCellRenderer;

import java.awt.event.ActionListener;

public interface CTree extends CContainer
{
	void setRootVisible(boolean visible);

	void setShowsRootHandles(boolean show);

	CTreeCellRenderer getCTreeCellRenderer();

	/**
	 * The listener gets a plain EventObject.
	 */
	void addTreeSelectionListener(CListSelectionListener listener);

	/**
	 * The listener is told of every change of the selected node; the event source is the tree.
	 */
	void addActionListener(ActionListener listener);

	/**
	 * The selected node (the last one of a multiple selection), or null.
	 */
	Object getLastSelectedNode();

	/**
	 * row counts the visible rows from the top, starting at 0.
	 */
	void setSelectionRow(int row);

	/**
	 * Takes the nodes again after they were changed, opening those marked as expanded.
	 */
	void update();
}
