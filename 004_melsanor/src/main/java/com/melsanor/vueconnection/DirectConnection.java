/*
 * Executes batches of channel requests by handing them straight to an in-process server object
 * found by reflection, with no network in between. The server object lives in a static field, so
 * the first DirectConnection built creates it and every later one in the same class loader shares
 * it; connect and disconnect therefore do nothing.
 */
package com.melsanor.vueconnection;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.VueRemoteException;
import com.melsanor.job.JobGroup;
import com.melsanor.util.RequestExecutor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Direct connection to a local instance of JVueServer, without using a
 * socket connection.
 */
class DirectConnection extends AbstractConnection {
  private static RequestExecutor directServer = null;

  DirectConnection(JobGroup parent, String name) throws VueRemoteException {
    // Creating the server before initWorker means a failure here throws before any worker exists.
    initServer(name);
    initWorker(parent);
  }

  private static synchronized void initServer(String name) throws VueRemoteException {
    // Only the first call loads the server; later calls reuse it, whatever name they pass.
    if (directServer == null) {
      try {
        Class serverClass = Class.forName("com.melsanor.jvueserver.JVueServer");
        Method initMethod = serverClass.getMethod("initDirectServer", new Class[] {String.class});
        directServer = (RequestExecutor)
        initMethod.invoke(null, new Object[] {name});
      } catch (InvocationTargetException e) {
        // Unwraps the exception thrown inside initDirectServer, so callers see the real cause and
        // not the reflection wrapper.
        throw new VueRemoteException("Failed to establish direct connection", e.getTargetException());
      } catch (Throwable t) {
        throw new VueRemoteException("Failed to establish direct connection", t);
      }
    }
  }

  @Override
  public synchronized void connect(String serverName) throws VueRemoteException {
    // Do nothing.  Direct connection is already on.
  }

  @Override
  public void disconnect() throws VueRemoteException {
    // Do nothing.
  }

  @Override
  public int getPort() {
    return 0;
  }

  @Override
  protected synchronized ChannelResponse[] sendRequests(ChannelRequest[] requests)
      throws VueRemoteException {
    RequestExecutor server = getDirectServer();
    if (server == null) {
      throw new VueRemoteException("Direct connection is down");
    }
    return server.exec(requests);
  }

  private static RequestExecutor getDirectServer() {
    return directServer;
  }
}
