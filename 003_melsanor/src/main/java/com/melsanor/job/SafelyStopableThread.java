package com.melsanor.job;

import com.melsanor.util.CounterLock;

/** 
 * A {@link Thread} which can be stopped safely.
 * <p>You can safely stop this thread using {@link #safelyStop()}.
 * The {@link ThreadPool} code is designed to stop its threads correctly.
 * <p>You can query if thread was stopped using {@link #isStopped()}.
 * <p>Interrupts arriving while a task runs in
 * {@link #doUninterruptedTask(Runnable)} are deferred until it ends.
 * @see ThreadPool
 */
public class SafelyStopableThread extends Thread {
		
    private boolean stopRequested = false;
    
    /**
     * NORMAL delivers interrupts at once. UNINTERRUPTIBLE holds them off. DEFERRED means one
     * arrived and is pending.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_DEFERRED = 1;
    private static final int MODE_UNINTERRUPTIBLE = 2;
    
    private final CounterLock interruptGuard = new CounterLock(MODE_NORMAL);

    /**
     * Create a thread. The parameters are same as for {@link Thread}.
     */
    public SafelyStopableThread(ThreadGroup group, String name) {
        super(group, name);
    }
    
    /**
     * Create a thread. The parameters are same as for {@link Thread}.
     */
    public SafelyStopableThread(ThreadGroup group, Runnable target, String name) {
        super(group, target, name);
    }
    
    /**
     * Sets the flag indicating that the execution of the thread
     * must be interrupted, and interrupts the thread if it is alive.
     */
    public void safelyStop() {
    	// Only the first call interrupts the thread; later calls return at once.
    	synchronized(this) {
	        if (stopRequested) {
	        	return;
	        }
	        stopRequested = true;
		}
        if (isAlive()) {
            // Interrupt the thread in case it is waiting for the job 
            interrupt();
        }
    }
    
    /**
     * Returns <code>true</code> if the thread has been
     * requested to stop or it is already dead.
     */
    public boolean isStopped() {
        return stopRequested || !isAlive();
    }

    /** Interrupt this thread.
     * If thread is within {@link #doUninterruptedTask(Runnable)},
     * interrupt is postponed until the {@link #doUninterruptedTask(Runnable) } 
     * terminates.
     */
    public void interrupt() {
    	// Checking and changing the mode under the same lock as doUninterruptedTask keeps an
    	// interrupt from slipping through between the two.
    	synchronized(interruptGuard) {
	    	if (interruptGuard.getValue() == MODE_NORMAL) {
				super.interrupt();
    		} else {
	    		// Set the flag that procedure is interrupted, 
    			// so it should be done. 
	    		interruptGuard.setValue(MODE_DEFERRED);
	    	}
    	}	   		
	}
	
	/**
	 * Run given task so that it cannot be interrupted - an
	 * {@link #interrupt()} received meanwhile is deferred until the
	 * task is done.
	 */
	public void doUninterruptedTask(Runnable task) {
		synchronized(interruptGuard) {
			// interrupted() clears the thread's flag. An interrupt that was already pending is
			// recorded as DEFERRED and re-raised after the task.
			if (interrupted()) {
		    	// Defer to prevent an interrupt received prior to this
		    	interruptGuard.setValue(MODE_DEFERRED);
			} else {
		    	interruptGuard.setValue(MODE_UNINTERRUPTIBLE);
			}
		} 
		try {
			task.run();
		} finally {
			// The deferred interrupt is delivered in the finally block, so it also reaches the
			// thread when the task throws.
			synchronized(interruptGuard) {
				if (interruptGuard.getValue() == MODE_DEFERRED) {
					super.interrupt();
				}
				interruptGuard.setValue(MODE_NORMAL);
			}
		}
	}
}
