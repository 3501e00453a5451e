package com.melsanor.gui;

import java.awt.Color;
import java.awt.Component;

/**
 * Colour picker; showCDialog returns the chosen colour, or null when cancelled.
 */
public interface CColorChooser extends CComponent
{
	Color showCDialog(Component parent, String title, Color initialColor);

	Color getColor();

	void setColor(Color color);

	/**
	 * rgb packs red, green and blue as in Color(int), for example 0xff0000 for red.
	 */
	void setColor(int rgb);
}
