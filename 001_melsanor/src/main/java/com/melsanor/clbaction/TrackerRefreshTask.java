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
			ClbActionRemoteEventTracker.getTrackerDialog(tracker).reset();
			// Reset runs before refresh so the dialog is rebuilt from a cleared state.
			ClbActionRemoteEventTracker.getTrackerDialog(tracker)
					.refresh(true);
		}
	}
}
