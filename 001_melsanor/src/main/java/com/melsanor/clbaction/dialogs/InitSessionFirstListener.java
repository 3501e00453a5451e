package com.melsanor.clbaction.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener that runs the open markup action of the dialog.
 * 
 */
class InitSessionFirstListener implements ActionListener {
  
	private final InitSessionDialog dialog;

  InitSessionFirstListener(final InitSessionDialog dia) {
    this.dialog = dia;
  }

  /** Runs the open markup action. */
  public void actionPerformed(final ActionEvent actionEvent) {
      // Delegates to the dialog's open markup action, so one listener can be attached without
      // subclassing the dialog.
      InitSessionDialog.runOpenMarkup(this.dialog);
  }
}
