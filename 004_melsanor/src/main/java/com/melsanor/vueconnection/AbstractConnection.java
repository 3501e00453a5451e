package com.melsanor.vueconnection;

import com.melsanor.core.Cancelable;
import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.job.JobGroup;
import com.melsanor.util.Messages;

import java.util.Vector;

/**
 * Base class for connections to the VueServer, used to execute remote
 * commands on a server.
 */

public abstract class AbstractConnection {
  private ConnectionWorker worker;
  /**
   * Two channels, 0 and 1; any other channel ID falls back to channel 0.
   */
  private Channel[] channels = new Channel[] {
      new Channel(0), new Channel(1)
  };

  private boolean closed = false;
  protected static final int BUFFER_SIZE = 65536;

  /**
   * Without a parent group, a new JobGroup is created to run the worker thread.
   */
  protected void initWorker(JobGroup parent) {
    if (parent == null) {
      parent = new JobGroup((ThreadGroup) null, "RemoteExecutable", 1, 3);
    }
    worker = new ConnectionWorker(this);
    parent.add(worker);
  }

  public abstract void connect(String server) throws VueRemoteException;

  public abstract void disconnect() throws VueRemoteException;

  public abstract int getPort();

  protected abstract ChannelResponse[] sendRequests(ChannelRequest[] requests) throws VueRemoteException;

  /**
   * Synchronized so only one batch is on the connection at a time.
   */
  protected synchronized ChannelResponse[] executeRequests(
      ChannelRequest[] requests) throws VueRemoteException {
    return sendRequests(requests);
  }

  /**
   * Has the server execute the specified command on channel 0.
   * <p/>
   * This is a synchronous call.
   *
   * @param cmdName    Command that the server will execute
   * @param parameters parameters that get passed on to the server
   * @param objectID   identifier of the object the command applies to
   * @return Returned object of the expected type.
   * @throws VueRemoteException if the command fails
   */
  public Object invoke(
      String cmdName,
      Object[] parameters,
      ObjectID objectID)
      throws VueRemoteException {
    return invokeOnChannel(0, cmdName, parameters, objectID);
  }

  /**
   * Waits with no cancel callback, so it can block until the result arrives.
   */
  public Object invokeOnChannel(
      int channel,
      String cmdName,
      Object[] parameters,
      ObjectID objectID)
      throws VueRemoteException {
    // Synchronous wait.
    return invokeAndWait(channel, cmdName, parameters, objectID, null);
  }

  /**
   * Has the server execute the specified command on the given channel.
   * <p/>
   * This is a synchronous call.
   *
   * @param cmdName      Command that the server will execute
   * @param parameters   parameters that get passed on to the server
   * @param objectID     identifier of the object the command applies to
   * @param waitCallback callback to test if we should stop waiting.
   *                     May be null to wait forever.
   * @return Returned object of the expected type.
   * @throws VueRemoteException if the command fails or the wait is canceled
   */
  public Object invokeAndWait(
      int channel,
      String cmdName,
      Object[] parameters,
      ObjectID objectID,
      Cancelable waitCallback)
      throws VueRemoteException {
    ChannelResponse result = null;

    // Once closed or the worker has stopped, the request is sent on the calling thread instead of
    // being queued.
    boolean isClosed = isClosed();
    if (isClosed) {
      result = sendRequest(channel, cmdName, parameters, objectID, true);
    } else {
      // Queue the request and wake the worker under its lock so the worker can't miss the notify.
      synchronized (worker.getLock()) {
        Channel ch = getChannel(channel);
        result = ch.addRequest(cmdName, parameters, objectID, waitCallback == null);
        worker.getLock().notify();
      }
      // Release worker queue while we wait for the result.
      synchronized (result) {
        while (!result.isResultSet()) {
          try {
            // With no callback the wait is effectively unbounded; otherwise it wakes each second
            // to check for cancellation.
            long waitTime = (waitCallback == null) ? Long.MAX_VALUE : 1000;

            result.wait(waitTime);
            if ((waitCallback != null) && waitCallback.isCanceled()) {
              throw new VueRemoteException("Operation canceled");
            } else if (!result.isResultSet()) {
              System.out.println("RE-REQUESTING RESULT: " + result);
              synchronized (worker.getLock()) {
                Channel ch = getChannel(channel);
                ch.addRetry(result);
                worker.getLock().notify();
              }
            }
          } catch (InterruptedException e) {
            throw new VueRemoteException("Thread interrupted", e);
          }
        }
      }
    }

    if (result == null) {
      throw new VueRemoteException("Null result received from server");
    }

    // Server-side failures come back as Throwable results; VueRemoteException is rethrown as is,
    // anything else is wrapped.
    Object actualResult = result.getResult();
    if (actualResult instanceof Throwable) {
      if (actualResult instanceof VueRemoteException) {
        throw (VueRemoteException) actualResult;
      }
      throw new VueRemoteException("Exception when executing method " + cmdName,
          (Throwable) actualResult);
    }
    return actualResult;
  }

