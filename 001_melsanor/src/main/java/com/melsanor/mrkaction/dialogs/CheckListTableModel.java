package com.melsanor.mrkaction.dialogs;

import com.melsanor.gui.CTableModel;

import java.util.Vector;

/**
 * Table model of the markup filter pages: column 0 is a check box (checked = shown), the other
 * columns show the texts of a row. Each row carries the object it stands for. Check values are
 * the shared Boolean.TRUE / Boolean.FALSE, which the pages compare by identity.
 */
class CheckListTableModel implements CTableModel {

	private final String[] titles;
	/**
	 * items, texts and checks are parallel: index i of each belongs to row i.
	 */
	private final Vector items = new Vector();
	private final Vector texts = new Vector();
	private final Vector checks = new Vector();

	/**
	 * @param titles the titles of the text columns (column 0 has none)
	 */
	CheckListTableModel(String[] titles) {
		this.titles = titles;
	}

	void addRow(Object item, String[] rowTexts) {
		items.addElement(item);
		texts.addElement(rowTexts);
		// New rows start checked (shown).
		checks.addElement(Boolean.TRUE);
	}

	Object getItemAt(int row) {
		return items.elementAt(row);
	}

	void setAllSelected(boolean selected) {
		for (int i = 0; i < checks.size(); i++)
			checks.setElementAt(Boolean.valueOf(selected), i);
	}

	public Object getValueAt(int row, int column) {
		if (column == 0)
			return checks.elementAt(row);
		String[] rowTexts = (String[]) texts.elementAt(row);
		// A row with fewer texts than columns shows "" in the missing cells.
		return (column - 1 < rowTexts.length) ? rowTexts[column - 1] : "";
	}

	public void setValueAt(Object value, int row, int column) {
		if (column == 0 && value instanceof Boolean)
			checks.setElementAt(Boolean.valueOf(((Boolean) value).booleanValue()), row);
	}

	public int getColumnCount() {
		// One more than the titles for the check column: a single title gives 2 columns.
		return titles.length + 1;
	}

	public int getRowCount() {
		return items.size();
	}

	public String getColumnName(int column) {
		return (column == 0) ? "" : titles[column - 1];
	}

	public Class getColumnClass(int column) {
		return (column == 0) ? Boolean.class : String.class;
	}

	public boolean isCellEditable(int row, int column) {
		return column == 0;
	}
}
