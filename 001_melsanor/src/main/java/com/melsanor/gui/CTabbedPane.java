/*
 * Tabbed pane contract where each tab is addressed by index for its title, colors and component,
 * selection is set by index or by component, and change listeners can be registered.
 */
package com.melsanor.gui;

import java.awt.Color;
import java.awt.Component;

public interface CTabbedPane extends CContainer
{
	void setSelectedIndex(int index);

	int getSelectedIndex();

	void setBackgroundAt(int index, Color color);

	Color getBackgroundAt(int index);

	void setForegroundAt(int index, Color color);

	Color getForegroundAt(int index);

	public void setSelectedComponent(Component c);

	Component getSelectedComponent();

	void setTitleAt(int index, String title);

	void addChangeListener(CChangeListener listener);

	void removeChangeListener(CChangeListener listener);

	int getTabCount();

	Component getComponentAt(int index);

	void setTabPlacementTop(boolean top);

	/**
	 * Unlike the inherited add(Component), this overload also takes an int index.
	 */
	Component add(Component component, int index);
}
