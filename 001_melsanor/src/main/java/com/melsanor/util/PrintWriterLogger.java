/*
 * Writes log lines to a PrintStream, flushing after each line. A message with a Throwable is first
 * merged with its stack trace in a reused string buffer, then printed through the plain log path.
 */
package com.melsanor.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class PrintWriterLogger implements VueLogger {

    private final PrintStream stream;
    private final StringWriter stringWriter;
    private final PrintWriter printWriter;

    // synchronization objects for logging messages
    private final Object		lock;
    /**
     * Guards the shared stringWriter buffer, which every throwable message reuses.
     */
    private final Object		throwableLock;

    public PrintWriterLogger(PrintStream stream) {
        if (stream == null) {
            throw new IllegalArgumentException("Writer must be non null");
        }
        this.stream = stream;
        this.stringWriter = new StringWriter();
        this.printWriter = new PrintWriter(stringWriter);

        this.lock = new Object();
        this.throwableLock = new Object();
    }

    public void log(String text) {
        synchronized (lock) {
            stream.println(text);
            stream.flush();
        }
    }

    public void log(String text, Throwable t) {
        if ((null != t)) {
            synchronized (throwableLock) {
                final StringBuffer sbuf = stringWriter.getBuffer();
                // Clearing first drops the previous message's text.
                sbuf.setLength(0);

                // Dump out the message, a newline and the stack trace
                printWriter.write(text);
                printWriter.write('\n');
                t.printStackTrace(printWriter);
                printWriter.flush();

                // Remove the trailing newline character and capture the string.
                sbuf.setLength(sbuf.length() - 1);
                text = stringWriter.toString();
            }
        }

        // Taking lock here keeps the message and its stack trace in one println.
        log(text);
    }
}
