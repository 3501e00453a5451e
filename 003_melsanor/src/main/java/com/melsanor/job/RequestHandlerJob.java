package com.melsanor.job;

import com.melsanor.util.CollapsibleRequest;
import com.melsanor.util.CounterLock;
import com.melsanor.util.Messages;

import java.util.Enumeration;

/**
 * Implementation of the infinite job, blocking on the requests
 * queue. When a request is added, it is added to the queue
 * and then the queue is processed sequentially.
 */
public class RequestHandlerJob extends Job {
	
	private PriorityBasedQueue requests;
	private RequestListener listener;
	private CounterLock delayGate;

	/**
	 * Create request handler with current thread priority.
	 */
	public RequestHandlerJob(String name) {
		this(name, null);
	}

	/**
	 * Create request handler with current thread priority.
	 */
	public RequestHandlerJob(String name, RequestListener listener) {
		super(name);
		this.listener = listener;
		this.requests = new PriorityBasedQueue();
		this.delayGate = new CounterLock(0);
	}
	
	/**
	 * Add request to the queue, notifies job's thread. 
	 * If the request implements CollapsibleRequest and
	 * an equal request is already in the queue,
	 * provided request is not added.
	 */
	public void addRequest(Object request) {
		addRequest(request, 0.0);
	}

	/**
	 * Add request to the queue with the specified priority, 
	 * notify job's thread. If the request implements 
	 * CollapsibleRequest and an equal request 
	 * is already in the queue, provided request is ignored.
	 */
	public void addRequest(Object request, double priority) {
		// A collapsible request is dropped when an equal one is already queued, but only while the
		// earlier one has not been taken for processing.
		synchronized (requests) {
			if (!(request instanceof CollapsibleRequest) ||
				!((CollapsibleRequest)request).canCollapse() || 
				requests.indexOf(request) < 0) {
				requests.push(request, priority);
				requests.notify();
			}
		}
	}
	
	/**
	 * Remove request from the queue. 
	 */
	public void removeRequest(Object request) {
		synchronized (requests) {
			int index = requests.indexOf(request);
			if (index >= 0) {
				requests.removeElementAt(index);
			}
		}
	}

	/**
	 * Provide enumeration of the requests queue.
	 */
	public Enumeration getQueueElements() {
		return requests.elements();
	}
		
	/**
	 * Clear pending but non-started requests
	 */
	public void clearQueue() {
		synchronized (requests) {
			requests.clear();
		}
	}
	
	/**
	 * Pause handler for the specified number of milliseconds.
	 * A non-positive delay cancels a pending pause.
	 */
	public void setDelay(int ms) {
		// The value is read by doWork, which clears it before waiting, so a new setDelay during a
		// pause restarts the pause.
		synchronized (delayGate) {
			delayGate.setValue(ms);
			delayGate.notify();
		}
	}
	
	/** 
	 * Cancels the job and wakes up its waiting thread.
	 */
	public void cancel() {
		super.cancel();
		// Both monitors are notified so a thread waiting on either the queue or the delay wakes up
		// and sees the cancel flag.
		synchronized (requests) {
			requests.notify();
		}
		synchronized (delayGate) {
			delayGate.notify();
		}
	}
	
	/**
	 * If no requests are prepared, wait. When a request is added,
	 * it is added to the queue and then the queue is processed sequentially.
	 */
	public void doWork() {
		while (!isCanceled()) {
			Object ev = null;
			synchronized (requests) {
				// An if rather than a loop: the loop may wake with an empty queue, and the later
				// size check handles that.
				if (requests.size() == 0 && !isCanceled()) {
					try {
						requests.wait();
					} catch (InterruptedException ex) {
						// No problem, loop and check for canceling.
					}
				}
			}
			// The delay applies before each request, not once per batch.
			synchronized (delayGate) {
				int delay = delayGate.getValue();
				while (delay > 0 && !isCanceled()) {
					// Set to 0 so that pause is allowed if this occurs
					// during waiting - the other setDelay(ms) call
					// will restore the actual delay. This is done before
					// waiting in case the call occurs before wait().
					delayGate.setValue(0);
					try {
						delayGate.wait(delay);
					} catch (InterruptedException eie) {
						// Expect to be interrupted
					}
					// In case this was interrupted by cancel, check
					// isCanceled() to stop immediately. processRequest()
					// is expected to detect this state and execute accordingly
					// (exit if it can, finish remaining tasks as fast as possible).
					delay = delayGate.getValue();
				}
			}
			synchronized (requests) {
				if (requests.size() > 0) {
					ev = requests.get();
				}
			}
			// Requests are processed outside the queue lock, so producers can add requests while
			// one is being handled.
			if (ev != null) {
				try {
					processRequest(ev);
				} catch (RuntimeException ex) {
					// Defense against programming error - if coded processRequest()
					// correctly, this is not supposed to happen
					Messages.error("Unexpected exception when processing request", ex);
				}
			} 
		}
		// Requests still queued when the job is canceled are left unprocessed.
		if (requests.size() > 0) {
			Messages.debugMsg(55, "Unprocessed requests in RequestHandlerJob");
		}
	}

	public void processRequest(Object request) {
		if (listener != null) {
			listener.processRequest(request);
		}
	}
}
