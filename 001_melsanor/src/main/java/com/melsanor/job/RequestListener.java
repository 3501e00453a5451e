package com.melsanor.job;

/**
 * Interface that processes the requests dispatched by a request handler.
 */
public interface RequestListener  {
    
    /**
     * Processes a single request.
     */
    public void processRequest(Object inObject);
}
