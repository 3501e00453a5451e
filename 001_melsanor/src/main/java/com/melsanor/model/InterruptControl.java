package com.melsanor.model;

import com.melsanor.util.Interruptable;

/**
 * Helper class for suspending, interrupting, and resuming a thread.
 * Optionally, the instance can take another <code>Interruptable</code> object
 * that is also checked when this one is queried.
 */
class InterruptControl implements Interruptable
{
	private final static int STATE_RUNNING = 0;
	private final static int STATE_SUSPENDED = 1;
	private final static int STATE_INTERRUPTED = 2;
	
	private int state = STATE_RUNNING;
	private Interruptable parent = null;

	
	// constructors
	InterruptControl()
	{
		this.state = STATE_RUNNING;
	}
	InterruptControl(Interruptable parent)
	{
		this.parent = parent;
	}
	
	
	public synchronized void suspend()
	{
		state = STATE_SUSPENDED;
		// Wakes threads blocked in checkState so they re-read the new state.
		notifyAll();
	}
	public synchronized void resume()
	{
		state = STATE_RUNNING;
		notifyAll();
	}
	public synchronized void interrupt()
	{
		state = STATE_INTERRUPTED;
		notifyAll();
	}
	public void checkState() throws InterruptedException
	{
		synchronized (this)
		{
		// check if suspended; have to wait for release if suspended
		while (state == STATE_SUSPENDED)
		{
			// The AWT event thread must never block here, so it fails instead of waiting.
			if (Thread.currentThread().getName().indexOf("EventQueue") >= 0)
			{
				throw new InterruptedException("Cannot suspend the event queue");
			}
			// Loops to tolerate spurious wakeups and to wait again if still suspended.
			wait();
		}
		
		// check if interrupted
		if (state == STATE_INTERRUPTED)
		{
			throw new InterruptedException("User interrupted");
		}
		// Checks the flag without clearing it, so the thread stays marked as interrupted.
		if (Thread.currentThread().isInterrupted())
		{
			throw new InterruptedException("Thread interrupted");
		}
		}
		
		// check parent if there is one
		if (parent != null)
		{
			// The parent is checked last, so this instance's own state wins.
			parent.checkState();
		}
	}
}
