package com.melsanor.gui.tree;

/**
 * Defines the row object of a tree table: its column values and states
 *
 */
public interface CTableTreeObject {
	
	/**
	 * The column index counts from 0, which is the tree column.
	 */
	Object getValueAt(int col);
	
	void setValueAt(Object aValue, int col);
	
	boolean isCellEditable(int col);
	
	int getColumnCount();
	
	boolean isRowEnabled();
	
	boolean isRowHighlighted();
	
	String getName();
}
