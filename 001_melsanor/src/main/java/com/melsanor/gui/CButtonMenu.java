package com.melsanor.gui;

import com.melsanor.gui.event.CListSelectionListener;

/**
 * Container that can have only one element being displayed. Contained components
 * must implement CToggleButton, when popup it shows the elements and interacts
 * with the user to let him choose an element, that becomes the displayed one
 */
public interface CButtonMenu extends CMenu
{
  /**
   * Returns the position of the given item in this menu.
   */
  int getItemIndex(Object mb);

  /**
   * Tells whether the given object counts as a multi-button entry of this menu.
   */
  boolean isMultiButton(Object b);

  CMenuItem add(CMenuItem b);

  void remove(CMenuItem b);

  CPopupMenu getCPopupMenu();

  int getItemCount();

  void setEnabledMenuItem(int index, boolean value);

  int getSelectedIndex();

  /**
   * Changes which item is the displayed one; selection listeners registered below are the way to
   * observe the change.
   */
  void setSelectedIndex(int index);

  void addListSelectionListener(CListSelectionListener listener);

  public void removeListSelectionListener(CListSelectionListener listener);

}
