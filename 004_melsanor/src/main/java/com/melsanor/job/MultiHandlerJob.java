package com.melsanor.job;

import java.util.Hashtable;

/**
 * A job that can spawn sequential adhoc handler jobs, so that 
 * requests that come via these handler jobs are executed sequentially.
 * If a request comes via an adhoc handler job (retrieved with the method 
 * getJob(RequestListener, boolean)), the listener of the handler job will be executed
 * in order they are submitted to the MultiHandlerJob.
 */
public class MultiHandlerJob extends RequestHandlerJob {
    /**
     * Maps listener to its handler job; get-or-create is done under this table's lock so each
     * listener gets only one handler.
     */
    private final Hashtable jobsByListener = new Hashtable();

    /**
     * Create a multihandler job.
     */
    public MultiHandlerJob(String jobName) {
        super(jobName);
    }

    /**
     * Get a handler job for the given listener. It is a job that allows
     * collecting all requests in a single pool, and call the listener for each of them.
     * @param listener the listener of the handler job
     * @param create whether the job will be created if it does not exist
     * @return the handler job, or null if there is none.
     */
    public final RequestHandlerJob getJob(RequestListener listener, boolean create) {
        RequestHandlerJob job = null;
        if (listener != null) {
            synchronized (jobsByListener) {
                job = (RequestHandlerJob)jobsByListener.get(listener);
                if (job == null && create) {
                    // A handler job is never queued in a pool; it only forwards requests into this
                    // job's single queue, so requests from all listeners run in order on one
                    // thread.
                    job = new ListenerJob(this, listener);
                    jobsByListener.put(listener, job);
                }
            }
        }
        return job;
    }

    /**
     * Delete a handler job associated with the given listener.
     * @param listener the listener of the handler job
     * @return the handler job that was removed.
     */
    public final RequestHandlerJob removeJob(RequestListener listener) {
        RequestHandlerJob job = null;
        if (listener != null) {
            synchronized (jobsByListener) {
                job = (RequestHandlerJob)jobsByListener.remove(listener);
            }
        }
        return job;
    }

    /**
     * Process a request passed from adhoc handler jobs with the help of 
     * a {@link ListenerJob}.
     */
    @Override
    public void processRequest(Object request) {
        if (request instanceof ListenerRequest) {
            ListenerRequest r = (ListenerRequest)request;
            RequestListener listener = r.getListener();
            // Any other request type is silently ignored, since this job itself has no listener of
            // its own.
            listener.processRequest(r.getRequest());
        }
    }
    
    /**
     * The handler job that is handed out for a given listener and invokes the listener.
     */
    private static class ListenerJob extends RequestHandlerJob {
        final MultiHandlerJob parent;
        final RequestListener listener;
        public ListenerJob(MultiHandlerJob parent, RequestListener listener) {
            // The super constructor builds its own queue and delay holder, which stay unused
            // because both addRequest overloads are overridden.
            super(null, listener);
            if (parent == null || listener == null) {
                throw new IllegalArgumentException("Both parent and listener must be non null");
            }
            this.parent = parent;
            this.listener = listener;
        }
        /**
         * Left empty because a handler job only forwards requests; the parent job does the
         * processing.
         */
        @Override
        public void doWork() {
        }
        
        @Override
        public void addRequest(Object request) {
            addRequest(request, 0);
        }
        
        @Override
        public void addRequest(Object request, double priority) {
            // The request is wrapped with its listener so the parent knows which listener to call,
            // while keeping the caller's priority ordering.
            parent.addRequest(new ListenerRequest(listener, request), priority);
        }
    }
    
    /**
     * When submitting requests from the listener jobs, the request and the specific
     * listener to be called with this request is submitted.
     */
    private static class ListenerRequest {
        private final RequestListener listener;
        private final Object request;
        private ListenerRequest(RequestListener listener, Object request) {
            this.listener = listener;
            this.request = request;
        }
        public final RequestListener getListener() { return listener; }
        public final Object getRequest() { return request; }
    }
}
