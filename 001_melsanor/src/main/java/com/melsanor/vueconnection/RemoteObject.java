package com.melsanor.vueconnection;

import com.melsanor.core.Cancelable;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.ObjectID;
import com.melsanor.core.RemoteMethod;
import com.melsanor.core.RemoteMethodConstants;
import com.melsanor.core.VueRemoteException;
import com.melsanor.util.Messages;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * This class provides the base functioning of calling remote objects through
 * vueconnection.
 */

public abstract class RemoteObject implements RemoteMethodConstants
{

  /**
   * Set once in the constructor and never reassigned; every exec, batchExec and execAsync call
   * goes through this connection.
   */
  private ConnectionBase connection;
  /**
   * Null means no remote object exists yet: createRemoteObject obtains one from "init", and
   * destroyRemoteObject sets it back to null after "finalize".
   */
  private ObjectID objectId;
  // names of the remote methods seen so far
  private static Vector seenMethods = new Vector();
  /**
   * Tracing is only done when Messages.getDebugLevel() is at least this value, and every trace
   * message is logged at this level.
   */
  private static final int debugThreshold = 100;  // debug level at which to enable
  private long totalExecTime = 0;
  private long eventPollCount = 0;

  /**
   * @param connectionBase <b<>VueConnection<b<> to be used.
   * @param objectID <b<>ObjectID<b<> of object to connect to.
   */
  public RemoteObject(ConnectionBase connectionBase, ObjectID objectID)
      throws Exception
  {
    connection = connectionBase;
    objectId = objectID;
    // Runs after both fields are set, so a null objectID makes an "init" call on the connection
    // right away.
    createRemoteObject();
  }

  /**
   * Not called anywhere in this class; it keeps the shared list free of duplicate names.
   */
  private void recordMethodName(String currentMethodName)
  {
    // strip off the method signature
    int semicolon = currentMethodName.indexOf(";");

    // Only the part before the first ';' is stored, so "foo;(I)V" and "foo;(J)V" both count as
    // "foo".
    if (semicolon >= 0)
    {
      currentMethodName = currentMethodName.substring(0, semicolon);
    }

    // The list is static and shared by all instances, so checking and adding must be one atomic
    // step.
    synchronized (seenMethods)
    {
      if (seenMethods.contains(currentMethodName) == false)
      {
        seenMethods.addElement(currentMethodName);
      }
    }
  }

  /**
   * Sends a method to the <code>VueConnection</code>
   * 
   * @param methodName Method name to be called.
   * @param args List of <code>Object</code> arguments.
   * @return Results of the remote method call as an <code>Object</code>.
   * @throws <code>VueRemoteException</code>
   * @see RemoteObject#exec(int, String, Object[])
   */
  protected Object exec(String methodName, Object args[])
      throws VueRemoteException
  {
    // Priority 0 is the default used by every convenience overload.
    return (exec(0, methodName, args));
  }

  /**
   * Sends a method to the <code>VueConnection</code> with the given priority.
   * 
   * @param priority - <code>int</code>
   * @param methodName - <code>String</code> name of method
   * @param args
   * @return <code>Object</code>
   * @see RemoteObject#exec(String, Object[])
   */
  protected Object exec(int priority, String methodName, Object args[])
      throws VueRemoteException
  {

    return (exec(priority, methodName, args, null));
  }

  protected Object exec(int priority, String methodName, Object args[],
      Cancelable cancelable) throws VueRemoteException
  {
    long time = 0;
    Object result;
    // Timing and tracing are only done at high debug levels, so a normal call costs just this
    // level check.
    if (Messages.getDebugLevel() >= debugThreshold)
    {
      // Event polling is called over and over. Consecutive calls are counted so that only the
      // first three are traced. Any other method resets the count.
      if ("clbGetRemoteEvents".equals(methodName))
      {
        eventPollCount++;
      }
      else
      {
        eventPollCount = 0;
      }

      if (eventPollCount <= 3)
      {
        Messages.debugMsg(debugThreshold, ">> Exec(" + methodName + ")");
      }
      time = System.currentTimeMillis();
    }

    // Remote failures are thrown as VueRemoteException before any closing trace is written.
    result = connection.exec(priority, methodName, args, objectId, cancelable);

    if (Messages.getDebugLevel() >= debugThreshold)
    {
      // Wall-clock time in milliseconds. totalExecTime is cumulative for this instance and is
      // never reset.
      time = System.currentTimeMillis() - time;
      totalExecTime += time;
      if (eventPollCount <= 3)
      {
        Messages.debugMsg(debugThreshold,
            "<< Exec: result = " + describeResult(result));

        Messages.debugMsg(debugThreshold, "exec time: " + time + ", Total : "
            + totalExecTime);
      }
    }

    return result;
  }

