package com.melsanor.clbaction.dialogs;

import com.melsanor.job.Job;

/**
 * Job that prints the text of the chat pane.
 * 
 */
class PrintJob extends Job {
  
	private final ClbChatDialog dialog;

  PrintJob(final ClbChatDialog dia, final String name) {
    super(name);
    this.dialog = dia;
  }

  @Override
  public void doWork() {
    // Printing holds the chat pane's lock, so other code that locks the pane waits for the print
    // to finish.
    synchronized (ClbChatDialog.getChatPane(this.dialog)) {
      ClbChatDialog.getChatPane(this.dialog).printText();
    }
  }
}
