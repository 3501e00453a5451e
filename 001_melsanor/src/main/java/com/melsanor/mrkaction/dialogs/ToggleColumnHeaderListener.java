package com.melsanor.mrkaction.dialogs;

import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.vueaction.dialogs.PropertyPage;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Set;

/**
 * A click on the check box header of a filter page table sets every row of that column to the
 * opposite of the header state and shows the new state in the header. The column titles are the
 * pages' {state, name} arrays.
 */
class ToggleColumnHeaderListener extends MouseAdapter {

	private final CTable table;
	private final Object[] columnTitles;
	private final Set toggleColumns;

	ToggleColumnHeaderListener(PropertyPage page, CTable table, Object[] columnTitles, Set toggleColumns) {
		this.table = table;
		this.columnTitles = columnTitles;
		this.toggleColumns = toggleColumns;
	}

	public void mouseClicked(MouseEvent e) {
		int column = table.getColumnIndexAtPosition(e.getPoint());
		// Clicks on columns not in toggleColumns do nothing; contains compares by equals, so a new
		// Integer matches.
		if (!toggleColumns.contains(new Integer(column)))
			return;
		// Each column title is an Object[] {state, name}.
		Object[] title = (Object[]) columnTitles[column];
		// Anything but Boolean.TRUE counts as off, so a null state checks all rows on the first
		// click.
		Boolean state = Boolean.valueOf(!Boolean.TRUE.equals(title[0]));
		CTableModel model = table.getTableModel();
		for (int i = 0; i < model.getRowCount(); i++)
			model.setValueAt(state, i, column);
		// The header state is stored only after all rows are set.
		title[0] = state;
		table.setColumnTitles(columnTitles);
		table.updateLayout();
		table.repaint();
	}
}
