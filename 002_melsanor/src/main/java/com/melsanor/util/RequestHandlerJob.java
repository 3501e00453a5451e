package com.melsanor.util;

/**
 * A queued job that fetches items out of a queue, applies an optional delay, then dispatches the
 * items individually.
 */
public class RequestHandlerJob extends Job {

    /**
     * The queued items.
     */
    private PriorityBasedQueue queue; // PriorityBasedQueue is not synchronized.

    /**
     * The listener that processes the queued items.
     */
    private RequestListener listener;

    /**
     * Delay before processing the items (default is 0);
     */
    private SyncInteger delay;

    /**
     * Create the handler with an optional name.
     * 
     * @param inName the asynchronous job name.
     */
    public RequestHandlerJob(String inName) {
        this(inName, null);
    }

    /**
     * Create the handler with a specified listener and an optional name.
     * 
     * @param inName the asynchronous job name.
     * @param inListener the listener to process the requests.
     */
    public RequestHandlerJob(String inName, RequestListener inListener) {
        super(inName);
        listener = inListener;
        queue = new PriorityBasedQueue();
        delay = new SyncInteger(0);
    }

    /**
     * Add a request to the processing queue.
     * 
     * @param inRequest the object to process in the listener code.
     */
    public void addRequest(Object inRequest) {
        addRequest(inRequest, 0.0);
    }

    /**
     * Add a request to the processing queue at the specified priority.
     * 
     * @param inRequest the object to process in the listener code.
     * @param inPriority requested priority (default is 0); higher values are processed first.
     */
    public void addRequest(Object inRequest, double inPriority) {
        synchronized (queue) {
            // A collapsable request that is already queued (by equals) is dropped rather than
            // added twice.
            if (inRequest instanceof Collapsable && ((Collapsable) inRequest).canCollapse()
                    && queue.indexOf(inRequest) >= 0) {
                return;
            }

            queue.push(inRequest, inPriority);
            // Wakes the worker waiting in doWork for an empty queue.
            queue.notify();
        }
    }

    /**
     * Clear the queue of requests.
     */
    public void clearQueue() {
        synchronized (queue) {
            queue.clear();
        }
    }

    /**
     * Set the delay in millis before processing the items.
     * 
     * @param inDelayMillis the delay in milliseconds.
     */
    public void setDelay(int inDelayMillis) {
        synchronized (delay) {
            delay.setValue(inDelayMillis);
            // Wakes a worker in the delay wait so it picks up the new value at once.
            delay.notify();
        }
    }

    /**
     * Cancel the async job and wake up the threads to let this happen.
     */
    public void cancel() {
        super.cancel();
        // Both monitors are notified so a worker blocked in either wait sees the cancel.
        synchronized (queue) {
            queue.notify();
        }
        synchronized (delay) {
            delay.notify();
        }
    }

    /**
     * Process items on the queue.
     */
    public void doWork() {
        while (!isCanceled()) {
            Object val = null;
            synchronized (queue) {
                // The worker waits only once; a spurious wake-up or a cancel falls through to the
                // size check below.
                if (queue.size() == 0 && !isCanceled()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }

            synchronized (delay) {
                int currentDelay = delay.getValue();

                while (currentDelay > 0 && !isCanceled()) {
                    // Reset the delay to 0 but use the current delay.
                    delay.setValue(0);

                    try {
                        delay.wait(currentDelay);
                    } catch (InterruptedException ex) {
                    }

                    // See if the delay has been reset. if so loop and reset it.
                    currentDelay = delay.getValue();
                }
            }

            synchronized (queue) {
                if (queue.size() > 0) {
                    // The size is checked again because the wait above may end with nothing
                    // queued.
                    val = queue.get();
                }
            }

            if (val != null) {
                try {
                    processRequest(val);
                } catch (RuntimeException ex) {
                    // Runtime errors from one request are logged, so the loop keeps serving the
                    // rest.
                    Messages.error("Unexpected exception when processing request", ex);
                }
            }
        }

        // Read without the lock; used only for a debug message about leftover requests.
        if (queue.size() > 0) {
            Messages.debugMsg(55, "Unprocessed requests in RequestHandlerJob");
        }
    }

    /**
     * Send the item to the listener for processing.
     * 
     * @param inObject the item to process.
     */
    public void processRequest(Object inObject) {
        if (listener != null) {
            listener.processRequest(inObject);
        }
    }
}
