/*
 * Runs as a named job whose only work is to show the given dialog.
 */
package com.melsanor.dialogs;

import com.melsanor.job.Job;

class DialogShowJob extends Job {

    private final VueDialog dialog;

    DialogShowJob(VueDialog dialog, String name) {
        super(name);
        this.dialog = dialog;
    }

    public void doWork() {
        dialog.show();
    }
}
