/*
 * Holds one request and its priority for PriorityBasedQueue, which reads both through the static
 * accessors when ordering new entries and searching for requests.
 */
package com.melsanor.job;

/**
 * A class that holds a request/priority pair
 */
class QueueEntry {

    private Object request;
    private double priority;
    private final PriorityBasedQueue queue;

    QueueEntry(PriorityBasedQueue queue, Object request, double priority) {
        this.queue = queue;
        this.request = request;
        this.priority = priority;
    }

    static double getPriority(QueueEntry entry) {
        return entry.priority;
    }

    static Object getRequest(QueueEntry entry) {
        return entry.request;
    }

}
