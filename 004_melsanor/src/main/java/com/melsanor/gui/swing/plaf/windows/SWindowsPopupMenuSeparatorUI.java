/*
 * Draws a popup menu separator by first painting the check column through CheckBoxMenuItemPainter
 * and then drawing a two-row line that starts at the painter's default arrow position. The
 * preferred size is a fixed height of three pixels.
 */
package com.melsanor.gui.swing.plaf.windows;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuSeparatorUI;

/**
 * This class is used to provide different rendering for JPopupMenuSeparatorUI when the Swing Windows L&F is used.
 */
public class SWindowsPopupMenuSeparatorUI extends BasicPopupMenuSeparatorUI {
	public SWindowsPopupMenuSeparatorUI() {
	}
	public static ComponentUI createUI(JComponent c) {
		return new SWindowsPopupMenuSeparatorUI();
	}

	public void paint(Graphics g, JComponent c) {
		Dimension size = c.getSize();

		// The check column is painted first so that the line drawn next lies beside it.
		CheckBoxMenuItemPainter.paintCheckBox(g, size.height);

		// Height 3 gives y = 1, so the foreground row is drawn at 1 and the background row at 2,
		// each running to width - 2.
		int y = size.height / 2;
		g.setColor(c.getForeground());
		g.drawLine(CheckBoxMenuItemPainter.getDefaultArrowX(), y, size.width - 2, y);
		g.setColor(c.getBackground());
		g.drawLine(CheckBoxMenuItemPainter.getDefaultArrowX(), y + 1, size.width - 2, y + 1);
	}

	public Dimension getPreferredSize(JComponent c) {
		// Width 0 leaves the width to the popup's layout; height 3 holds both rows.
		return new Dimension(0, 3);
	}
}
