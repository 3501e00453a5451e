package com.melsanor.gui.swing.plaf.windows;

import com.sun.java.swing.plaf.windows.WindowsMenuItemUI;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.plaf.ComponentUI;

/**
 * Specifies the colors in the look for menu items.
 */
public class SWindowsMenuItemUI extends WindowsMenuItemUI {
	/** Flag indicating whether menu item is within a scrolling menu. */
	private Boolean inScrollContainer = null;

	/**
	 * Creates a new ui object.
	 * 
	 * @param target
	 *            the component
	 * @return the new ui object
	 */
	public static ComponentUI create(JComponent target) {
		// A fresh instance per component is needed because the scroll-container flag is cached per
		// UI object.
		return new SWindowsMenuItemUI();
	}

	/**
	 * Paints the background of the menu item.
	 * 
	 * @param g
	 *            the graphics object used for drawing
	 * @param target
	 *            the menu item
	 * @param background
	 *            the background color to use
	 */
	protected void paintBackground(Graphics g, JMenuItem target, Color background) {
		// The cast to Container always holds, since a JMenuItem is a Container.
		boolean isScrollable = isInScrollContainer((Container)target);
		Color bgColor = Color.WHITE;

		// The caller's background is used only inside a scroll container and only when the
		// graphics colour is currently white; otherwise the fill stays white.
		if (isScrollable && g.getColor().equals(Color.WHITE)) {
			bgColor = background;
		}

		SWindowsCheckBoxMenuItemUI.paintBackgroundFill(g, target, bgColor, isScrollable);
	}

	/**
	 * Returns whether the menu item will paint differently if it is in a scrolling container.
	 * 
	 * @param target
	 *            the component
	 * @return <code>true</code> if the component will paint differently
	 *         if it is in a scrolling container, <code>false</code> otherwise
	 */
	private boolean isInScrollContainer(Container target) {
		// The result is computed once and then cached, so moving the item to another parent later
		// does not change it.
		if (inScrollContainer == null) {
			inScrollContainer = Boolean.FALSE;
			Container parent = target;
			while (parent != null) {
				String clsName = parent.getClass().getName();
				// Ancestors are matched by exact class name, so subclasses of JScrollPane or
				// SComboBox do not count.
				if (clsName.equals("com.melsanor.gui.swing.SComboBox")
						|| clsName.equals("javax.swing.JScrollPane")) {
					inScrollContainer = Boolean.TRUE;
					break;
				}
				parent = parent.getParent();
			}
		}
		return inScrollContainer.booleanValue();
	}

	/**
	 * Paints the menu item.
	 * 
	 * @param g
	 *            the graphics object used for drawing
	 * @param target
	 *            the menu item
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
		// A plain item shows as selected while armed, that is while the mouse or keyboard
		// highlight rests on it.
		boolean isSelected = model.isArmed();
		boolean hasSubmenuArrow = false;

		SWindowsCheckBoxMenuItemUI.paintMenuItemContents(g, target, isSelected, hasSubmenuArrow, checkIcon, arrowIcon,
				background, foreground, defaultTextIconGap, menuItem, acceleratorFont, getPropertyPrefix(), true,
				disabledForeground, acceleratorForeground);
	}

	/**
	 * Returns the preferred size of the component.
	 * 
	 * @param target
	 *            the component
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
		// Plain items always reserve room for the arrow and pass 10 and 0 as the two trailing size
		// values, while menus pass 0 and GAP_WIDTH.
		return SWindowsCheckBoxMenuItemUI.computePreferredSize(target, checkIcon, arrowIcon, defaultTextIconGap,
				menuItem, acceleratorFont, getPropertyPrefix(), true, 10, 0);
	}
}
