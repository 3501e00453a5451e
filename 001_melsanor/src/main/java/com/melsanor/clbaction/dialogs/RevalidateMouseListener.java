/*
 * Redoes the chat dialog's layout after an unconsumed mouse release: the chat pane and the dialog
 * are first marked invalid, then validated, pane first, so their layout is computed again.
 */
package com.melsanor.clbaction.dialogs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * On a mouse release event causes the layout to
 * revalidate.
 */
class RevalidateMouseListener extends MouseAdapter {

  private final ClbChatDialog dialog;

  RevalidateMouseListener(final ClbChatDialog dia) {
    super();
    this.dialog = dia;
  }

  @Override
  public void mouseReleased(final MouseEvent mouseEvent) {
    if(mouseEvent.isConsumed()) {
      return;
    }
    ClbChatDialog.getChatPane(this.dialog).invalidate();
    this.dialog.invalidate();
    ClbChatDialog.getChatPane(this.dialog).validate();
    this.dialog.validate();
  }
}
