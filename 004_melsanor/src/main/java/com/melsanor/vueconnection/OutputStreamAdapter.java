/*
 * Lets a VueOutputStream be used wherever a java.io.OutputStream is expected; each write, flush
 * and close goes straight to the wrapped stream, with no buffering of its own.
 */
package com.melsanor.vueconnection;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Adapts a VueOutputStream to a real OutputStream.
 */
public class OutputStreamAdapter extends OutputStream {
  private VueOutputStream stream;

  public OutputStreamAdapter(VueOutputStream stream) {
    this.stream = stream;
  }

  @Override
  public void close() throws IOException {
    stream.close();
  }

  @Override
  public void flush() throws IOException {
    stream.flush();
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    stream.write(b, off, len);
  }

  @Override
  public void write(int b) throws IOException {
    stream.write(b);
  }

  @Override
  public void write(byte[] b) throws IOException {
    stream.write(b);
  }

}
