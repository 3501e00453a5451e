/*
 * Popup menu contract holding items and separators, appended or inserted by index, and shown for
 * an invoker component at x, y.
 */
package com.melsanor.gui;

import java.awt.Component;

public interface CPopupMenu extends CContainer
{
	CMenuItem add(CMenuItem mi);

	CMenuItem insert(CMenuItem mi, int index);

	CPopupMenuSeparator add(CPopupMenuSeparator separator);

	CPopupMenuSeparator insert(CPopupMenuSeparator separator, int index);

	void setInvoker(Component invoker);

	void show(Component invoker, int x, int y);

	void hide();

	void setSelected(Component sel);

	Component getInvoker();

	void setLightWeightPopupEnabled(boolean aFlag);
}
