package com.melsanor.util;

/**
 * Abstract definition of a log destination to which log messages are sent.
 */
public interface VueLogger
{

    /**
     * Log a message.
     *
     * @param  message  the message to be logged on its own line.
     */
    public void log(String message);

    /**
     * Log a message and an exception.
     *
     * @param  message  the message to be logged on its own line.
     * @param  throwable  the exception to be displayed.
     */
    public void log(String message, Throwable throwable);
}
