package com.melsanor.gui.swing.plaf.windows;

import com.sun.java.swing.plaf.windows.WindowsMenuUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.plaf.ComponentUI;

/**
 * Specifies the colors in the look for menus.
 */
public class SWindowsMenuUI extends WindowsMenuUI {
	/** Extra width used when computing the preferred size of a menu. */
	private static final int GAP_WIDTH = 20;

	/**
	 * Creates a new ui object.
	 * 
	 * @param target
	 *            the component
	 * @return the new ui object
	 */
	public static ComponentUI create(JComponent target) {
		// A new instance is returned for each component, so no UI state is shared between menus.
		return new SWindowsMenuUI();
	}

	/**
	 * Paints the background of the menu.
	 * 
	 * @param g
	 *            the graphics object used for drawing
	 * @param target
	 *            the menu
	 * @param background
	 *            the background color to use
	 */
	protected void paintBackground(Graphics g, JMenuItem target, Color background) {
		boolean topLevel = false;
		Color color = Color.WHITE;

		// Top-level menus on the menu bar keep their own background, and items in popups get a
		// white fill.
		if (((JMenu)target).isTopLevelMenu()) {
			topLevel = true;
			color = target.getBackground();
		}

		SWindowsCheckBoxMenuItemUI.paintBackgroundFill(g, target, color, topLevel);
	}

	/**
	 * Paints the menu.
	 * 
	 * @param g
	 *            the graphics object used for drawing
	 * @param target
	 *            the menu
	 * @param checkIcon
	 *            the check icon
	 * @param arrowIcon
	 *            the arrow icon
	 * @param background
	 *            the background color
	 * @param foreground
	 *            the foreground color
	 * @param defaultTextIconGap
	 *            the gap between icon and text
	 */
	protected void paintMenuItem(Graphics g, JComponent target, Icon checkIcon, Icon arrowIcon, Color background,
			Color foreground, int defaultTextIconGap) {
		paintBackground(g, (JMenuItem)target, background);

		ButtonModel model = ((JMenuItem)target).getModel();
		// Unlike plain items, a menu uses the model's selected state, which is set while its popup
		// is open.
		boolean isSelected = model.isSelected();
		boolean hasSubmenuArrow = false;
		// menuItem is the component this UI is installed on and is cast to JMenu, which assumes
		// the UI is used only for menus.
		JMenu hostMenu = (JMenu)menuItem;
		// Only nested menus draw a submenu arrow; top-level menus on the bar never do.
		if (!hostMenu.isTopLevelMenu()) {
			hasSubmenuArrow = true;
		}

		SWindowsCheckBoxMenuItemUI.paintMenuItemContents(g, target, isSelected, false, checkIcon, arrowIcon,
				background, foreground, defaultTextIconGap, menuItem, acceleratorFont, getPropertyPrefix(),
				hasSubmenuArrow, disabledForeground, acceleratorForeground);
	}

	/**
	 * Returns the preferred size of the menu.
	 * 
	 * @param target
	 *            the menu
	 * @param checkIcon
	 *            the check icon
	 * @param arrowIcon
	 *            the arrow icon
	 * @param defaultTextIconGap
	 *            the gap between icon and text
	 * @return the preferred size of the component
	 */
	protected Dimension getPreferredMenuItemSize(JComponent target, Icon checkIcon, Icon arrowIcon,
			int defaultTextIconGap) {
		JMenu menu = (JMenu)target;
		boolean hasSubmenuArrow = false;

		if (!menu.isTopLevelMenu()) {
			hasSubmenuArrow = true;
		}

		// GAP_WIDTH adds 20 pixels of extra width when the preferred size is computed.
		return SWindowsCheckBoxMenuItemUI.computePreferredSize(target, checkIcon, arrowIcon, defaultTextIconGap,
				menuItem, acceleratorFont, getPropertyPrefix(), hasSubmenuArrow, 0, GAP_WIDTH);
	}
}
