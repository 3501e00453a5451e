package com.melsanor.job;

import com.melsanor.util.SyncInteger;

/**
 * A thread that can be 'safely stopped'. The thread must check if
 * it has been stopped within execution for this to work properly.
 */
public class SafelyStopableThread extends Thread {

    private boolean stopRequested = false;

    private static final int STATE_NORMAL = 0;
    private static final int STATE_INTERRUPT_PENDING = 1;
    private static final int STATE_UNINTERRUPTIBLE = 2;

    private final SyncInteger interruptState =
			new SyncInteger(STATE_NORMAL);

    /**
     * @see Thread#Thread(ThreadGroup, String)
     * @param group a {@link ThreadGroup}
     * @param name a thread name
     */
    public SafelyStopableThread(ThreadGroup group,
		String name) {
    		super(group, name);
    }

    /**
     * @see Thread#Thread(ThreadGroup, Runnable, String)
     * @param group a {@link ThreadGroup}
     * @param target a {@link Runnable} to execute
     * @param name a thread name
     */
    public SafelyStopableThread(ThreadGroup group,
		Runnable target,
		String name) {
    		super(group, target, name);
    }

    /**
     * Sets stop request
     */
    public void safelyStop() {
        // Only the first call interrupts; later calls return without effect.
        synchronized (this) {
            if (stopRequested) return;
            stopRequested = true;
        }

        // Goes through the overridden interrupt(), so it waits while an uninterruptible task runs.
        if (isAlive() == true) this.interrupt();
    }

    /**
     * Verifies if the thread is stoped i.e. if safelyStop() has been called
     * or the thread is dead
     */
    public boolean isStoped() {
        // Not synchronized; another thread may read stopRequested late.
        return stopRequested || !isAlive();
    }

    /**
     * Interrupts the thread. If the thread is in uninterruptible task, interruption
     * signal is queued until doUninterruptedTask is finished.
     * <p>
     * Note that this method overrides <code>Thread.interrupt()</code>. If this
     * thread should be stopped, use safelyStop instead.
     */
    public void interrupt() {
	synchronized (interruptState) {
	    //interruption is queued while doUninterruptedTask runs
	    if (interruptState.getValue() == STATE_NORMAL) {
		// Interrupts arriving during doUninterruptedTask are recorded and delivered afterwards
		// instead.
		super.interrupt();
	    } else {
		interruptState.setValue(STATE_INTERRUPT_PENDING);
	    }
	}
    }

    /**
     * Performs a task that is immune to interruption. If the thread is
     * already interrupted, the interrupted state is cleared while the task
     * runs. Any pending interruption is delivered after the task finishes.
     * @param task Task to run
     */
    public void doUninterruptedTask(Runnable task) {
	synchronized (interruptState) {
	    // interrupted() clears the flag, so the task starts uninterrupted; the flag is restored
	    // afterwards.
	    if (interrupted()) {
		interruptState.setValue(STATE_INTERRUPT_PENDING);
	    } else {
		interruptState.setValue(STATE_UNINTERRUPTIBLE);
	    }
	}
	try {
	    task.run();
	} finally {
	    synchronized (interruptState) {
		// Any interrupt that was held back, or that existed before the task, is re-raised once.
		if (interruptState.getValue() == STATE_INTERRUPT_PENDING)
		    super.interrupt();
		interruptState.setValue(STATE_NORMAL);
	    }
	}
    }
}
