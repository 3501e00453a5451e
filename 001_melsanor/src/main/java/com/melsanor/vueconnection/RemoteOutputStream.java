/*
 * Proxy for an output stream held by the server: each method forwards its arguments through the
 * inherited exec to the server method of the same name on this object's ID, and close sends the
 * server close and finalize together in one batch.
 */
package com.melsanor.vueconnection;

import com.melsanor.core.ObjectID;
import com.melsanor.core.RemoteMethod;
import com.melsanor.core.VueRemoteException;

import java.io.IOException;

/**
 * This is the proxy representation of the com.melsanor.vueconnection.RemoteOutputStream
 * class. It allows for remote I/O to be carried out on single streams.
 */
public class RemoteOutputStream extends RemoteObject
{
  /**
   * A null objectID makes the base constructor obtain a new ID from the server's "init" call.
   */
  public RemoteOutputStream(ConnectionBase connectionBase, ObjectID objectID)
      throws Exception
  {
    super(connectionBase, objectID);
  }

  /**
   * close
   */
  public void close() throws IOException, VueRemoteException
  {
    // Close is listed before finalize so the stream is closed before the remote object is
    // released, all in one message.
    RemoteMethod[] methods =
    {
        new RemoteMethod("close", null), new RemoteMethod("finalize", null) };
    batchExec(methods);
  }

  /**
   * flush
   */
  public void flush() throws IOException, VueRemoteException
  {
    exec("flush", null);
  }

  /**
   * write
   */
  public void write(byte[] bytes, int offset, int length) throws IOException,
      VueRemoteException
  {
    // All three write overloads call the same remote name and differ only in the argument array,
    // with ints boxed as Integer.
    exec("write",
        new Object[]
        { bytes, new Integer(offset), new Integer(length) });
  }

  /**
   * write
   */
  public void write(int data) throws IOException, VueRemoteException
  {
    exec("write",
        new Object[]
        { new Integer(data) });
  }

  /**
   * write
   */
  public void write(byte[] bytes) throws IOException, VueRemoteException
  {
    exec("write",
        new Object[]
        { bytes });
  }
}
