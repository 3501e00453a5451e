package com.melsanor.gui.swing.plaf.windows;

import com.sun.java.swing.plaf.windows.WindowsToolBarUI;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Specifies the colors in the look for tool bars.
 */
public class SWindowsToolBarUI extends WindowsToolBarUI {
	/** Painting option flag, disabled. */
	private final static boolean GRADIENT_ENABLED = false;

	/** Cached copy of background color. */
	private static Color cachedBackground = new Color(0, 0, 0);

	/**
	 * Creates a new ui object.
	 * 
	 * @param target
	 *            the component
	 * @return the new ui object
	 */
	public static ComponentUI create(JComponent target) {
		// A new instance is returned for each tool bar.
		return new SWindowsToolBarUI();
	}

	/**
	 * Paints the tool bar.
	 * 
	 * @param g
	 *            the graphics object used from drawing
	 * @param target
	 *            the component
	 */
	@Override
	public void paint(Graphics g, JComponent target) {
		// Transparent tool bars paint nothing, not even a background.
		if (target.isOpaque() == false) {
			return;
		}

		int w = target.getWidth();
		int h = target.getHeight();

		// The colour is stored without its alpha in a static field, so the last tool bar painted
		// decides what getCachedBackground returns.
		cacheBackground(target.getBackground());

		// A wide bar fades from top to bottom, and a tall bar fades from left to right.
		if (w > h) {
			paintGradient(g, w, h, target.getBackground(), false, true);
		} else {
			paintGradient(g, w, h, target.getBackground(), true, true);
		}
	}

	/**
	 * Returns the cached background color.
	 * 
	 * @return the cached background color
	 */
	static Color getCachedBackground() {
		return cachedBackground;
	}

	/**
	 * Paints a gradient.
	 * 
	 * @param g
	 *            the graphics object used to draw
	 * @param w
	 *            the width
	 * @param h
	 *            the height
	 * @param bg
	 *            the base color used in the painting
	 * @param vertical
	 *            indicates whether the painted area is vertical (false indicates horizontal)
	 * @param roundedCorner
	 *            indicates whether corners are rounded
	 */
	static void paintGradient(Graphics g, int w, int h, Color bg, boolean vertical, boolean roundedCorner) {
		Graphics2D g2 = (Graphics2D)g;

		if (vertical == false) {
			// The top third is flat highlight, and the fade to the darker colour starts there. For
			// h = 30 the fade runs from y 10 to 30.
			int highlightStart = h * 1 / 3;
			Color highlight = SWindowsCheckBoxMenuItemUI.deriveHighlight(bg);
			g2.setColor(highlight);
			g2.setPaint(new GradientPaint(0, highlightStart, highlight, 0, h, bg.darker()));
			if (roundedCorner) {
				// The 10 by 10 arc rounds every corner of the filled area.
				g2.fill(new RoundRectangle2D.Double(0, 0, w, h, 10, 10));
			} else {
				g2.fillRect(0, 0, w, h);
			}
		} else {
			int highlightStart = w * 1 / 3;
			Color highlight = SWindowsCheckBoxMenuItemUI.deriveHighlight(bg);
			g2.setColor(highlight);
			g2.setPaint(new GradientPaint(highlightStart, 0, highlight, w, 0, bg.darker()));
			if (roundedCorner) {
				g2.fill(new RoundRectangle2D.Double(0, 0, w, h, 10, 10));
			} else {
				g2.fillRect(0, 0, w, h);
			}
		}
	}

	/**
	 * Caches the original background color.
	 * 
	 * @param bg
	 *            the background color
	 */
	private void cacheBackground(Color bg) {
		cachedBackground = new Color(bg.getRed(), bg.getGreen(), bg.getBlue());
	}
}
