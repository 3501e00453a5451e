/*
 * Runs a worker loop that drains a priority queue of requests, handing each one to processRequest,
 * which by default forwards it to the listener. Producers call addRequest, which pushes the
 * request and notifies the queue monitor. doWork waits on that monitor while the queue is empty,
 * then waits out any delay set through setDelay before taking the head entry. cancel sets the
 * canceled flag and wakes both monitors so that the loop sees the flag and exits.
 */
package com.melsanor.job;

import com.melsanor.util.Collapsable;
import com.melsanor.util.Messages;
import com.melsanor.util.SyncInteger;

import java.util.Enumeration;

public class RequestHandlerJob extends Job {

    private PriorityBasedQueue queue;
    private RequestListener listener;
    private SyncInteger delay;

    public RequestHandlerJob(String name) {
        this(name, null);
    }

    /**
     * Constructor
     * @param name Job name
     * @param listener Request listener
     */
    public RequestHandlerJob(String name, RequestListener listener) {
        super(name);
        this.listener = listener;
        this.queue = new PriorityBasedQueue();
        this.delay = new SyncInteger(0);
    }

    public void addRequest(Object request) {
        this.addRequest(request, 0d);
    }

    public void addRequest(Object request, double priority) {
        synchronized (this.queue) {
            // A Collapsable request whose canCollapse is true is dropped when an equal request (by
            // equals) is already queued; otherwise it is pushed and one waiting thread is woken.
            if (!(request instanceof Collapsable)
                || ((Collapsable)request).canCollapse() == false
                || this.queue.indexOf(request) < 0) {
                
                this.queue.push(request, priority);
                this.queue.notify();
            }
        }
    }

    public void removeRequest(Object request) {
        synchronized (this.queue) {
            int index = this.queue.indexOf(request);
            if (index >= 0) this.queue.removeElementAt(index);
        }
    }

    public Enumeration getQueueElements() {
        return this.queue.elements();
    }

    public void clearQueue() {
        synchronized (this.queue) {
            this.queue.clear();
        }
    }

    public void setDelay(int delay) {
        synchronized (this.delay) {
            this.delay.setValue(delay);
            this.delay.notify();
        }
    }

    public void cancel() {
        super.cancel();
        synchronized (this.queue) {
            this.queue.notify(); 
        }
        synchronized (this.delay) {
            this.delay.notify();
        }
    }

    public void doWork() {
        while (!this.isCanceled()) {
            Object request = null;

            synchronized (this.queue) {
                if (this.queue.size() == 0 && !this.isCanceled()) {
                    // This is a single wait, not a loop: a wakeup from cancel or a spurious wakeup
                    // falls through, and the later checks handle an empty queue.
                    try {
                        this.queue.wait();
                    }catch (InterruptedException ie) {
                    }
                }
            }

            synchronized (this.delay) {
                int delay = this.delay.getValue();
                // The delay is zeroed before each wait, so a setDelay call made during the wait
                // starts a new one. For example, with a delay of 500, a setDelay(200) mid-wait
                // wakes the loop, which then waits a further 200 ms.
                while (delay > 0 && this.isCanceled() == false) {
                    this.delay.setValue(0);
                    try {
                        this.delay.wait(delay);
                    }catch (InterruptedException ie) {
                    }
                    delay = this.delay.getValue();
                }
            }

            synchronized (this.queue) {
                if (this.queue.size() > 0) {
                    request = this.queue.get();
                }
            }

            // A RuntimeException thrown while processing one request is logged, and the loop goes
            // on to the next request.
            if (request != null) {
                try {
                    this.processRequest(request);
                }catch (RuntimeException re) {
                    Messages.error("Unexpected exception when processing " +
                        "request", re);
                }
            }
        }
        // Requests still queued when the job is canceled are left unprocessed.
        if (this.queue.size() > 0) {
            Messages.debugMsg(55,
                "Unprocessed requests in RequestHandlerJob");
        }
    }

    public void processRequest(Object request) {
        if (this.listener != null) this.listener.processRequest(request);
    }

}
