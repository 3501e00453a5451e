/*
 * Sorts a CTable by a clicked column. A qualifying click on a sortable column of a
 * CSortableTableModel picks the column and direction, and the rows are merge-sorted by their
 * comparable values. The model then receives the new row order, and previously selected rows are
 * selected again at their new positions. Clicking a new column sorts ascending; clicking the same
 * column again flips the direction.
 */
package com.melsanor.gui;

import com.melsanor.util.Orderable;
import com.melsanor.util.Util;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class TableSortMouseListener implements CColumnSortController, MouseListener
{
	private CTable table = null;
	private CSortableTableModel sortableModel = null;
	/**
	 * -1 means no column has been sorted yet; with ascending false, getSortOrder then reports 2.
	 */
	private int sortColumn = -1;	
	private boolean ascending = false;

	public TableSortMouseListener(CTable table)
	{
		this.table = table;
	}

	/**
	 * After a reset, the next click on any column sorts ascending.
	 */
	public void resetSortingOrder()
	{
		sortColumn = -1;
		ascending= false;
	}

	public void mouseClicked(MouseEvent evt)
	{
    // Acts on the first button, or on clicks that report neither of the other two buttons.
    if ((evt.getModifiers() & InputEvent.BUTTON1_MASK) != 0 || (evt.getModifiers() & (InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK)) == 0)
		{
			int col = table.getColumnIndexAtPosition(evt.getPoint());

			CTableModel tableModel = table.getTableModel();
			if (tableModel == null || !(tableModel instanceof CSortableTableModel))
			{
				return;
			}
			// Kept in a field because sortRows and RowSortEntry read it during the sort.
			sortableModel = (CSortableTableModel) tableModel;

			if (col == -1)
			{
				return;
			}

			if (!sortableModel.sortable(col))
			{
				return;
			}

			// Adjusting mode wraps the whole sort and the selection restore.
			table.setValueIsAdjusting(true);
			if (col != sortColumn)
			{
				sortColumn = col;
				ascending = true;
			}
			else
			{
				ascending = !ascending;
			}
			sortRows();
			table.setValueIsAdjusting(false);
		}
	}

	private void sortRows()
	{
		int[] selectedRows = table.getSelectedRows();
		// The selection is cleared before the row count check, so a table with one row or fewer
		// also loses its selection.
		table.clearSelection();
		int rowCount = sortableModel.getRowCount();

		if (rowCount <= 1)
		{
			return;
		}

		RowSortEntry[] entries = new RowSortEntry[rowCount];

		for (int i=0; i<rowCount; i++)
		{
			entries[i] = new RowSortEntry(sortableModel.getComparableValueAt(i, sortColumn), i);
		}

		Util.sort(entries, "MergeSort");

		// Example: values c, a, b in rows 0, 1, 2 sort to rows 1, 2, 0; ascending gives order 1,
		// 2, 0, and descending reads it backwards as 0, 2, 1.
		int[] order = new int[entries.length];
		for (int i=0; i<order.length; i++)
		{
			int i0 = i;
			if (!ascending)
			{
				i0 = order.length - i - 1;
			}
			order[i] = entries[i0].getIndex();
		}

		sortableModel.setOrder(order);

		table.updateLayout();

		// Each selected row index is looked up among the sorted entries and, at sorted position j,
		// reselected at j, or at length - j - 1 when descending; in the example, row 0 goes to 2
		// or to 0.
		for (int i=0; i<selectedRows.length; i++)
		{
			for (int j=0; j<entries.length; j++)
			{
				if (selectedRows[i] == entries[j].getIndex())
				{
					if (!ascending)
					{
						table.select(entries.length - j - 1);
					}
					else
					{
						table.select(j);
					}
				}
			}
		}
	}

	public void mouseEntered(MouseEvent evt)
	{
	}

	public void mouseExited(MouseEvent evt)
	{
	}

	public void mousePressed(MouseEvent evt)
	{
	}

	public void mouseReleased(MouseEvent evt)
	{
	}

	public int getSortColumn()
	{
		return sortColumn;
	}
	/**
	 * Returns 1 for ascending and 2 otherwise.
	 */
	public int getSortOrder()
	{
		return ascending ? 1 : 2;
	}

	/**
	 * Pairs a row's comparable value with its row index so the index survives the sort; le
	 * delegates the comparison to the current sortable model.
	 */
	private class RowSortEntry implements Orderable
	{
		private int rowIndex;
		private Object value;

		public RowSortEntry(Object value, int rowIndex)
		{
			this.value = value;
			this.rowIndex = rowIndex;
		}

		public boolean le(Orderable entry)
		{
			return sortableModel.compare(value, ((RowSortEntry)entry).getValue());
		}

		public Object getValue()
		{
			return value;
		}

		public int getIndex()
		{
			return rowIndex;
		}
	} // RowSortEntry
}
