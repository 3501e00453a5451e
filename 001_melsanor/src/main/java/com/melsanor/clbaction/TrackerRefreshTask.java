package com.melsanor.clbaction;

/**
 * Refreshes the tracker dialogs
 */
class TrackerRefreshTask implements Runnable {
	private final ClbActionRemoteEventTracker tracker;

	TrackerRefreshTask(ClbActionRemoteEventTracker anInstance) {
		tracker = anInstance;
	}

	public void run() {

		// The dialog may be absent; then nothing is refreshed.
		if (ClbActionRemoteEventTracker.getTrackerDialog(tracker) != null) {
			ClbActionRemoteEventTracker.getTrackerDialog(tracker).initComponents();
			// The cloned bean and its listeners exist before the check point is restored on it.
			ClbActionRemoteEventTracker.getTrackerDialog(tracker)
					.restoreCheckPoint(true);
		}
	}
}
