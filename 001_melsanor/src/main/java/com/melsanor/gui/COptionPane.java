package com.melsanor.gui;

import java.awt.Component;

/**
 * Modal message, confirm, input and option dialogs. Option, message types and results take the
 * values of the JOptionPane constants.
 */
public interface COptionPane
{
	/**
	 * messageType chooses the icon, for example ERROR_MESSAGE.
	 */
	void showMessageDialog(Component parent, Object message, String title, int messageType);

	/**
	 * Returns the JOptionPane value of the button pressed, or CLOSED_OPTION (-1) when closed.
	 */
	int showConfirmDialog(Component parent, Object message, String title, int optionType);

	/**
	 * @return the text entered, or null if the dialog was cancelled
	 */
	String showInputDialog(Component parent, Object message, String title, int messageType);

	/**
	 * @return the index of the chosen option (or the chosen option constant when options is
	 *         null); CLOSED_OPTION (-1) when the dialog was closed
	 */
	int showOptionDialog(Component parent, Object message, String title, int optionType,
			int messageType, CIcon icon, Object[] options, Object initialValue);
}
