/*
 * List widget contract: data goes in as a Vector or an array, the selection is read and set by
 * index, by indices or by value, and listeners hear of selection and data changes. Entries are
 * painted by a CListCellRenderer.
 */
package com.melsanor.gui;

import java.awt.Color;

import com.melsanor.gui.event.CListDataListener;
import com.melsanor.gui.event.CListSelectionListener;

import java.util.Vector;

public interface CList extends CComponent
{
	void setCellRenderer(CListCellRenderer renderer);

	void addListSelectionListener(CListSelectionListener listener);

	void addListDataListener(CListDataListener listener);

	Object[] getValues();

	void setListData(Vector data);

	void setListData(Object[] data);

	int getSelectedIndex();

	int[] getSelectedIndices();

	Object getSelectedValue();

	void setSelectedIndex(int index);

	void setSelectedIndices(int[] indices);

	/**
	 * With shouldScroll true the list also scrolls the chosen value into view.
	 */
	void setSelectedValue(Object value, boolean shouldScroll);

	/**
	 * 0 single, 1 single interval, 2 multiple interval selection (the ListSelectionModel values).
	 */
	void setSelectionMode(int mode);

	Color getSelectionBackground();

	Color getSelectionForeground();

	void setFixedCellHeight(int height);
}
