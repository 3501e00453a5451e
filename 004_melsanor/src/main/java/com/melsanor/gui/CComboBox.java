/*
 * Declares a combo-box contract on top of CContainer. Items are added, read by index, counted and
 * removed, and the selection is set by index or by item and read back. Editing and the popup can
 * be controlled, ActionListener and ItemListener registrations are managed, and actionPerformed is
 * exposed so an implementation can itself receive action events.
 */
package com.melsanor.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

public interface CComboBox extends CContainer
{

	public void addItem(Object item);

	public Object getCSelectedItem();

	public Object getItemAt(int index);

	public int getItemCount();

	public void setSelectedIndex(int anIndex);

	public void setSelectedItem(Object anObject);

	public void addActionListener(ActionListener listener);

	public void removeActionListener(ActionListener listener);

	public void setEditable(boolean aFlag);

	public boolean isEditable();

	public void setEditorItem(Object anObject);

	public void setLightWeightPopupEnabled(boolean aFlag);

	public void removeItem(Object anObject);

	public void removeAllItems();

	public void setMaximumRowCount(int count);

	public int getSelectedIndex();

	public void hidePopup();

	public boolean hasFocus();

	public void addItemListener(ItemListener comboListener);

	public void removeItemListener(ItemListener comboListener);

	public void actionPerformed(ActionEvent e);
}
