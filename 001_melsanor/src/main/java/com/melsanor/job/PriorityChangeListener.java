package com.melsanor.job;

/**
 * Interface to listen for priority changes from queued jobs. This allows the ThreadPool to properly
 * order the jobs in their internal queue.
 */
public interface PriorityChangeListener {

    /**
     * Invoked when a queued job changes the value from getPriority(). This should be be used to
     * properly reorder the Job in the parent ThreadPool queue.
     * 
     * @param inJob the queued job that has changed it's priority.
     */
    public void priorityChanged(Job inJob);
}
