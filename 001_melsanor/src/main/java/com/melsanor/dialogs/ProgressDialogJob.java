/*
 * Waits on the controller's lock for its show delay, moves the state from 0 (still waiting) to 1,
 * and then shows the progress dialog if the state is 1.
 */
package com.melsanor.dialogs;

import com.melsanor.job.Job;
import com.melsanor.util.Messages;

class ProgressDialogJob extends Job {

    private final ProgressController handler;

    ProgressDialogJob(ProgressController progress, String name) {
        super(name);

        handler = progress;
    }

    public void doWork() {
        synchronized (ProgressController.getLock(handler)) {
            try {
                // A delay of zero or less shows the dialog without waiting; a notify on the same
                // lock ends the wait early.
                if (ProgressController.getShowDelay(handler) > 0) {
                    ProgressController.getLock(handler).wait(ProgressController.getShowDelay(
                            handler));
                }
            } catch (InterruptedException ex) {
                Messages.debugMsg("Waiting to show progress dialog is interrupted");
            }

            // state 0: still waiting, state 1: dialog to be shown
            if (ProgressController.getState(handler) == 0) {
                ProgressController.setState(handler, 1);
            }
        }

        // The state is read again outside the lock, so show runs without holding it; a state that
        // is no longer 1 means the dialog is not shown.
        if (ProgressController.getState(handler) == 1) {
            ProgressController.getDialog(handler).show();
        }
    }
}
