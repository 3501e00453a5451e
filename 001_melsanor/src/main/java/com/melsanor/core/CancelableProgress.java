package com.melsanor.core;

/**
 * A cancelable task that also shows its progress.
 */
public interface CancelableProgress extends Cancelable
{
	/**
	 * @param value the current progress value
	 */
	void setProgress(int value);
}
