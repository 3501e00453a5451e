package com.melsanor.clbaction.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener that runs the clear markup action of the dialog.
 * 
 */
class InitSessionSecondListener implements ActionListener {
  
	private final InitSessionDialog dialog;

  InitSessionSecondListener(final InitSessionDialog dia) {
    this.dialog = dia;
  }

  /** Runs the clear markup action. */
  public void actionPerformed(final ActionEvent actionEvent) {
      // Delegates to the dialog's clear markup action.
      InitSessionDialog.runClearMarkup(this.dialog);
  }
}
