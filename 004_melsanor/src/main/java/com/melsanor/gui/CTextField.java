/*
 * Declares a single-line text component with a column count, action listeners and preferred size.
 */
package com.melsanor.gui;

import java.awt.Dimension;
import java.awt.event.ActionListener;

public interface CTextField extends CTextComponent
{
	public void setColumns(int value);

	public void addActionListener(ActionListener listener);

	public Dimension getPreferredSize();
}
