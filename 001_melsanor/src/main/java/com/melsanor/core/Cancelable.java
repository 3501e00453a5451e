package com.melsanor.core;

/**
 * A task or dialog that can be polled for cancellation by long running work.
 */
public interface Cancelable
{
	/**
	 * @return true once the user or the caller has canceled the work
	 */
	boolean isCanceled();
}
