/*
 * Border that shows a title text and reports its title colour.
 */
package com.melsanor.gui.border;

import java.awt.Color;

public interface CTitledBorder extends CBorder
{
	void setTitle(String title);

	Color getTitleColor();
}
