/*
 * Wraps a connection and uses it to ask the server, with the user's name and password, which host
 * should serve the session. When the answer names another host or port, the same connection object
 * is reconnected to that host. Direct connections skip the lookup, and a failed lookup keeps the
 * requested host, but a blank answer ends construction with an error. Hosts are compared first as
 * strings, then by parsed port, then by resolved address.
 */
package com.melsanor.vueconnection;

import com.melsanor.core.ObjectID;
import com.melsanor.core.RemoteMethodConstants;
import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.util.Messages;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Asks the server which host to execute commands against and reconnects
 * to that host when it differs from the requested one.
 */
public class HostConnection extends RemoteExecutable implements RemoteMethodConstants {
  private String host;

  public HostConnection(
      final AbstractConnection connection,
      String host,
      String userName,
      String password) throws Exception {
    super(connection, null);
    this.host = host;
    // An in-process connection has no host to move to, so the requested host stays.
    if (connection instanceof DirectConnection) {
      return;
    }

    String connectHost = "";
    try {
      connectHost = fetchHost(userName, password);
    } catch (VueRemoteException e) {
      Messages.msg("Exception when trying to get the host. Trying central host.", e);
      return;
    }

    Messages.debugMsg(100, "Connection server: " + connectHost);

    // A null or blank answer means no host can take the session. The server's last error is
    // fetched for the fatal message before construction fails.
    if ((connectHost == null) || (connectHost.trim().length() < 1)) {
      Messages.msg("All host are overloaded or not responding properly, unable to resume normal operation.");
      String logicalMsg = "";
      try {
        logicalMsg = getLastError();
      } catch (VueRemoteException e) {
        Messages.debugMsg(100, "Error in sessionGetLastError ", e);
      }

      Messages.fatalError(logicalMsg);
      throw new InstantiationException("Unable to get a valid connecting host from " + host
          + " to server." +
          "  Check for socket port restrictions on server and client sides.");
    }

    // The connection's own port is the default for URLs that give none, e.g. 1099 for an
    // RmiConnection, so "box" and "box:1099" compare as the same port there.
    if (!isSameHost(host, connectHost, connection.getPort())) {
      suspendConnection();
      connection.disconnect();
      connection.connect(connectHost);
      resumeConnection();
    }

    this.host = connectHost;
  }

  String getHost() {
    return host;
  }

  private final String parseHost(String url) {
    if (url == null) {
      return null;
    }
    int pos = 0;
    int index = url.indexOf("://");
    if (index >= 0) {
      pos = index + 3;
    }
    int portSep = url.indexOf(":", pos);
    int pathSep = url.indexOf("/", Math.max(portSep + 1, pos));
    if (portSep > 0) {
      pathSep = portSep;
    }
    if (pathSep < 0) {
      pathSep = url.length();
    }
    return url.substring(pos, pathSep);
  }

  /**
   * Reads the digits after the host's ":" up to the next "/" or the end, e.g. 1099 for
   * "box:1099/x". No colon, a trailing colon as in "box:", or non-numeric text each give
   * defaultPort.
   */
  private final int parsePort(String url, int defaultPort) {
    if (url == null) {
      return defaultPort;
    }
    int pos = 0;
    int index = url.indexOf("://");
    if (index >= 0) {
      pos = index + 3;
    }
    int portSep = url.indexOf(":", pos);
    if ((portSep <= 0) || ((portSep + 1) >= url.length())) {
      return defaultPort;
    }
    int pathSep = url.indexOf("/", Math.max(portSep + 1, pos));
    if (pathSep < 0) {
      pathSep = url.length();
    }
    int port = defaultPort;
    try {
      port = Integer.parseInt(url.substring(portSep + 1, pathSep));
    } catch (NumberFormatException nex) {
    }
    return port;
  }

  private boolean isSameHost(String url1, String url2, int defaultPort) {
    if (url1.equals(url2)) {
      return true;
    }
    String host1 = parseHost(url1);
    int    port1 = parsePort(url1, defaultPort);
    String host2 = parseHost(url2);
    int    port2 = parsePort(url2, defaultPort);

    if (port1 != port2) {
      return false;
    }

    try {
      // Two different names can still be one machine, so both are resolved and the addresses
      // compared; a name that cannot be resolved counts as a different host.
      return InetAddress.getByName(host1).equals(InetAddress.getByName(host2));
    } catch (UnknownHostException e) {
      e.printStackTrace();
    }
    return false;
  }

  private String fetchHost(
      String userName,
      String password) throws VueRemoteException {
    Object[] params = new Object[2];
    params[0] = userName;
    params[1] = password;
    String message = "getHost";
    return (String) invoke(
        1, message, params);
  }

  /**
   * Create a VueInputStream for accessing a remote file
   */
  VueInputStream createInputStream(ObjectID id) throws VueRemoteException {
    try {
      return new VueInputStream(getConnection(), id);
    } catch (Exception e) {
      throw new VueRemoteException("Exception when creating VueInputStream", e);
    }
  }

  /**
   * Create VueOutputStream for accessing a remote output file
   */
  VueOutputStream createOutputStream(ObjectID id) throws VueRemoteException {
    try {
      return new VueOutputStream(getConnection(), id);
    } catch (Exception e) {
      throw new VueRemoteException("Exception when creating VueInputStream", e);
    }
  }

  /**
   * @return the state reported by the server.
   */
  public boolean isServerRunning() throws VueRemoteException {
    String message = "serverGetState";
    return (Boolean) invoke(1, message, null);
  }

  public String getLastError() throws VueRemoteException {
    String message = "sessionGetLastError";
    return (String) invoke(
        1, message, new Object[] {
        SessionID.NULLID
    });
  }
}
