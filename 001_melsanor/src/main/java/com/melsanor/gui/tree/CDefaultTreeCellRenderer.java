package com.melsanor.gui.tree;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CTree;

/**
 * Tree cell renderer with separate icons for closed, open and leaf nodes.
 */
public interface CDefaultTreeCellRenderer extends CTreeCellRenderer
{
	void setClosedIcon(CIcon icon);

	void setOpenIcon(CIcon icon);

	void setLeafIcon(CIcon icon);

	/**
	 * Gives the component that paints one node, given its state and row.
	 */
	CComponent getTreeCellRendererComponent(CTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus);
}
