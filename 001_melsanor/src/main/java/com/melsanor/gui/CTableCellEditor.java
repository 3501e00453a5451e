package com.melsanor.gui;

import java.awt.Component;

/**
 * Edits one cell of a CTable.
 */
public interface CTableCellEditor
{
	Component getTableCellEditorComponent(CTable table, Object value, boolean isSelected, int row,
			int column);

	Object getCellEditorValue();

	/**
	 * Returning false keeps the editor open, for example when the value is not valid.
	 */
	boolean stopCellEditing();
}
