/*
 * Adapts a RemoteInputStream to java.io.InputStream by forwarding each call to it. mark and
 * markSupported swallow VueRemoteException, and markSupported then reports false.
 */
package com.melsanor.vueconnection;

import com.melsanor.core.VueRemoteException;

/**
 * <p>Title: VueConnection</p>
 * Description Input stream reading from a remote input stream
 */

public class ServerInputStream extends java.io.InputStream {

  private RemoteInputStream source = null;

  public ServerInputStream(RemoteInputStream source) {
    super();
    this.source = source;
  }

  public int available() throws java.io.IOException {
    return source.available();
  }

  public void close() throws java.io.IOException {
    source.close();
  }

  public void mark(int arg0) {
    try {
      source.mark(arg0);
    } catch (VueRemoteException vre) {}
  }

  public void reset() throws java.io.IOException {
    source.reset();
  }

  public boolean markSupported() {
    try {
      return source.markSupported();
    } catch (VueRemoteException vre) {
      return false;
    }
  }

  public long skip(long arg0) throws java.io.IOException {
    return source.skip(arg0);
  }

  public int read() throws java.io.IOException {
    return source.read();
  }

  public int read(byte[] arg0) throws java.io.IOException {
    return read(arg0, 0, arg0.length);
  }

  public int read(byte[] arg0, int arg1, int arg2) throws java.io.IOException {
    // Asks the remote side for arg2 bytes, copies whatever array comes back into arg0 at arg1 and
    // returns its length. A null array means end of stream and gives -1. Example: asking for 512
    // and receiving 100 bytes returns 100.
    byte[] retBytes = source.read(arg2);
    if (retBytes != null) {
      System.arraycopy(retBytes, 0, arg0, arg1, retBytes.length);
      return retBytes.length;
    } else {
      return -1;
    }
  }
}
