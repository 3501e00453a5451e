package com.melsanor.gui;

/**
 * Data of a CTable, addressed by row and column.
 */
public interface CTableModel
{
	Object getValueAt(int row, int column);

	void setValueAt(Object value, int row, int column);

	int getColumnCount();

	int getRowCount();

	String getColumnName(int column);

	/**
	 * The class of the values in the column, which the table uses to choose a renderer.
	 */
	Class getColumnClass(int column);

	boolean isCellEditable(int row, int column);
}
