package com.melsanor.markupbean.dialogs;

/**
 * Mouse listener for a DMSAttributesDialog; a double left click is detected but nothing is done
 * with it.
 */
class DialogClickListener extends java.awt.event.MouseAdapter {
  private final DMSAttributesDialog dialog;

  DialogClickListener(DMSAttributesDialog dialog) {
    super();
    this.dialog = dialog;
  }

  /**
   * Handles mouse clicks on this dialog; a double left click currently does nothing.
   */
  public void mouseClicked(java.awt.event.MouseEvent e) {
    if (com.melsanor.util.Util.isLeftButtonPressed(e)) {
      if (e.getClickCount() == 2) {
      }
    }//end if left mouse button pressed
  }
}
