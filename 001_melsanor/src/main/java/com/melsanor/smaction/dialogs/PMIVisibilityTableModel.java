/*
 * Presents an array of PMIVisibilityRow objects as three columns: label, visible flag and
 * tri-state value, and edits the rows in place. Writes go through the rows, whose setState ignores
 * rows in state 3. Such rows show an empty cell and stay fixed, even under the bulk checkAll,
 * uncheckAll and setAllIndeterminate calls. Every edit is refused while the owner dialog is
 * read-only, and setOrder reorders the array by an index permutation.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.GUIFactory;

/**
 * Table model for the PMI filter rows.
 */
class PMIVisibilityTableModel implements CSortableTableModel
{

	private final SMVuePMIFilterDialog owner;

	public static final int NAME_COLUMN = 0;

	public static final int VISIBLE_COLUMN = 1;

	public static final int STATE_COLUMN = 2;

	private String[] columnNames;
	private PMIVisibilityRow[] rows;

	public PMIVisibilityTableModel(SMVuePMIFilterDialog dialog, String[] columnNames, PMIVisibilityRow[] rows)
	{
		owner = dialog;
		this.columnNames = columnNames;
		this.rows = rows;
	}

	public Object getValueAt(int row, int column)
	{
		Object value;
		switch (column)
		{
		case 0:
			value = rows[row].getLabel();
			break;
		case 1:
			value = rows[row].getChecked().booleanValue() ? Boolean.TRUE : Boolean.FALSE;
			break;
		case 2:
			Integer state = rows[row].getState();
			// State 3 has no check box
			if (state.intValue() == 3)
			{
				value = "";
			}
			else
			{
				// A new check box is built on each call, holding the row's state 0, 1 or 2.
				CTriStateCheckBox box = GUIFactory.createTriStateCheckBox();
				box.setTriStateEditMode(true);
				switch (state.intValue())
				{
				case 0:
					box.setState(0);
					break;
				case 1:
					box.setState(1);
					break;
				case 2:
					box.setState(2);
				}
				value = box;
			}
			break;
		default:
			value = null;
		}
		return value;
	}

	public Object getComparableValueAt(int row, int column)
	{
		return getValueAt(row, column);
	}

	public int getStateAt(int row)
	{
		return rows[row].getState();
	}

	public boolean getCheckedAt(int row)
	{
		return rows[row].getChecked();
	}

	public void setValueAt(Object value, int row, int column)
	{
		if (SMVuePMIFilterDialog.isReadOnly(owner))
			return;
		// Values of any other type are ignored, as are columns other than 1 and 2.
		if ((!(value instanceof Boolean)) && (!(value instanceof Integer)) && (!(value instanceof CTriStateCheckBox)))
			return;
		switch (column)
		{
		case 1:
			rows[row].setChecked((Boolean) value);
			break;
		case 2:
			if (isCellEditable(row, column))
			{
				if ((value instanceof CTriStateCheckBox))
					rows[row].setState(new Integer(((CTriStateCheckBox) value).getState()));
				else
					rows[row].setState((Integer) value);
			}
			break;
		}
	}

	public int getColumnCount()
	{
		return columnNames.length;
	}

	public int getRowCount()
	{
		return rows.length;
	}

	public String getColumnName(int column)
	{
		return columnNames[column];
	}

	public Class getColumnClass(int column)
	{
		// Takes the class from row 0's value, so column 2 reports String when that row is in state
		// 3 and the check box class otherwise.
		return getValueAt(0, column).getClass();
	}

	public boolean isCellEditable(int row, int column)
	{
		if (SMVuePMIFilterDialog.isReadOnly(owner))
			return false;
		if (column == 1)
			return true;
		if (column == 2)
			return rows[row].getState().intValue() != 3;

		return false;
	}

	public boolean sortable(int column)
	{
		return column == 0;
	}

	/**
	 * Returns true when first should come no later than second. Null sorts first, strings compare
	 * lexically, and TRUE comes before FALSE, so compare(TRUE, FALSE) is true and compare(FALSE,
	 * TRUE) is false; any other pair counts as ordered.
	 */
	public boolean compare(Object first, Object second)
	{
		if (first == null)
			return true;
		if (second == null)
			return false;
		if ((first instanceof String) && ((second instanceof String)))
			return ((String) first).compareTo((String) second) <= 0;
		if ((first instanceof Boolean) && ((second instanceof Boolean)))
		{
			if (((Boolean) first).booleanValue() == ((Boolean) second).booleanValue())
				return true;
			return ((Boolean) first).booleanValue();
		}
		return true;
	}

	public void setOrder(int[] order)
	{
		// order[i] names the old row placed at position i, so rows A, B, C with order {2, 0, 1}
		// become C, A, B; an array of the wrong length is ignored.
		if (order.length != rows.length)
			return;
		PMIVisibilityRow[] sorted = new PMIVisibilityRow[rows.length];
		for (int i = 0; i < order.length; i++)
			sorted[i] = rows[order[i]];
		rows = sorted;
	}

	public void checkAll(int column)
	{
		int i;
		switch (column)
		{
		case 1:
			for (i = 0; i < rows.length; i++)
				rows[i].setChecked(Boolean.TRUE);
			break;
		case 2:
			// Bulk state values: checkAll uses 1, uncheckAll 0, setAllIndeterminate 2.
			Integer state = new Integer(1);
			for (i = 0; i < rows.length; i++)
				rows[i].setState(state);
		}
	}

	public void uncheckAll(int column)
	{
		int i;
		switch (column)
		{
		case 1:
			for (i = 0; i < rows.length; i++)
				rows[i].setChecked(Boolean.FALSE);
			break;
		case 2:
			Integer state = new Integer(0);
			for (i = 0; i < rows.length; i++)
				rows[i].setState(state);
		}
	}

	public void setAllIndeterminate(int column)
	{
		int i;
		switch (column)
		{
		case 2:
			Integer state = new Integer(2);
			for (i = 0; i < rows.length; i++)
				rows[i].setState(state);
		}
	}

	public PMIVisibilityRow[] getRows()
	{
		return rows;
	}
}
