package com.melsanor.io;

/**
 * The stream helpers of StreamUtils under the name some callers use.
 */
public final class StreamUtil extends StreamUtils {

    /**
     * Never instantiated; only the inherited static helpers are used.
     */
    private StreamUtil() {
    }
}
