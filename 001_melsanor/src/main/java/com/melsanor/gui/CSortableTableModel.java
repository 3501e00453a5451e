package com.melsanor.gui;

/**
 * Table model whose rows can be put in another order by the table.
 */
public interface CSortableTableModel extends CTableModel
{
	/**
	 * The value rows are sorted by, which can differ from the value getValueAt shows.
	 */
	Object getComparableValueAt(int row, int column);

	boolean sortable(int column);

	boolean compare(Object a, Object b);

	void setOrder(int[] order);
}
