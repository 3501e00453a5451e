package com.melsanor.util;

/**
 * Thread with support for safe stopping. Interrupts received while an
 * uninterruptible task runs are delivered after the task completes.
 */
public class SafelyStopableThread extends Thread
{
    private boolean stopRequested = false;
    /**
     * Constructor just calls superclass constructor
     */
    public SafelyStopableThread(ThreadGroup group, String name)
    {
        super(group, name);
    }

    public SafelyStopableThread(ThreadGroup group, Runnable target, String name)
    {
        super(group, target, name);
    }

    /**
     * Idempotent: the flag is set once under the lock, so only the first call interrupts the
     * thread.
     */
    public void safelyStop()
    {
        synchronized(this) {
            if (stopRequested) {
                return;
            }
            stopRequested = true;
        }
        if (isAlive()) {
            // first of all interrupt the thread (this may not cause any effect)
            interrupt(); 
        }
        
    }

    /**
     * True once a stop was requested, even if the thread is still running, or when the thread has
     * ended.
     */
    public boolean isStoped()
    {
        return stopRequested || !isAlive();
    }


    private static final int STATE_NORMAL         = 0;
    private static final int STATE_INTERRUPT_PENDING    = 1;
    private static final int STATE_UNINTERRUPTIBLE = 2;

    /**
     * Guards the uninterruptible state; interrupt and doUninterruptedTask both lock this object so
     * a delivery cannot slip between the check and the state change.
     */
    private final SyncInteger state = new SyncInteger(STATE_NORMAL);

    /**
     * While a task runs in doUninterruptedTask, the interrupt is only recorded and is delivered
     * when the task ends.
     */
    public void interrupt()
    {
        synchronized(state) {
            if (state.getValue() == STATE_NORMAL) {
                super.interrupt();
            }
            else {
                state.setValue(STATE_INTERRUPT_PENDING);
            }
        }
    }

    public void doUninterruptedTask(Runnable task)
    {
        synchronized(state) {
            // Thread.interrupted clears the flag, so an interrupt already pending is held back for
            // the task's duration and restored afterwards.
            if (Thread.interrupted()) {
                state.setValue(STATE_INTERRUPT_PENDING); // send interrupt later
            }
            else {
                state.setValue(STATE_UNINTERRUPTIBLE);
            }
        }

        try {
            task.run();
        }
        finally {
            // Runs even if the task throws, so a held interrupt is never lost and the state always
            // returns to normal.
            synchronized(state) {
                if (state.getValue() == STATE_INTERRUPT_PENDING) {
                    super.interrupt();  // send interrupt
                }
                state.setValue(STATE_NORMAL);
            }
        }
    }
}
