/*
 * Wraps another output stream and repeats a write or flush that failed with
 * InterruptedIOException, pausing between tries, as long as the failure reports no bytes
 * transferred. A partial transfer is rethrown at once, since repeating the call would send those
 * bytes twice.
 */
package com.melsanor.vueconnection;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Retries writes and flushes that were interrupted before any byte was
 * transferred.
 */
public class RetryingOutputStream extends FilterOutputStream {
  private int maxRetries;
  private long retryDelayMs;

  public RetryingOutputStream(OutputStream os) {
    // Defaults are three attempts in total, 10 ms apart.
    this(os, 3, 10);
  }

  public RetryingOutputStream(OutputStream os,
                              int maxTries,
                              long retryDelay) {
    super(os);
    this.maxRetries = maxTries;
    this.retryDelayMs = retryDelay;
  }

  @Override
  public void write(int b) throws IOException {
    int tries = 0;
    while (true) {
      try {
        out.write(b);
        return;
      } catch (InterruptedIOException iioe) {
        tries++;
        boolean couldNotWrite = (iioe.bytesTransferred == 0);
        // tries counts failures, so with maxRetries 3 the call runs at most three times: the first
        // and second failures each pause and retry, and the third is rethrown.
        if ((tries == maxRetries) || (!couldNotWrite)) {
          throw iioe;
        }
        retryDelay();
      }
    }
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    int tries = 0;
    while (true) {
      try {
        out.write(b, off, len);
        return;
      } catch (InterruptedIOException iioe) {
        tries++;
        boolean couldNotWrite = (iioe.bytesTransferred == 0);
        if ((tries == maxRetries) || (!couldNotWrite)) {
          throw iioe;
        }
        retryDelay();
      }
    }
  }

  @Override
  public void flush() throws IOException {
    int tries = 0;
    while (true) {
      try {
        out.flush();
        return;
      } catch (InterruptedIOException iioe) {
        tries++;
        boolean couldNotWrite = (iioe.bytesTransferred == 0);
        if ((tries == maxRetries) || (!couldNotWrite)) {
          throw iioe;
        }
        retryDelay();
      }
    }
  }

  private void retryDelay() {
    // Pause before the next attempt.
    try {
      // An interrupt during the pause is swallowed, and the retry goes ahead.
      Thread.currentThread().sleep(retryDelayMs);
    } catch (InterruptedException ex) {
    }
  }
}
