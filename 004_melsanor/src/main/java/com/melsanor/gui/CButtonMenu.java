/*
 * Declares a menu that extends CMenu with index-based access to its items. Items and separators
 * are added and removed, items can be enabled by position, one index is read or set as the
 * selection, and CListSelectionListener registrations are added and removed alongside.
 */
package com.melsanor.gui;

import com.melsanor.gui.event.CListSelectionListener;

public interface CButtonMenu extends CMenu
{
	public int getItemIndex(Object o);

	public boolean isMultiButton(Object o);

	/** add Menu Item **/
	public CMenuItem add(CMenuItem menuItem);

	public CPopupMenuSeparator add(CPopupMenuSeparator separator);

	public void remove(CMenuItem menuItem);

	public CPopupMenu getCPopupMenu();

	public int getItemCount();

	public void setEnabledMenuItem(int index, boolean enabled);

	public int getSelectedIndex();

	public void setSelectedIndex(int index);

	public void addListSelectionListener(CListSelectionListener listener);

	public void removeListSelectionListener(CListSelectionListener listener);
}
