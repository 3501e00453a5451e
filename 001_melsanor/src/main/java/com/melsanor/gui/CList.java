package com.melsanor.gui;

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
}
