/*
 * Wraps an output stream so that write and flush calls failing with InterruptedIOException without
 * transferring any bytes are repeated after a short sleep. The one-argument constructor allows
 * three attempts, 10 ms apart.
 */
package com.melsanor.vueconnection;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * <p>Title: VueConnection</p>
 * Description : OutputStream filter that filters Output request streams transparently (auto retry on exception)
 */

public class RetryOutputStream extends FilterOutputStream {

  private int maxRetries;
  private long retryDelay;

  public RetryOutputStream(OutputStream stream) {
    this(stream, 3, 10);
  }

  public RetryOutputStream(OutputStream stream, int maxRetries, long delay) {
    super(stream);

    this.maxRetries = maxRetries;
    this.retryDelay = delay;
  }

  public void write(int data) throws IOException {
    int retries = 0;

    while (true) {
      try {
        out.write(data);
        return;
      } catch (InterruptedIOException ex) {
        // retries counts failed attempts. The call gives up when retries reaches maxRetries (the
        // third failure by default), or at once when some bytes were already written, since
        // repeating the call would send those bytes again.
        if ((++retries == this.maxRetries) || (ex.bytesTransferred != 0)) {
          throw ex;
        } else {
          pause();
        }
      }
    }
  }

  public void write(byte[] data, int offset, int size) throws IOException {
    int retries = 0;

    while (true) {
      try {
        out.write(data, offset, size);
        return;
      } catch (InterruptedIOException ex) {
        if ((++retries == this.maxRetries) || (ex.bytesTransferred != 0)) {
          throw ex;
        } else {
          pause();
        }
      }
    }
  }

  public void flush() throws IOException {
    int retries = 0;

    while (true) {
      try {
        out.flush();
        return;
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
      // Interruption of the sleep is ignored, so the next attempt follows immediately.
      Thread.currentThread().sleep(this.retryDelay);
    } catch (InterruptedException ignore) {
    }
  }
}
