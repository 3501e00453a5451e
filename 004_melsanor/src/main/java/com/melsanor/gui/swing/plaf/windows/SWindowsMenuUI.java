/*
 * Paints Swing Windows menus through the shared CheckBoxMenuItemPainter helpers instead of the
 * inherited painting. paintMenuItem first fills the background through paintBackground and then
 * paints the contents, and getPreferredMenuItemSize sizes the menu with the same helper class.
 * Top-level menus in the menu bar are handled differently from nested submenus: they keep their
 * own background, draw no submenu arrow and turn the check placement flag off. The component is
 * always cast to JMenu, so installing this UI on anything else throws ClassCastException.
 */
package com.melsanor.gui.swing.plaf.windows;

import com.sun.java.swing.plaf.windows.WindowsMenuUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.plaf.ComponentUI;

/**
 * This class is used to provide gradients for menus when the Swing Windows L&F is used.
 */
public class SWindowsMenuUI extends WindowsMenuUI {
	/**
	 * Fixed value passed as the last sizing argument, the same for top-level menus and submenus.
	 */
	private static final int indent = 20;

	/**
	 * Returns a new instance for each component; the argument is not used.
	 */
	public static ComponentUI createUI(JComponent arg) {
		return new SWindowsMenuUI();
	}

	protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor) {
		boolean isMenu = false;
		Color color = Color.WHITE;

		// Only a top-level menu keeps its own background colour and sets the menu flag; a submenu
		// inside a popup is filled from white.
		if (((JMenu)menuItem).isTopLevelMenu()) {
			isMenu = true;
			color = menuItem.getBackground();
		}

		CheckBoxMenuItemPainter.fillBackground(g, menuItem, color, isMenu);
	}

	protected void paintMenuItem(Graphics g, JComponent c, Icon checkIcon, Icon arrowIcon, Color background, Color foreground, int textIconGap) {
		paintBackground(g, (JMenuItem)c, background);
		// The selected state of the model is used here, not its armed state.
		boolean isSelected = ((JMenuItem)c).getModel().isSelected();
		boolean isMenuItem = false;
        JMenu mi = (JMenu)menuItem;
        // A menu sitting in the menu bar gets no submenu arrow, while a nested menu does.
        boolean drawSubmenuIcon = !mi.isTopLevelMenu();

		CheckBoxMenuItemPainter.paintMenuItemContents(g, c, isSelected, isMenuItem, checkIcon, arrowIcon, background, foreground, textIconGap, menuItem, acceleratorFont, getPropertyPrefix(), drawSubmenuIcon, disabledForeground, acceleratorForeground);
	} 

	protected Dimension getPreferredMenuItemSize(JComponent c, Icon checkIcon, Icon arrowIcon, int defaultTextIconGap) {
        JMenu mi = (JMenu)c;
        // Check placement is turned off for top-level menus, matching the arrow rule in
        // paintMenuItem.
        boolean checkPlacement = !mi.isTopLevelMenu();
		return CheckBoxMenuItemPainter.computePreferredSize(c, checkIcon, arrowIcon, defaultTextIconGap, menuItem, acceleratorFont, getPropertyPrefix(), checkPlacement, 0, indent);
	} 
}
