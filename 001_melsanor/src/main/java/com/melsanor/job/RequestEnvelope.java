/*
 * Pairs a request with the listener that should handle it, so one MultiHandlerJob queue can carry
 * requests for many listeners.
 */
package com.melsanor.job;

class RequestEnvelope {

    private final RequestListener listener;
    private final Object request;

    RequestEnvelope(RequestListener listener, Object request) {
        this.listener = listener;
        this.request = request;
    }

    public final RequestListener getListener() {
        return listener;
    }

    public final Object getRequest() {
        return request;
    }

}
