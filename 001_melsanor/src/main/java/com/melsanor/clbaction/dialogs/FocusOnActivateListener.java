package com.melsanor.clbaction.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Focuses on the input field when the window is activated.
 * 
 */
class FocusOnActivateListener extends WindowAdapter {

  private final ClbChatDialog dialog;

  FocusOnActivateListener(final ClbChatDialog dia) {
    super();
    this.dialog = dia;
  }

  /** Gives the focus to the input field. */
  @Override
  public void windowActivated(final WindowEvent event) {
    // Every activation moves focus back to the input field, even if another component held it
    // before.
    ClbChatDialog.getInputField(this.dialog).requestFocus();
  }
}
