/*
 * Serves one listener inside a MultiHandlerJob: addRequest wraps each request with this listener
 * in a RequestEnvelope and queues it on the parent, whose processRequest unwraps it and calls the
 * listener.
 */
package com.melsanor.job;

/**
 * Handler job for a single listener that forwards its requests to the
 * parent MultiHandlerJob.
 */
class ListenerJob extends RequestHandlerJob {

    final MultiHandlerJob parent;
    final RequestListener listener;

    public ListenerJob(MultiHandlerJob parent, RequestListener listener) {
        super(null, listener);
        if (parent == null || listener == null)
            throw new IllegalArgumentException("Both parent and listener must be non null");
        this.parent = parent;
        this.listener = listener;
    }

    public void doWork() {
    }

    public void addRequest(Object request) {
        this.addRequest(request, 0d);
    }

    /**
     * The priority is passed through unchanged, so 0 appends to the tail of the parent's queue.
     */
    public void addRequest(Object request, double priority) {
        parent.addRequest(new RequestEnvelope(this.listener, request), priority);
    }

}
