/*
 * Table model that turns an array of PAN_XREF entries into a status column and a name column. All
 * rows are built once in the constructor, and a null array gives an empty table.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_XREF;
import com.melsanor.gui.CTableModel;
import com.melsanor.util.Resources;

import java.util.Vector;

class PanXrefTableModel implements CTableModel {
	PAN_XREF[] xrefs = null;
	String [] columnNames;
	Vector rows = null;
	
	public PanXrefTableModel(PAN_XREF[] xrefs) {
		int count = xrefs == null ? 0 : xrefs.length;
		this.xrefs = xrefs;
		columnNames = new String [] {Resources.loadDialogString("STATUS"), Resources.loadDialogString("NAME")};
		rows = new Vector();
		if (count > 0) {
			for (int i=0; i<count; i++) {
				Vector row = new Vector();
				// The status cell is true only when the entry's state is exactly 1.
				boolean v = this.xrefs[i].getState() == 1;
				row.addElement(new Boolean(v));
				String name = this.xrefs[i].getName();
				// For example, name "A" and file "b.dwg" give "A b.dwg"; a null name gives just
				// the file name.
				String value = (name != null ? name + " " : "") + this.xrefs[i].getFileName();
				row.addElement(value);
				rows.addElement(row);
			}
		}
	}
	public int getColumnCount() { return columnNames.length; }

	public int getRowCount() {
		return rows.size();
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public Object getValueAt(int row, int col) {
		Vector vrow = (Vector)rows.elementAt(row);
		return vrow.elementAt(col);
	}

	/**
	 * The class comes from the value in row 0, so the table must have at least one row.
	 */
	public Class getColumnClass(int col) {
		Object obj = getValueAt(0, col);
		return obj.getClass();
	}

	public boolean isCellEditable(int row, int col) {
		// Only the status column can be edited, and only for entries whose state is not -1;
		// setValueAt applies the same state check.
		if (col < 1) {
			return (xrefs[row].getState() != -1);
		}
		return false;
	}

	public void setValueAt(Object value, int row, int col) {
		if (xrefs[row].getState() != -1) {
			Vector vRow = (Vector)rows.elementAt(row);
			vRow.setElementAt(value, col);
		}
	}
}
