/*
 * Declares the text, icon, selection, enabling, mnemonic, action-listener, margin and painting
 * operations shared by buttons, menu items, check boxes and radio buttons, on top of the label
 * contract it extends; the int and char forms of setMnemonic sit side by side.
 */
package com.melsanor.gui;

import java.awt.Insets;
import java.awt.event.ActionListener;

/**
 * Common contract of buttons, menu items, check boxes and radio buttons.
 */
public interface CAbstractButton extends CAbstractLabel
{
	void setText(String text);

	String getText();

	void setIcon(CIcon icon);

	CIcon getCIcon();

	void setSelected(boolean selected);

	boolean isSelected();

	void setEnabled(boolean enabled);

	void setMnemonic(int mnemonic);

	void setMnemonic(char mnemonic);

	void setActionCommand(String command);

	void addActionListener(ActionListener listener);

	void removeActionListener(ActionListener listener);

	void setMargin(Insets insets);

	void setBorderPainted(boolean painted);

	void setFocusPainted(boolean painted);

	void setCHorizontalAlignment(int alignment);
}
