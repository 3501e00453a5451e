package com.melsanor.clbaction;

/**
 * Warns that the file has changed and unlocks the collaboration view
 */
class LockViewThread extends Thread {

	private final ClbActionLockView view;

	LockViewThread(ClbActionLockView anAction) {
		super();

		view = anAction;
	}

	/**
	 * The warning is shown before the view is unlocked, so the user learns of the change first.
	 */
	public void run() {

		// Show a message that the file has been changed
		ClbActionLockView.showWarningOf(view, ClbActionLockView
				.resourceStringOf(view, "CLB_FILECHANGED"));

		// And unlock the view
		view.getCollaborationBean().lockView(false);
	}
}