  public ChannelResponse sendAsync(
      int channel,
      String cmdName,
      Object[] parameters,
      ObjectID objectID)
      throws VueRemoteException {
    ChannelResponse result = null;

    if (isClosed()) {
      result = sendRequest(channel, cmdName, parameters, objectID, false);
    } else {
      synchronized (worker.getLock()) {
        Channel ch = getChannel(channel);
        result = ch.addRequest(cmdName, parameters, objectID, false);
        worker.getLock().notify();
      }
    }

    return result;
  }

  /**
   * Skips the queue and the executeRequests lock, sending one request straight through
   * sendRequests.
   */
  public ChannelResponse sendDirect(
      int channel,
      String cmdName,
      Object[] parameters,
      ObjectID objectID)
      throws VueRemoteException {
    ChannelResponse result = null;
    ChannelRequest request = new ChannelRequest(channel, 0, objectID, cmdName, parameters,
        false);
    ChannelResponse[] list =
        sendRequests(new ChannelRequest[] {request});
    result = list[0];
    return result;
  }

  private ChannelResponse sendRequest(
      int channel,
      String cmdName,
      Object[] parameters,
      ObjectID objectID,
      boolean waitForResult) throws VueRemoteException {
    ChannelResponse result = null;
    ChannelRequest request = new ChannelRequest(channel, 0, objectID, cmdName, parameters,
        waitForResult);
    ChannelResponse[] list =
        executeRequests(new ChannelRequest[] {request});
    result = list[0];
    return result;
  }

  /**
   * Out-of-range IDs map to channel 0 instead of failing.
   */
  private Channel getChannel(int channelID) {
    if ((channelID < 0) || (channelID >= channels.length)) {
      channelID = 0;
    }
    return channels[channelID];
  }

  private int getChannelCount() {
    return channels.length;
  }

  /**
   * Retries are collected only when at least one new request exists; returns null when nothing is
   * pending.
   */
  ChannelRequest[] drainPending() {
    Vector requestVec = null;
    ChannelRequest[] requestList = null;
    for (int i = 0; i < getChannelCount(); i++) {
      requestList = getChannel(i).takeRequests();
      if (requestList != null) {
        if (requestVec == null) {
          requestVec = new Vector();
        }
        for (int j = 0; j < requestList.length; j++) {
          requestVec.addElement(requestList[j]);
        }
      }
    }

    ChannelRequest[] drainedRequests = null;

    if (requestVec != null) {
      for (int i = 0; i < getChannelCount(); i++) {
        requestList = getChannel(i).takeRetries();
        if (requestList != null) {
          for (int j = 0; j < requestList.length; j++) {
            requestVec.addElement(requestList[j]);
          }
        }
      }
      drainedRequests = new ChannelRequest[requestVec.size()];
      requestVec.copyInto(drainedRequests);
    }
    return drainedRequests;
  }

  /**
   * Any failure except ThreadDeath becomes an error response for every request, so waiters are
   * still woken with an exception.
   */
  void dispatch(ChannelRequest[] requests) {
    if ((requests != null) && (requests.length > 0)) {
      ChannelResponse[] results = null;
      try {
        results = executeRequests(requests);
      } catch (ThreadDeath t) {
        throw t;
      } catch (Throwable t) {
        results = errorResponses(requests, t);
      }

      if (results != null) {
        for (int i = 0; i < results.length; i++) {
          // Null entries are skipped; their waiters get no response from this batch.
          if (results[i] != null) {
            Channel ch = getChannel(results[i].getChannelID());
            ch.setResponse(results[i]);
          }
        }
      }
    }
  }

  /**
   * Sends what is queued, then resets each channel.
   */
  void flushPending() {
    dispatch(drainPending());
    for (int i = 0; i < getChannelCount(); i++) {
      getChannel(i).reset();
    }
  }

  private ChannelResponse[] errorResponses(
      ChannelRequest[] requests, Object errorResult) {
    int n = requests.length;
    ChannelResponse[] errorList = new ChannelResponse[n];
    for (int i = 0; i < n; i++) {
      errorList[i] = new ChannelResponse(requests[i].getChannelID(),
          requests[i].getRequestID(), errorResult);
    }
    return errorList;
  }

  void setClosed(boolean closed) {
    this.closed = closed;
  }

  private boolean isClosed() {
    return (closed) || (worker.isCanceled()) || (worker.isCompleted());
  }

  void shutdown() {
    stop();
    try {
      disconnect();
    } catch (VueRemoteException e) {
      Messages.error("Failed to disconnect from server", e);
    }
  }

  /**
   * Requests still queued are drained and answered with an error, not sent, before the worker is
   * cancelled.
   */
  public void stop() {
    ChannelRequest[] pending = drainPending();
    if (pending != null) {
      ChannelResponse[] errors = errorResponses(pending,
          new VueRemoteException("Connection stopped"));
      for (int i = 0; i < errors.length; i++) {
        getChannel(errors[i].getChannelID()).setResponse(errors[i]);
      }
    }
    worker.cancel();
  }
}
