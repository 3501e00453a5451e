package com.melsanor.gui;

/**
 * Gives the component that paints one entry of a CList.
 */
public interface CListCellRenderer
{
	/**
	 * The result must be an AWT Component, since the Swing adapter casts it.
	 */
	CComponent getListCellRendererComponent(CList list, Object value, int index, boolean selected,
			boolean focused);
}
