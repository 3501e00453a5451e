package com.melsanor.clbaction.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener that runs the import markup action of the dialog.
 * 
 */
class InitSessionThirdListener implements ActionListener {
  private final InitSessionDialog dialog;

  InitSessionThirdListener(final InitSessionDialog dia) {
    this.dialog = dia;
  }

  /** Runs the import markup action. */
  public void actionPerformed(final ActionEvent actionEvent) {
    // Delegates to the dialog's import markup action.
    InitSessionDialog.runImportMarkup(this.dialog);
  }
}
