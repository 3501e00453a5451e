/*
 * Root pane contract exposing content and glass panes, a menu bar and a default button, plus popup
 * hiding and disposal.
 */
package com.melsanor.gui;

import java.awt.Component;
import java.awt.Container;

public interface CRootPane extends CContainer
{
	/**
	 * Styles for setWindowDecorationStyle; the values equal JRootPane.NONE and JRootPane.FRAME.
	 */
	public static final int NONE = 0;
	public static final int FRAME = 1;

	Container getContentPane();

	Component getGlassPane(); 	

	void setCMenuBar(CMenuBar cMenuBar);

	CMenuBar getCMenuBar();

	void putClientProperty(Object key, Object value);

	void hideMenus();

	boolean isPopupShowing(Component component);

	void dispose();

	java.awt.event.KeyListener getKeyListener();

	void setDefaultButton(CButton button);

	void setWindowDecorationStyle(int style);
}
