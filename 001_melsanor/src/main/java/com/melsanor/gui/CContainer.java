package com.melsanor.gui;

import java.awt.Component;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Container contract mirroring the AWT container methods so toolkit code can work through the
 * interface.
 */
public interface CContainer extends CComponent
{
	Insets getInsets();

	Component add(Component comp);

	void add(Component comp, Object constraints);

	void remove(Component comp);

	void setLayout(LayoutManager mgr);

	int getComponentCount();

	Component[] getComponents();

	void removeAll();
}
