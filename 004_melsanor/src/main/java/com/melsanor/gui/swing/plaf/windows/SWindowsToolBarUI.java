/*
 * Paints opaque toolbars with a rounded gradient background and records the colour of the last one
 * painted in a static field that other classes in this package read through getBackgroundColor.
 * paint chooses the direction of the gradient from the toolbar's shape and hands the work to
 * paintGradient, which is static and package-visible so other painters can reuse it. The gradient
 * starts one third of the way in with a highlight colour from
 * CheckBoxMenuItemPainter.deriveHighlightColor and shades to the darker plain colour at the far
 * edge.
 */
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
 * This class is used to provide a gradient toolbar background when the Swing Windows L&F is used.
 */
public class SWindowsToolBarUI extends WindowsToolBarUI {	
	private static final boolean enabled = false;

	//Cached background color of the last painted toolbar.
	private static Color backgroundColor = new Color(0, 0, 0);

	public SWindowsToolBarUI() {
		super();
	}

	public static ComponentUI createUI(JComponent c) {
		return new SWindowsToolBarUI();
	}

	public void paint(Graphics g, JComponent c) {
		// A toolbar that is not opaque gets no painting at all.
		if(!c.isOpaque()) {
			return;
		}

		int width = c.getWidth();
		int height = c.getHeight();			

		// The cache is static, so it is shared by all toolbars and the last one painted wins.
		setBackgroundColor(c.getBackground());

		// A 300 x 30 toolbar is wider than tall, so horizontal is false and the colours change
		// from top to bottom.
		if (width > height) {
			paintGradient(g, width, height, c.getBackground(), false, true);
		} else {
			paintGradient(g, width, height, c.getBackground(), true, true);
		}
	}

	//Returns the cached background color
	static Color getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * When horizontal is true the colours vary along x, otherwise along y; round fills a rectangle
	 * with corner arcs of 10 instead of square corners.
	 */
	static void paintGradient( Graphics g, int width, int height, Color plainColour, boolean horizontal, boolean round) {
		Graphics2D g2 = ((Graphics2D)g);

		if(!horizontal) {
			// Integer arithmetic evaluates this as (height * 1) / 3, so height 30 gives 10 and
			// height 2 gives 0; above that row the acyclic GradientPaint fills with the solid
			// highlight colour.
			int recessHeight = height * 1/3;
			Color recessColor = CheckBoxMenuItemPainter.deriveHighlightColor(plainColour);
			g2.setColor(recessColor);						

			GradientPaint gradient = new GradientPaint(0f, (float)recessHeight, recessColor,
					0f, height, plainColour.darker());
			g2.setPaint(gradient);
			if(round) {
				g2.fill(new RoundRectangle2D.Double(0, 0, width, height, 10, 10));
			} else {
				g2.fillRect(0, 0, width, height);
			}
		} else {

			// Same split along x: a width of 30 puts the start of the gradient at x = 10.
			int recessWidth = width * 1/3;
			Color recessColor = CheckBoxMenuItemPainter.deriveHighlightColor(plainColour);
			g2.setColor(recessColor);						

			GradientPaint gradient = new GradientPaint((float)recessWidth, 0f, recessColor,
					width, 0f, plainColour.darker());
			g2.setPaint(gradient);
			if(round) {
				g2.fill(new RoundRectangle2D.Double(0, 0, width, height, 10, 10));
			} else {
				g2.fillRect(0, 0, width, height);
			}

		}
	}

	private void setBackgroundColor(Color c) {
		// Only red, green and blue are copied, so the cached colour is always fully opaque.
		backgroundColor = new Color(c.getRed(), c.getGreen(), c.getBlue());
	}
}
