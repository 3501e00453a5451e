package com.melsanor.gui.swing.plaf.windows;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuSeparatorUI;

/**
 * Specifies the colors in the look for popup menu separators.
 */
public class SWindowsPopupMenuSeparatorUI extends BasicPopupMenuSeparatorUI {
	/**
	 * Creates a new ui object.
	 * 
	 * @param target
	 *            the component
	 * @return the new ui object
	 */
	public static ComponentUI create(JComponent target) {
		return new SWindowsPopupMenuSeparatorUI();
	}

	/**
	 * Paints the separator.
	 * 
	 * @param g
	 *            the graphics object used for drawing
	 * @param target
	 *            the component
	 */
	@Override
	public void paint(Graphics g, JComponent target) {
		Dimension s = target.getSize();

		// The gutter is painted first so that the line starts at the gutter's edge and does not
		// cover it.
		SWindowsCheckBoxMenuItemUI.paintGutter(g, s.height);

		int y = s.height / 2;

		// A foreground line with a background line just below it gives an etched look. For a
		// height of 3 the lines fall at y 1 and 2.
		g.setColor(target.getForeground());
		g.drawLine(SWindowsCheckBoxMenuItemUI.getGutterX(), y, s.width - 2, y);
		g.setColor(target.getBackground());
		g.drawLine(SWindowsCheckBoxMenuItemUI.getGutterX(), y + 1, s.width - 2, y + 1);
	}

	/**
	 * Returns the preferred size of the component.
	 * 
	 * @param target
	 *            the component
	 * @return the preferred size of the component
	 */
	@Override
	public Dimension getPreferredSize(JComponent target) {
		// The width of 0 lets the popup set it; the height of 3 fits the two lines with one pixel
		// above.
		return new Dimension(0, 3);
	}
}
