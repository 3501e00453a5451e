/*
 * Menu that is itself a CMenuItem, so add and insert also accept another CMenu.
 */
package com.melsanor.gui;

import java.awt.Component;

public interface CMenu extends CMenuItem, CContainer
{
	CMenuItem add(CMenuItem mi);

	CMenuItem insert(CMenuItem mi, int index);

	void remove(CMenuItem mi);

	CPopupMenu getCPopupMenu();

	int getItemCount();

	int getMenuComponentCount();

	Component[] getMenuComponents();
}
