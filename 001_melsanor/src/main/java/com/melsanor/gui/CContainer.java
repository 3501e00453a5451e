/*
 * Container contract mirroring the AWT Container methods, plus defaults that accept toolkit
 * widgets by casting them to Component.
 */
package com.melsanor.gui;

import java.awt.Component;
import java.awt.Insets;
import java.awt.LayoutManager;

public interface CContainer extends CComponent
{
	Insets getInsets();

	Component add(Component comp);

	void add(Component comp, Object constraints);

	/**
	 * Adds a toolkit widget; the widgets of the toolkit are its components.
	 */
	default Component add(CComponent comp)
	{
		// The cast throws ClassCastException unless the CComponent implementation is also an AWT
		// Component; the same holds for the two defaults below.
		return add((Component) comp);
	}

	default void add(CComponent comp, Object constraints)
	{
		add((Component) comp, constraints);
	}

	default void remove(CComponent comp)
	{
		remove((Component) comp);
	}

	void remove(Component comp);

	void setLayout(LayoutManager mgr);

	int getComponentCount();

	Component getComponent(int n);

	LayoutManager getLayout();

	Component[] getComponents();

	void removeAll();
}
