/*
 * A job named after the file that loads the page for its loader, with force deciding whether it
 * reloads.
 */
package com.melsanor.model;

import com.melsanor.job.Job;

class ModelLoadJob extends Job {
	private final Page loader;
	private final boolean reloading;

	ModelLoadJob(final Page loader, final String file, final boolean force) {
		super(file);
		this.loader = loader;
		reloading = force;
	}

	public void doWork() {
		Page.loadPageFor(loader, reloading);
	}
}
