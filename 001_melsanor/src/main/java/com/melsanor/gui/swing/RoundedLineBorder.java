package com.melsanor.gui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.LineBorder;

/** RoundedLineBorder makes a border and fill a component with rounded corners. */
class RoundedLineBorder extends LineBorder {
	/**
	 * Stored with alpha 64 so the fill stays translucent over the component.
	 */
	Color fillColor;
	
	/** lineColor = color of outline, fillColor is color to fill in, can be null for no fill */
	public RoundedLineBorder(Color lineColor, Color fillColor) {
		super(lineColor, 1, true);
		if (fillColor != null)
			this.fillColor = new Color(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(), 64);
		else
			this.fillColor = fillColor;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Color oldColor = g.getColor();
		g.setColor(getLineColor());
		// Outline and fill both use a 10 pixel corner arc so their rounding matches.
		g.drawRoundRect(x, y, width-1, height-1, 10, 10);
		 if (fillColor != null){
			 g.setColor(fillColor);
			 g.fillRoundRect(x, y, width-1, height-1, 10, 10);
		 }
		 // Restores the caller's color so later painting is unaffected.
		 g.setColor(oldColor);
	}
}
