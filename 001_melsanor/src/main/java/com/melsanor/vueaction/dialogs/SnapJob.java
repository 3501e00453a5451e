package com.melsanor.vueaction.dialogs;

/**
 * The job that serves a snapper: while the snapper keeps it scheduled, it runs the snapper's
 * pending snap query every POLL_DELAY milliseconds.
 */
class SnapJob implements Runnable {

    /** Milliseconds between two looks at the pending query. */
    private static final int POLL_DELAY = 50;

    private final GeometrySnapper snapper;

    SnapJob(GeometrySnapper snapper) {
        this.snapper = snapper;
    }

    public void run() {
        // Checked before every query, so clearing the schedule stops the job after at most one
        // more sleep.
        while (snapper.isJobScheduled()) {
            snapper.runPendingQuery();
            try {
                Thread.sleep(POLL_DELAY);
            } catch (InterruptedException e) {
                // Interruption ends the job even while it is still scheduled.
                return;
            }
        }
    }
}
