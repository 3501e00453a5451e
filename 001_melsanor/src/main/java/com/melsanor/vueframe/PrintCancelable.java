/*
 * Lets rendering code poll whether a high resolution print job was aborted, by reading the job's
 * flag.
 */
package com.melsanor.vueframe;

import com.melsanor.core.Cancelable;

class PrintCancelable implements Cancelable
{
	private final HighResPrintJob printJob;

	PrintCancelable(final HighResPrintJob job)
	{
		super();
		this.printJob = job;
	}

	public boolean isCanceled()
	{
		return this.printJob.aborted;
	}
}
