package com.melsanor.gui.swing.plaf.windows;

import com.sun.java.swing.plaf.windows.WindowsMenuItemUI;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.plaf.ComponentUI;

/**
 * This class is used to provide gradients for menu items when the Swing Windows L&F is used.
 */
public class SWindowsMenuItemUI extends WindowsMenuItemUI {
	/**
	 * Null until the first background paint, then fixed for the life of this UI instance, so
	 * moving the item to another container does not change the result.
	 */
	private Boolean inScrollableContainer = null;

	public static ComponentUI createUI(JComponent arg) {
		return new SWindowsMenuItemUI();
	}

	/**
	 * The gradient is used only inside an SComboBox or JScrollPane; everywhere else the item is
	 * painted on plain white.
	 */
	protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor) {
		//Is this item in a combo box or scroll pane?
		boolean useGradient = isInScrollableContainer(menuItem);
		Color backgroundColor = Color.WHITE;

		//If this item is in such a container and the current graphics color is white,
		//use the specified background color.  Otherwise, use white.
		if(useGradient && g.getColor().equals(Color.WHITE)) {
			backgroundColor = bgColor;
		}

		SWindowsCheckBoxMenuItemUI.paintItemBackground(g, menuItem, backgroundColor, useGradient);	
	}

	/**
	 * Compares class names rather than using instanceof, so subclasses of SComboBox or JScrollPane
	 * are not matched. The walk stops at the first container with a null parent.
	 */
	private boolean isInScrollableContainer(Container item) {
		if(inScrollableContainer == null) {
			inScrollableContainer = Boolean.FALSE;
			Container parent = item;

			//Walk up the container hierarchy until either an SComboBox, a JScrollPane or the top level container
			//is found
			while(parent != null) {
				String s = parent.getClass().getName();

				if(parent != null && (s.equals("com.melsanor.gui.swing.SComboBox") || s.equals("javax.swing.JScrollPane"))) {
					inScrollableContainer = Boolean.TRUE;
					break;
				}

				parent = parent.getParent();
			}

		}

		return inScrollableContainer.booleanValue();
	}

	/**
	 * The armed state, not the selected state, decides the highlight, and the submenu arrow flag
	 * is always true for plain items.
	 */
	protected void paintMenuItem(Graphics g, JComponent c, Icon checkIcon, Icon arrowIcon, Color background, Color foreground, int defaultTextIconGap) {
		paintBackground(g, (JMenuItem)c, background);
		SWindowsCheckBoxMenuItemUI.paintItem(g, c, ((JMenuItem)c).getModel().isArmed(), false, checkIcon, arrowIcon, background, foreground, defaultTextIconGap, menuItem, acceleratorFont, getPropertyPrefix(), true, disabledForeground, acceleratorForeground);
	}

	protected Dimension getPreferredMenuItemSize(JComponent c, Icon checkIcon, Icon arrowIcon, int defaultTextIconGap) {
		// Plain items pass a leading offset of 10 and no indent; menus pass the reverse.
		return SWindowsCheckBoxMenuItemUI.computePreferredItemSize(c, checkIcon, arrowIcon, defaultTextIconGap, menuItem, acceleratorFont, getPropertyPrefix(), true, 10, 0);
	}
}
