package com.melsanor.gui;

import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.gui.tree.CTreeCellRenderer;

public interface CTree extends CContainer
{
	void setRootVisible(boolean visible);

	void setShowsRootHandles(boolean show);

	CTreeCellRenderer getCTreeCellRenderer();

	void addListSelectionListener(CListSelectionListener listener);
}
