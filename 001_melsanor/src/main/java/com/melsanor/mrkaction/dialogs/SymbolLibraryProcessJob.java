package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.SymbolLibraryRequest;
import com.melsanor.core.TaskResults;
import com.melsanor.job.Job;
import com.melsanor.job.TaskProgressListener;

/**
 * Sends a symbol library request (create, edit, delete) to the server for a SymbolLibraryDialog,
 * then closes its wait dialog and, when asked and the request succeeded, reloads its libraries.
 * Cancelling the job cancels the server task.
 */
class SymbolLibraryProcessJob extends Job implements TaskProgressListener {

	private final SymbolLibraryDialog dialog;
	private final SymbolLibraryRequest request;
	private final boolean refreshAfter;

	SymbolLibraryProcessJob(SymbolLibraryDialog dialog, String name, SymbolLibraryRequest request, boolean refreshAfter) {
		super(name);
		this.dialog = dialog;
		this.request = request;
		this.refreshAfter = refreshAfter;
	}

	public void doWork() {
		// Blocks until the server task ends. This job receives its progress updates, which lets a
		// cancel reach the server.
		boolean done = SymbolLibraryDialog.getBeanOf(dialog).getController().processSymbolLibrary(request, this);
		// Always called, so the wait dialog closes on failure and cancel too. Libraries reload
		// only when asked, the request succeeded and the job was not cancelled.
		SymbolLibraryDialog.finishLibraryJob(dialog, refreshAfter && done && !isCanceled());
	}

	public Object onResultsUpdate(TaskResults results) {
		// A cancel is only passed to the server at the next results update.
		if (isCanceled())
			SymbolLibraryDialog.getBeanOf(dialog).getController().cancelCurrentTask();
		return null;
	}
}