  /**
   * Sends multiple <code>RemoteMethods</code> to the VueConnectin using one
   * message.
   * 
   * @param methods - Array of <code>RemoteMethods</code> that are sent in
   *          one batch to the server.
   * @return <code>Object</code> - Results of the method calls.
   * @throws VueRemoteException
   */
  public Object[] batchExec(RemoteMethod methods[]) throws VueRemoteException
  {
    return (batchExec(0, methods));
  }

  /**
   * Sends multiple <code>RemoteMethods</code> to the <code>VueConnection</code>
   * using one message.
   * 
   * @param priority - <code>int</code>
   * @param methods - Array of <code>RemoteMethods</code> that are sent in
   *          one batch to the server.
   * @return <code>Object</code> - Results of the method calls.
   * @throws VueRemoteException
   */
  public Object[] batchExec(int priority, RemoteMethod methods[])
      throws VueRemoteException
  {
    long time = 0;
    Object[] result;

    if (Messages.getDebugLevel() >= debugThreshold)
    {
      // The method names are built into one message so that a batch is logged as a single entry.
      StringBuffer strBuff = new StringBuffer(">> BatchExec:");

      if (methods != null)
      {
        for (int m = 0; m < methods.length; ++m)
        {
          strBuff.append("\n  " + methods[m].getName());
        }
      }

      Messages.debugMsg(debugThreshold, strBuff.toString());

      eventPollCount = 0; // reset the event poll count so multiple instances
      // of debugMsg functionality collision is minimized
      time = System.currentTimeMillis();
    }

    // The whole array goes as the arguments of one "batchExec" call, so the results line up
    // one-to-one with methods by index.
    result = (Object[]) connection.exec(priority, "batchExec", methods, objectId);

    // Any debug level above 0 enters this block, not just debugThreshold. Below the threshold,
    // "time" was never set to the start time, so the elapsed value here is the raw current time.
    if (Messages.getDebugLevel() > 0)
    {
      time = System.currentTimeMillis() - time;
      totalExecTime += time;

      StringBuffer strBuff = new StringBuffer("<< BatchExec results:");

      if (result != null)
      {
        Object[] results = result;

        for (int m = 0; m < results.length; ++m)
        {
          strBuff.append("\n  " + describeResult(results[m]));
        }
      }

      Messages.debugMsg(debugThreshold, strBuff.toString());

      Messages.debugMsg(debugThreshold, "Total exec time: " + totalExecTime);
    }

    return (result);
  }

  /**
   * An asynchronous version of an exec call. This method will not block, but
   * will immediately return a <code>ChannelResponse</code> object that can be
   * used to block, and listen for the return of the result of this call.
   * 
   * @param priority - <code>int</code> priority of the method being called.
   * @param methodName - <code>String</code> name of method being invoked on
   *          the server.
   * @param args - <code>Object[]</code> arguments to this method.
   * @return a <code>ChannelResponse</code> object that will receive the
   *         result of this method call at a later time.
   * @see #exec(String, Object[])
   * @see #exec(int, String, Object[])
   */
  public ChannelResponse execAsync(int priority, String methodName,
      Object args[]) throws VueRemoteException
  {
    ChannelResponse response;
    if (Messages.getDebugLevel() >= debugThreshold)
    {
      Messages.debugMsg(debugThreshold, ">> ExecAsync(" + methodName + ")");

      eventPollCount = 0; // reset the event poll count so multiple instances of
      // debugMsg functionality collision is minimized
    }

    // Returns without waiting for the result; describeResult logs the response object, not the
    // eventual value.
    response = connection.execAsync(priority, methodName, args, objectId);

    if (Messages.getDebugLevel() >= debugThreshold)
    {
      Messages.debugMsg(debugThreshold, "<< ExecAsync: result = "
          + describeResult(response));
    }

    return (response);
  }

  protected void createRemoteObject() throws VueRemoteException
  {

    // A stream object built from an existing ID skips "init"; only a null ID creates a new remote
    // object.
    if (objectId == null)
    {
      objectId = (ObjectID) exec("init", null);
    }

  }

  protected ConnectionBase getConnection()
  {
    return connection;
  }

  /**
   * Can be called more than once: after the first call the ID is null, so later calls send
   * nothing.
   */
  protected void destroyRemoteObject() throws VueRemoteException
  {
    if (objectId != null)
    {
      exec("finalize", null);
      // Cleared only after "finalize" succeeds, so if it throws, the ID is kept.
      objectId = null;
    }
  }

  void setConnectionFlag(boolean c)
  {
    getConnection().setDirect(c);
  }

  void flushConnection()
  {
    getConnection().cancelJob();
  }

  private String describeResult(Object result)
  {
    if (result == null)
    {
      // Gives the string "null" rather than throwing.
      return ("" + result);
    }
    else
    {
      Class clazz = result.getClass();

      if (clazz.isArray())
      {
        // For arrays the element count is added, for example "[B@1a2b, size: 4096".
        return ("" + result + ", size: " + Array.getLength(result));
      }
      else
      {
        return ("" + result);
      }
    }
  }
}
