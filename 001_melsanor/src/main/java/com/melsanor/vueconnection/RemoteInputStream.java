package com.melsanor.vueconnection;

import com.melsanor.core.ObjectID;
import com.melsanor.core.RemoteMethod;
import com.melsanor.core.VueRemoteException;

import java.io.IOException;

/**
 * This is the proxy representation of the com.melsanor.vueconnection.RemoteInputStream
 * class. It allows for remote I/O to be carried out on single streams.
 */
public class RemoteInputStream extends RemoteObject
{
  public RemoteInputStream(ConnectionBase connectionBase, ObjectID objectID)
      throws Exception
  {
    super(connectionBase, objectID);
  }

  /**
   * length
   */
  public long length() throws IOException, VueRemoteException
  {
    return ((Long) exec("length", null)).longValue();
  }

  /**
   * Returns the number of bytes that can be read (or skipped over) from this
   * input stream without blocking by the next caller.
   */
  public int available() throws IOException, VueRemoteException
  {
    return ((Integer) exec("available", null)).intValue();
  }

  /**
   * close
   */
  public void close() throws IOException, VueRemoteException
  {
    // Both calls go in one message, so the stream is closed and the remote object released in a
    // single round trip. This does not clear the local ID, so a later destroyRemoteObject would
    // send "finalize" again.
    RemoteMethod[] methods =
    {
        new RemoteMethod("close", null), new RemoteMethod("finalize", null) };
    batchExec(methods);
  }

  /**
   * Reads all remaining bytes, then closes and releases the remote stream.
   * 
   * @return the bytes read
   * @exception java.io.IOException
   * @exception com.melsanor.core.VueRemoteException
   */
  public byte[] readAllAndClose() throws IOException, VueRemoteException
  {
    RemoteMethod[] methods =
    {
        new RemoteMethod("readAllAndClose", null), new RemoteMethod("finalize",
            null) };
    // Index 0 holds the data from "readAllAndClose"; index 1 holds the "finalize" result, which is
    // ignored.
    Object[] results = batchExec(methods);

    return ((byte[]) results[0]);
  }

  /**
   * read
   */
  public int read() throws IOException, VueRemoteException
  {
    return ((Integer) exec("read", null)).intValue();
  }

  /**
   * read
   */
  public byte[] read(int numBytes) throws IOException, VueRemoteException
  {
    // The reply may be shorter than numBytes. The server's reply type decides what comes back at
    // end of stream.
    return ((byte[]) exec("readBytes",
        new Object[]
        { new Integer(numBytes) }));
  }

  /**
   * Marks the current position in this input stream. A subsequent call to the
   * <code>reset</code> method repositions this stream at the last marked
   * position so that subsequent reads re-read the same bytes.
   * <p>
   * The <code>readlimit</code> arguments tells this input stream to allow
   * that many bytes to be read before the mark position gets invalidated.
   */
  public void mark(int readlimit) throws VueRemoteException
  {
    // The mark is kept on the server side, so reset only works if the remote stream supports
    // marks.
    exec("mark", new Object[]
                             { new Integer(readlimit) });
  }

  /**
   * Tests if this input stream supports the <code>mark</code> and <code>reset</code>
   * methods.
   */
  public boolean markSupported() throws VueRemoteException
  {
    return ((Boolean) exec("markSupported", null)).booleanValue();
  }

  /**
   * Repositions this stream to the position at the time the <code>mark</code>
   * method was last called on this input stream.
   */
  public void reset() throws IOException, VueRemoteException
  {
    exec("reset", null);
  }

  /**
   * Skips over and discards n bytes of data from the input stream. The skip
   * method may, for a variety of reasons, end up skipping over some smaller
   * number of bytes, possibly 0. This may result from any of a number of
   * conditions; reaching end of file before n bytes have been skipped is only
   * one possibility. The actual number of bytes skipped is returned. If n is
   * negative, no bytes are skipped.
   */

  public long skip(long n) throws IOException, VueRemoteException
  {
    // A negative n is passed on to the server unchanged.
    return ((Long) exec("skip", new Object[]
                                           { new Long(n) })).longValue();
  }

  public long getLastModified() throws IOException, VueRemoteException
  {
    return ((Long) exec("getLastModified", null)).longValue();
  }
}
