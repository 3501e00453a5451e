/*
 * Wraps an input stream so that read and skip calls failing with InterruptedIOException before
 * moving any bytes are retried after a short sleep, up to a maximum number of attempts. The
 * one-argument constructor allows three attempts with a 10 ms pause.
 */
package com.melsanor.vueconnection;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * <p>Title: VueConnection</p>
 * Description : InputStream filter that filters Input request streams transparently (auto retry on exception)
 */

public class RetryInputStream extends FilterInputStream {

  private int maxRetries;
  private long retryDelay;

  public RetryInputStream(InputStream stream) {
    this(stream, 3, 10);
  }

  public RetryInputStream(InputStream stream, int maxRetries, long delay) {
    super(stream);

    this.maxRetries = maxRetries;
    this.retryDelay = delay;
  }

  public synchronized int read() throws IOException {
    int retries = 0;

    while (true) {
      try {
        return in.read();
      } catch (InterruptedIOException ex) {
        // With maxRetries 3, the first and second failures raise retries to 1 and 2 and pause; the
        // third makes it 3 and rethrows. A nonzero bytesTransferred is rethrown at once, because
        // those bytes are already consumed and a retry would not report them.
        if ((++retries == this.maxRetries) || (ex.bytesTransferred != 0)) {
          throw ex;
        } else {
          pause();
        }
      }
    }
  }

  public synchronized int read(byte[] data, int offset, int size) throws IOException {
    int retries = 0;

    while (true) {
      try {
        return in.read(data, offset, size);
      } catch (InterruptedIOException ex) {
        if ((++retries == this.maxRetries) || (ex.bytesTransferred != 0)) {
          throw ex;
        } else {
          pause();
        }
      }
    }
  }

  public synchronized long skip(long bytes) throws IOException {
    int retries = 0;

    while (true) {
      try {
        return in.skip(bytes);
      } catch (InterruptedIOException ex) {
        if ((++retries == this.maxRetries) || (ex.bytesTransferred != 0)) {
          throw ex;
        } else {
          pause();
        }
      }
    }
  }

  private void pause() {
    try {
      // An interrupt during the pause is swallowed and the retry goes ahead.
      Thread.currentThread().sleep(this.retryDelay);
    } catch (InterruptedException ignore) {
    }
  }
}
