package com.melsanor.util;

/**
 * Interface for classes that perform work that can be interrupted.
 */
public interface Interruptable
{
	/**
	 * Suspends the worker, the worker can then voluntarily resume
	 * on its work.
	 */
	public void suspend();
	
	/**
	 * Resumes the worker, the worker must not have terminated
	 * by finishing.
	 */
	public void resume();
	
	/**
	 * Stops the worker, the worker must not have terminated
	 * by finishing.
	 */
	public void interrupt();
	
	/**
	 * Checks whether the worker is interrupted, suspended, or should
	 * continue. Classes implementing Interruptable
	 * should call this method regularly to make it work effectively.
	 */
	public void checkState() throws InterruptedException;
}
