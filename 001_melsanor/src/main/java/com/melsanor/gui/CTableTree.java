/*
 * Contract for a tree displayed with table columns: rows are addressed by integer index, getNodeAt
 * and getRowForNode convert between rows and CMutableTreeNode objects, and selection, expansion,
 * collapse and removal work on row indices.
 */
package com.melsanor.gui;

import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTreeCellRenderer;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionListener;

public interface CTableTree extends CContainer
{
	void setAutoResizeMode(int mode);

	int getAutoResizeMode();

	void setCellRenderer(CTreeCellRenderer cellRend);

	void update();

	void nodeChanged(CMutableTreeNode node);

	void setSelectionMode(int selMode);

	void clearSelection();

	int getSelectedRow();

	int[] getSelectedRows();

	void setSelectedRow(int index);

	void setSelectedRows(int[] indices);

	CMutableTreeNode getNodeAt(int index);

	int getRowForNode(CMutableTreeNode mtn);

	void setColumnTitles(String[] columnNames);

	/**
	 * A String[] argument binds to the String[] overload above, as the more specific type; other
	 * arrays come here.
	 */
	void setColumnTitles(Object[] columnNames);

	void addActionListener(ActionListener listener);

	void removeActionListener(ActionListener listener);

	/**
	 * The width comes first and the column index second, the reverse of the argument order in
	 * addColumnHeaderIcon.
	 */
	void setPreferredColumnWidth(int columnWidth, int whichColumn);

	void remove(int[] rows);

	void setRootVisible(boolean root);

	boolean isRootVisible();

	int getRowIndexAtPosition(Point p);

	Color getSelectionForeground();

	void setSelectionForeground(Color fg);

	Color getSelectionBackground();

	void setSelectionBackground(Color bg);

	boolean isDeselectionEnabled();

	void setDeselectionEnabled(boolean deselect);
	
	void refresh(boolean selectChildren);
	
	void setColumnSortController(CColumnSortController cColumnSortController);
	
	void collapseRow(int row);
	
	void expandRow(int row);
	
	void setNoFolders();
	
	void addColumnHeaderIcon(int index, CIcon icon);
	
	void removeColumnHeaderIcon(int index);
}
