package com.melsanor.markupbean.dialogs;

/**
 * Closes the dialog with a negative result when Escape is released.
 */
class EscapeKeyListener extends java.awt.event.KeyAdapter {
  private final MarkupDialog dialog;

  EscapeKeyListener(MarkupDialog dialog) {
    super();
    this.dialog = dialog;
  }

  /**
   * Listen to see if the escape key is pressed, then close.
   */
  public void keyReleased(java.awt.event.KeyEvent e) {
    // Reacts on key release, so holding Escape closes the dialog only once.
    if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ESCAPE) {
      dialog.setResult(false);
      dialog.close();
    }
  }
}
