/*
 * Reaches the server through an RMI stub looked up in the registry, and sends each command as one
 * synchronous remote call, not through the channel queue. connect replaces the stub and disconnect
 * drops it. A failed lookup is logged with a message for its cause and then rethrown as
 * VueRemoteException.
 */
package com.melsanor.vueconnection;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.job.JobGroup;
import com.melsanor.rmi.VueInvoker;
import com.melsanor.util.Messages;

import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.UnknownHostException;
import java.rmi.UnmarshalException;

/**
 * RMI connection to the JVueServer.
 */
class RmiConnection extends AbstractConnection {
  private VueInvoker invoker = null;
  private static final int DEFAULT_PORT = 1099;

  RmiConnection(JobGroup parent, String server) throws VueRemoteException {
    // Connecting before initWorker means a failed lookup throws before any worker is created.
    connect(server);
    initWorker(parent);
  }


  @Override
  public synchronized void connect(String server) throws VueRemoteException {
    Exception error = null;
    try {
      int start = server.indexOf("//");
      if (start >= 0) {
        server = server.substring(start + 2);
      }
      String url = "//" + server + "/RMIInvoker";
      invoker = (VueInvoker) Naming.lookup(url);
    } catch (NotBoundException nbe) {
      Messages.error("Couldn't find JVueServer running on host " + server + ".", nbe);
      error = nbe;
    } catch (UnmarshalException ue) {
      String message = "Unmarshal exception on host " + server + "." +
          "\nJVueServer seems to be out of date." +
          "\nContact your system administrator.";
      Messages.error(message, ue);
      error = ue;
    } catch (ConnectException ce) {
      Messages.error("RMI isn't running on " + server + ".", ce);
      error = ce;
    } catch (UnknownHostException uhe) {
      Messages.error("Unknown host: " + server, uhe);
      error = uhe;
    } catch (ConnectIOException cioe) {
      Messages.error("Couldn't get to host " + server + ".", cioe);
      error = cioe;
    } catch (Exception e) {
      Messages.error("Unexpected exception when contacting host " + server + ".", e);
      error = e;
    }

    if (error != null) {
      throw new VueRemoteException(error.getMessage(), error);
    }
  }

  @Override
  public synchronized void disconnect() throws VueRemoteException {
    invoker = null;
  }

  @Override
  protected ChannelResponse[] sendRequests(ChannelRequest[] requests) throws VueRemoteException {
    // Batched requests are not sent over RMI; calls go through invoke().
    return null;
  }

  /**
   * Replaces the base class's channel path with a direct stub call; synchronized allows only one
   * remote call at a time per connection.
   */
  @Override
  public synchronized Object invoke(
      String cmdName,
      Object[] parameters,
      ObjectID objectID)
      throws VueRemoteException {
    Throwable e = null;
    try {
      return invoker.exec(cmdName, parameters, objectID);
    } catch (RemoteException re) {
      // RMI can nest the server's exception in several RemoteException layers. The loop follows
      // detail to the first non-RemoteException, so a VueRemoteException thrown on the server
      // reaches the caller as itself.
      e = re.detail;
      while (e instanceof RemoteException) {
        e = ((RemoteException) e).detail;
      }

      Messages.debugMsg("Received: ", e);
      if (e instanceof VueRemoteException) {
        throw (VueRemoteException) e;
      } else {
        throw new VueRemoteException("Unable to execute remote method: " + cmdName, e);
      }
    }
  }

  @Override
  public int getPort() {
    // The standard RMI registry port; HostConnection uses it as the default port when comparing
    // host URLs.
    return DEFAULT_PORT;
  }
}
