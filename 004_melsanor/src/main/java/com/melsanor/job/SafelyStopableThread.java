package com.melsanor.job;

import com.melsanor.util.IntHolder;

/**
 * A thread that can be asked to stop and that can defer interrupts
 * while it runs uninterruptible tasks.
 */
public class SafelyStopableThread extends Thread {
    private boolean stopRequested = false;

    private final static int STATE_NORMAL = 0;
    private final static int STATE_INTERRUPT_PENDING = 1;
    private final static int STATE_UNINTERRUPTIBLE = 2;
    private final IntHolder interruptState = new IntHolder(STATE_NORMAL);

    /**
     * Create a thread with the given group and name.
     */
    public SafelyStopableThread(ThreadGroup group, String name) {
        super(group, name);
    }

    /**
     * Create a thread with the given group, runnable and name.
     */
    public SafelyStopableThread(ThreadGroup group, Runnable runnable, String name) {
        super(group, runnable, name);
    }

    /**
     * Flag the thread as stopped and interrupt it if it is alive. 
     * After this method is called the thread can still be alive.
     */
    public void safelyStop() {
        synchronized(this) {
            // Only the first call acts; the check and the flag are set under the lock so two
            // callers cannot both interrupt.
            if (stopRequested) return;
            stopRequested = true;
        }
        if (isAlive()) {
            // Called outside the monitor; interrupt() below uses its own lock, so an
            // uninterruptible task just records it as pending.
            interrupt();
        }
    }
    
    /**
     * @return true if the thread has been flagged to stop by a call to safelyStop() or is no longer alive
     */
    public boolean isStopped() {
        // Also true before start(), since a thread that has not started is not alive.
        return stopRequested || !isAlive();
    }

    /**
     * Interrupt the thread. While an uninterruptible task is running
     * the interrupt is deferred until the task is done.
     */
    @Override
    public void interrupt() {
        synchronized(interruptState) {
            // In both non-normal states the interrupt is recorded as pending rather than
            // delivered.
            if (interruptState.getValue() == STATE_NORMAL) {
                super.interrupt();
            } else {
                interruptState.setValue(STATE_INTERRUPT_PENDING);
            }
        }
    }
    
    /**
     * Run the passed task in an uninterruptible state.
     */
    public void doUninterruptedTask(Runnable r) {
        synchronized(interruptState) {
            // interrupted() clears the flag, so an interrupt that was already pending does not
            // disturb r and is delivered again afterwards.
            if (interrupted()) {
                interruptState.setValue(STATE_INTERRUPT_PENDING);
            } else {
                interruptState.setValue(STATE_UNINTERRUPTIBLE);
            }
        }
        try {
            r.run();
        } finally {
            synchronized(interruptState) {
                // Delivers at most one deferred interrupt, then returns to normal so later
                // interrupts are delivered directly.
                if (interruptState.getValue() == STATE_INTERRUPT_PENDING) {
                    super.interrupt();
                }
                interruptState.setValue(STATE_NORMAL);
            }
        }
    }
}
