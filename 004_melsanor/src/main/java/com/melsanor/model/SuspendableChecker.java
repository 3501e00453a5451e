package com.melsanor.model;

import com.melsanor.util.CancelToken;

/**
 * Class to support suspend instead of interrupt for task progress
 * bar.
 */
class SuspendableChecker implements CancelToken {
	private static final int RUNNING = 0;
	private static final int SUSPENDED = 1;
	private static final int INTERRUPTED = 2;

	private int state = RUNNING;
	private CancelToken parent = null;

	/**
	 * Constructs a Suspendable Checker.
	 */
	SuspendableChecker() {
		this.state = RUNNING;
	}


	/**
	 * Construct a Suspendable Checker.
	 * @param parentChecker is to see if parent is cancel too.
	 */
	SuspendableChecker( CancelToken parentChecker) {
		// The state starts as RUNNING by field default. The parent's state is also checked after
		// this token's own.
		this.parent = parentChecker;
	}

	/**
	 * Suspends the task.
	 */
	public synchronized void suspend() {
		this.state = SUSPENDED;
		notifyAll();
	}

	/**
	 * Resumes the task.
	 */
	public synchronized void resume() {
		this.state = RUNNING;
		notifyAll();
	}

	/**
	 * Interrupts the task.
	 */
	public synchronized void interrupt() {
		this.state = INTERRUPTED;
		notifyAll();
	}

	/**
	 * Checks the state of the token and its parent.
	 */
	public void checkState() throws InterruptedException {
		synchronized (this) {
		// loop rather than if, to guard against spurious wakeups
		while (this.state == SUSPENDED) {
			// The event-dispatch thread must not block, so a suspend there is turned into an
			// interrupt.
			if (Thread.currentThread().getName().indexOf("EventQueue") >= 0)
				throw new InterruptedException("Cannot suspend the event queue");
			// Waits until suspend, resume or interrupt calls notifyAll.
			wait();
		}

		if (this.state == INTERRUPTED) {
			throw new InterruptedException("User interrupted");
		}

		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException("Thread interrupted");
		}
		}

		// The parent is checked after this token's lock is released.
		if (this.parent != null)
			this.parent.checkState();
	}
}
