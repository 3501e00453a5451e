package com.melsanor.clbaction.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener for counting down seconds.
 * 
 */
class StepActionListener implements ActionListener {
  
	private final CountdownDialog dialog;

  StepActionListener(final CountdownDialog dia) {
    this.dialog = dia;
  }

  /** Count down another step, or run the dialog's button action when the time is up. */
  public void actionPerformed(final ActionEvent actionEvent) {
    CountdownDialog.incrementElapsed(this.dialog);
    // The button action runs only once elapsed exceeds the total: with 10 total seconds it runs on
    // the eleventh tick.
    if (CountdownDialog.getElapsed(this.dialog) > CountdownDialog.getTotalSeconds(this.dialog)) {
      // Button 0 is the dialog's default action taken at timeout.
      this.dialog.buttonAction(0);
    }
    else {
      CountdownDialog.refreshCountdown(this.dialog);
      this.dialog.repaint();
    }
  }
}
