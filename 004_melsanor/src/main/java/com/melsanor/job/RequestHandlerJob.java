package com.melsanor.job;

import com.melsanor.util.CollapsibleRequest;
import com.melsanor.util.IntHolder;
import com.melsanor.util.Messages;

import java.util.Enumeration;

/**
 * A class for queuing sequential requests. 
 */
public class RequestHandlerJob extends Job {
	
    private PriorityBasedQueue queue;
    private RequestListener listener;
    private IntHolder delay;
    
	/**
	 * Construct with a given name with an empty listener.
	 */
	public RequestHandlerJob(String jobName) {
		this(jobName, null);
	}
	
	/**
	 * Construct with given listener and name.
	 */
	public RequestHandlerJob(String jobName, RequestListener listener) {
		super(jobName);
		this.listener = listener;
        queue = new PriorityBasedQueue();
        delay = new IntHolder(0);
	}

    /**
     * Add a request with a default zero priority.
     */
	public void addRequest(Object request) {
		addRequest(request, 0);
	}

    /**
     * Add a request to the queue with an optional priority.
     * A request of class CollapsibleRequest whose canCollapse() method 
     * returns true is not added if an equal request is already queued.
     */
	public void addRequest(Object request, double priority) {
		synchronized (queue) {
            // A request is dropped only if it is collapsible, canCollapse() is true, and an equal
            // request is already queued; all others are pushed.
            if (!(request instanceof CollapsibleRequest) || !((CollapsibleRequest)request).canCollapse() || queue.indexOf(request) < 0) {
                queue.push(request, priority);
                // One request wakes one waiting worker; in practice only the thread running
                // doWork() waits on this queue.
                queue.notify();
            }
		}
	}

    /**
     * Remove a request from the queue.
     * @param request the request to remove.
     */
	public void removeRequest(Object request) {
        synchronized(queue) {
            int index = queue.indexOf(request);
            if (index >= 0) {
                queue.removeElementAt(index);
            }
        }
	}

    /**
     * Return the enumeration of the queue.
     */
	public Enumeration getQueueElements() {
		return queue.elements();
	}

    /**
     * Clear the queue.
     */
	public void clearQueue() {
		synchronized(queue) {
			queue.clear();
		}
	}
	
    /**
     * Set a delay before processing the next request.
     * The worker waits the given number of milliseconds 
     * before taking the next request from the queue.
     */
	public void setDelay(int delay) {
		synchronized(this.delay) {
			this.delay.setValue(delay);
			// Waking a worker that is already delaying lets it re-read the delay; the new value
			// replaces the remaining wait instead of adding to it.
			this.delay.notify();	
		}
	}

	/**
	 * Cancels the job and wakes up waiting threads
	 */
	@Override
	public void cancel() {
		super.cancel();
        // The wait calls below ignore interrupts, so cancel() notifies both monitors to end them.
        synchronized(queue) {
            queue.notify();
        }
        synchronized(delay) {
            delay.notify();
        }
	}
	
	/**
	 * The main processing method for the job.
	 */
	@Override
	public void doWork() {
		while(!isCanceled()) {
			Object request = null;
            synchronized(queue) {
                // An if, not a loop: on a wakeup from cancel(), a spurious wakeup or an interrupt,
                // the loop goes on and re-checks isCanceled().
                if (queue.size() == 0 && !isCanceled()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
            synchronized(delay) {
                int delayVal = delay.getValue();
                while(delayVal > 0 && !isCanceled()) {
                    // Clearing before waiting means a setDelay() during the wait shows up as a new
                    // non-zero value, which starts another wait. For example delay 500, then
                    // setDelay(200) after 100 ms gives about 300 ms in total.
                    delay.setValue(0);
                    try {
                        delay.wait(delayVal);
                    } catch (InterruptedException ex) {
                    }
                    // the delay may have been set again during the wait
                    delayVal = delay.getValue();
                }
            }
			synchronized(queue) {
				if (queue.size() > 0) {
					request = queue.get();	
				}
			}
			if (request != null) {
				try {
					processRequest(request);
				} catch (RuntimeException ex) {
					// Only RuntimeException is caught, so one bad request does not end the loop;
					// Errors still end the job.
					Messages.error("Unexpected exception when processing request", ex);
				}
			}
		}
		// Requests still queued on cancel are only logged and stay in the queue; a reset job would
		// find them again.
		if (queue.size() > 0) {
			Messages.debugMsg(55, "Unprocessed requests in RequestHandlerJob");
		}
	}

	/**
	 * This method gets call whenever a request is processed, 
	 * which is by passing the call on to the associated listener, 
	 * if one is being used.
	 */
	public void processRequest(Object request) {
		if (listener != null) {
			listener.processRequest(request);
		}
	}
}
