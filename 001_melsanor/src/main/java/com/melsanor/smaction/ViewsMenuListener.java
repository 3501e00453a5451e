/*
 * Action listener for the views menu. When the event comes from a CMenuItem, the item's name is
 * looked up in the owner's views-by-name map, and the view state found there is applied through
 * the owner.
 */
package com.melsanor.smaction;

import com.melsanor.gui.CMenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ViewsMenuListener implements ActionListener {

  private final SMActionViewViews owner;

  private ViewsMenuListener(SMActionViewViews owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() instanceof CMenuItem) {
      SMActionViewViews.accessApplyView(owner, (ViewStateWrapper) SMActionViewViews.accessViewsByName(owner).get(
          ((CMenuItem) e.getSource()).getName()));
    }
  }

  ViewsMenuListener(SMActionViewViews owner, Object marker) {
    this(owner);
  }

}
