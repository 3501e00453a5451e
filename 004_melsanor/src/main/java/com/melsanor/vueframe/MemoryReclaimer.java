package com.melsanor.vueframe;

import com.melsanor.core.Cancelable;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;

/**
 * This class implements the logic for periodically releasing memory when the idle loop is running.
 * After a matching file event it runs System.gc() a fixed number of times, waiting a set interval
 * between the runs.
 * 
 */
class MemoryReclaimer implements VueFileListener, IdleTask {
	/**
	 * How many times to run System.gc().
	 */
	private final int resetValue = 3;
	/**
	 * How long to wait in between cleanup attempts.
	 */
	private final int waitMillis = 2000;
	/**
	 * How many remaining cleanups remain to be performed.
	 */
	private int remainingCount = 0;
	/**
	 * A lock to protect the shared int described above.
	 */
	private final Object lock = new Object();

	/**
	 * Run the cleanup loop while the associated cancelable has not been canceled and
	 * while there are remaining cleanups.
	 */
	public void runGcLoop(Cancelable c) {
		// The loop ends as soon as the counter hits zero, so a file event that arrives during the
		// wait restarts it at 3 before the next check.
		while (!c.isCanceled() && hasRemaining()) {
			System.gc();
			decrementCount();
			// The wait is done on the Cancelable's monitor, so code that calls notify on it ends
			// the 2000 ms pause early.
			synchronized (c) {
				try {
					c.wait(waitMillis);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * VueFileListener implementation. Restarts the gc counter when a file event
	 * of type 18 is received.
	 */
	public void onFileEvent(VueEvent event) {
		// Each matching event sets the counter back to 3 rather than adding to it, so repeated
		// events never queue more than three runs.
		if (event.getEvent() == 18) {
			resetCount();
		}
	}

	/**
	 * Does the GC still need to run?
	 */
	private boolean hasRemaining() {
		synchronized (lock) {
			return remainingCount > 0;
		}
	}

	/**
	 * Restart the System.gc() long running idle loop.
	 */
	private void resetCount() {
		synchronized (lock) {
			remainingCount = resetValue;
		}
	}
	
	/**
	 * Indicate that one System.gc() operation has completed.
	 */
	private void decrementCount() {
		synchronized (lock) {
			--remainingCount;
		}
	}
}
