package com.melsanor.mrkaction.dialogs;

import com.melsanor.mrkaction.MrkActionMultiMenuColor;

import java.awt.Color;

/**
 * A MrkActionMultiMenuColor that gives access to its color palette.
 */

public class ColorPaletteMenu extends MrkActionMultiMenuColor {

/**
 * Constructs the color menu.
 */
public ColorPaletteMenu() {
	// No owner is passed to the base menu.
	super(null, null);
}
/**
 * Return the index of the given color in this menu's color palette.
 *	@param color the color of interest
 *	@return 0-based index (-1 = not found).
 */
public int indexOfColor(Color color) {				
	for (int i = 0; i < colorPalette.length; i++) {
		if (colorPalette[i].equals(color)) {
			return i;
		}
	}
	return -1;
}

/**
 * Out-of-range indexes give null rather than throwing.
 */
public Color colorAt(int col) {

	return col >= 0 && col < colorPalette.length ? colorPalette[col] : null;
}
}
