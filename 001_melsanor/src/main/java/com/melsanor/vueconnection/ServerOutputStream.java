/*
 * Adapts a RemoteOutputStream to java.io.OutputStream. Every write, flush and close is forwarded
 * unchanged to the sink with no buffering here, so each call on this stream becomes exactly one
 * call on the remote stream.
 */
package com.melsanor.vueconnection;

/**
 * <p>Title: VueConnection</p>
 * Description Output stream writing to a remote output stream
 */

public class ServerOutputStream extends java.io.OutputStream {

  private RemoteOutputStream sink = null;

  public ServerOutputStream(RemoteOutputStream sink) {
    super();
    this.sink = sink;
  }

  public void close() throws java.io.IOException {
    sink.close();
  }

  public void flush() throws java.io.IOException {
    sink.flush();
  }

  public void write(byte[] arg0, int arg1, int arg2) throws java.io.IOException {
    sink.write(arg0, arg1, arg2);
  }

  public void write(int arg0) throws java.io.IOException {
    sink.write(arg0);
  }

  public void write(byte[] arg0) throws java.io.IOException {
    sink.write(arg0);
  }
}
