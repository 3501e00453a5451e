package com.melsanor.util;

/**
 * Lets a long task find out whether it should stop (or wait while it is suspended).
 */
public interface CancelToken {

    /**
     * Returns when the task may go on; may block while the task is suspended.
     *
     * @throws InterruptedException when the task is to stop
     */
    public void checkState() throws InterruptedException;
}
