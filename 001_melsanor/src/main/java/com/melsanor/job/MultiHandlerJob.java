package com.melsanor.job;

import java.util.Hashtable;

/**
 * A class that dispatches requests to multiple listeners. Each listener
 * gets its own handler job that forwards requests to this job.
 */
public class MultiHandlerJob extends RequestHandlerJob {

    /** Handler jobs allocated for listeners (server)*/
    private final Hashtable listenerJobs = new Hashtable();

    /**
     * Constructor
     * @param name Job name
     */
    public MultiHandlerJob(String name) {
        // This job itself drains the shared queue; per-listener jobs only wrap requests into
        // envelopes.
        super(name);
    }
    
    /**
     * Gets handler job for the given listener (server)
     * @param listener Listener (server)
     * @param allocate True if the job should be allocated 
     * @return Handler job for the listener
     */
    final public RequestHandlerJob getJob(RequestListener listener, boolean allocate) {
        // A null listener always yields null and never allocates.
        RequestHandlerJob job = null;
        if (listener != null) {
            // Lookup and insert happen under one lock, so each listener gets at most one handler
            // job.
            synchronized (this.listenerJobs) {
                job = (RequestHandlerJob)this.listenerJobs.get(listener);
                if (job == null && allocate) {
                    job = new ListenerJob(this, listener);
                    this.listenerJobs.put(listener, job);
                }
            }
        }
        return job;
    }
    
    /**
     * Requests already queued for this listener remain in the shared queue and are still
     * delivered.
     */
    final public RequestHandlerJob removeJob(RequestListener listener) {
        RequestHandlerJob job = null;
        if (listener != null) {
            synchronized (this.listenerJobs) {
                job = (RequestHandlerJob)this.listenerJobs.remove(listener);
            }
        }
        return job;
    }

    /**
     * Processes request
     * @param request Request
     */
    public void processRequest(Object request) {
        // Requests that are not envelopes are silently dropped.
        if (request instanceof RequestEnvelope) {
            RequestEnvelope env = (RequestEnvelope)request;
            RequestListener listener = env.getListener();
            listener.processRequest(env.getRequest());
        }
    }

}
