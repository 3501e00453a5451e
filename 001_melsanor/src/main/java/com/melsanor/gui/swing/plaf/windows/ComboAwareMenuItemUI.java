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
 * Menu item delegate that paints with the check box menu item painter and
 * keeps the background color inside combo boxes and scroll panes.
 */

public class ComboAwareMenuItemUI extends WindowsMenuItemUI {
	/**
	 * Null until the first paint computes it.
	 */
	private Boolean hasComboOrScroll = null;
    
    /* 
     * Factory method
     */
    public static ComponentUI createUI(JComponent jc) {
        return new ComboAwareMenuItemUI();
    }

    protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor) {
		// Check if this is a combo box, a scroll pane, or something inside one
		boolean culledEdges = hasComboOrScrollAncestor(menuItem);

		Color bgc = Color.WHITE;
		// The component's background is used only inside a combo or scroll pane, and only when the
		// graphics color is white.
		if (culledEdges && g.getColor().equals(Color.WHITE))
			bgc = bgColor;

		CheckBoxMenuItemPainter.fillBackground(g, menuItem, bgc, culledEdges);

    }

	private boolean hasComboOrScrollAncestor(Container comp)
	{
		// The result is computed once and cached for this delegate.
		if (hasComboOrScroll == null)
		{
			hasComboOrScroll = Boolean.FALSE;
			
			// climb to see if there is any scroll or combo ancestors
			while(comp != null)
			{
				// Exact class names only, so subclasses do not match.
				String compName = comp.getClass().getName();
				if (compName.equals("com.melsanor.gui.swing.SComboBox") ||
						compName.equals("javax.swing.JScrollPane"))
				{
					hasComboOrScroll = Boolean.TRUE;
					break;
				}
				comp = comp.getParent();
			}
		}
		return hasComboOrScroll;
	}

    protected void paintMenuItem(Graphics g, JComponent c,
						 			 Icon checkIcon, Icon arrowIcon,
						 			 Color background, Color foreground,
						 			 int defaultTextIconGap) {
		JMenuItem b = (JMenuItem) c;
		paintBackground(g, b, background);

		ButtonModel model = b.getModel();
		// No border boxes are drawn around the check or icon here, whatever the selection.
		CheckBoxMenuItemPainter.paintMenuItemContents(g, c, model.isArmed(), false,
								checkIcon, arrowIcon,
								background, foreground, defaultTextIconGap,
								menuItem,
								acceleratorFont, getPropertyPrefix(),
								true,
								disabledForeground, acceleratorForeground);
    }

	protected Dimension getPreferredMenuItemSize(JComponent c,
						 			                 Icon checkIcon,
						 			                 Icon arrowIcon,
						 			                 int defaultTextIconGap) {
		// Sized like check box items, so column widths are shared with sibling items on the same
		// parent.
		return CheckBoxMenuItemPainter.computePreferredSize(c, checkIcon, arrowIcon, defaultTextIconGap,
															menuItem, acceleratorFont,
															getPropertyPrefix(), true, 10, 0);
	}
}
