package com.melsanor.vueconnection;

import com.melsanor.core.ObjectID;
import com.melsanor.core.RemoteMethodConstants;
import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.util.Messages;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Remote object that asks the server for the host to connect to and
 * reconnects the connection to that host when it is a different server.
 */

public class ServerConnector extends RemoteObject implements
    RemoteMethodConstants
{
  private String hostName;

  public ServerConnector(ConnectionBase connectionBase, String defaultHost,
      String serverName, String expectedHostPartnerList)
      throws Exception
  {
    // The null ID makes the superclass create a remote object on the default host before getHost
    // is asked.
    super(connectionBase, null);
    hostName = defaultHost;
    String connectionServer = "";

    try
    {
      connectionServer = getHost(serverName, expectedHostPartnerList);
    }
    catch (VueRemoteException e)
    {
      Messages.msg("Exception when trying to get the host. Trying central host.", e);
      // If getHost fails, the object stays connected to defaultHost and hostName keeps that value.
      return;
    }
    Messages.debugMsg(100, "Connection server: " + connectionServer);
    // A null or blank reply means no host is available, which ends in a fatal error and an
    // exception.
    if (connectionServer != null && connectionServer.trim().length() >= 1)
    {
      if (!isSameServer(defaultHost, connectionServer, connectionBase
          .getPort()))
      {
        // The order matters: the object on the old server is released first, then the connection
        // is moved, then a new object is created on the new host.
        destroyRemoteObject();
        connectionBase.disconnect();
        connectionBase.connect(connectionServer);
        createRemoteObject();
      }
      // Set whether or not a reconnect happened, so hostName always holds the host the server
      // named.
      hostName = connectionServer;
    }
    else
    {
      Messages.msg("All host are overloaded or not responding properly, unable to resume normal operation.");
      String errMsg = "";
      try
      {
        // Only used to give a more specific fatal message; if it fails, the message stays empty.
        errMsg = sessionGetLastError();
      }
      catch (VueRemoteException exc)
      {
        // Was just trying to get a more specific error to popup
        Messages.debugMsg(100, "Error in sessionGetLastError ", exc);
      }
      Messages.fatalError(errMsg);
      throw new InstantiationException(
          "Unable to get a valid connecting host from " + defaultHost
              + " to server " + serverName
              + ".  Check for socket port restrictions on server and client sides.");
    }
  }

  String getHostName()
  {
    return hostName;
  }

  /**
   * Stops the job that dispatches this connection's requests and disconnects from the server.
   */
  void shutdown()
  {
    flushConnection();
    try
    {
      getConnection().disconnect();
    }
    catch (VueRemoteException e)
    {
      Messages.error("Failed to disconnect from server", e);
    }
  }

  /**
   * A connection that is not restored any more sends its requests directly instead of through the
   * dispatching job.
   */
  void setNonRestorable(boolean nonRestorable)
  {
    setConnectionFlag(nonRestorable);
  }

  /**
   * extracts the host to connect to from a url. for example:
   * "bfc://localhost:111/" will return "localhost". extractPort will let the
   * calling method know which port to use.
   * 
   * @param sUrl
   * @return
   */
  private final String extractHost(String sUrl)
  {
    if (sUrl == null)
      return null;
    int iProtocolIndex = sUrl.indexOf("://");
    // If there is no scheme, parsing starts at index 0, so "host:111" yields "host".
    int iStartIndex = (iProtocolIndex >= 0 ? iProtocolIndex + 3 : 0);
    int iPortIndex = sUrl.indexOf(":", iStartIndex);
    int iEndSlashIndex = sUrl.indexOf("/", Math.max(iPortIndex + 1,
        iStartIndex));
    // A ':' cuts the host even when a '/' comes first; a ':' at index 0 is ignored.
    int iEndIndex = iPortIndex > 0 ? iPortIndex : iEndSlashIndex;
    if (iEndIndex < 0)
      iEndIndex = sUrl.length();
    return sUrl.substring(iStartIndex, iEndIndex);
  }

  /**
   * extracts the port used in a url string any slash will terminate the
   * extraction. for example, "bfc://localhost:111/test" will return 111.
   * "bfc://localhost:/test" and "bfc://localhost/test" will return the
   * default port.
   * 
   * @param sUrl
   * @return
   */
  private final int extractPort(String sUrl, int iDefaultPort)
  {
    if (sUrl == null)
      return iDefaultPort;
    int iProtocolIndex = sUrl.indexOf("://");
    int iStartIndex = (iProtocolIndex >= 0 ? iProtocolIndex + 3 : 0);
    int iPortIndex = sUrl.indexOf(":", iStartIndex);
    // A missing colon, a leading colon, or a colon as the last character all give the default
    // port.
    if (iPortIndex <= 0 || iPortIndex + 1 >= sUrl.length())
      return iDefaultPort;
    int iEndIndex = sUrl.indexOf("/", Math.max(iPortIndex + 1, iStartIndex));
    if (iEndIndex < 0)
      iEndIndex = sUrl.length();
    try
    {
      return Integer.parseInt(sUrl.substring(iPortIndex + 1, iEndIndex));
    }
    catch (NumberFormatException e)
    {
      return iDefaultPort;
    }
  }

  /**
   * checks to see if the server URLs point to the same server. This should
   * check both the port and host for matches.
   * 
   * 
   * @param sHostServer1
   * @param sHostServer2
   * @param iDefaultPort
   * @return
   */
  private boolean isSameServer(String sHostServer1, String sHostServer2,
      int iDefaultPort)
  {
    // Identical strings match without any DNS lookup.
    if (sHostServer1.equals(sHostServer2))
      return true;

    // create internet address here
    String sHost1 = extractHost(sHostServer1);
    int iPort1 = extractPort(sHostServer1, iDefaultPort);

    String sHost2 = extractHost(sHostServer2);
    int iPort2 = extractPort(sHostServer2, iDefaultPort);
    // The ports are compared before resolving, so a port mismatch avoids a DNS lookup.
    if (iPort1 != iPort2)
      return false;

    InetAddress hostOne;
    InetAddress hostTwo;
    try
    {
      // This may block on DNS. An unknown host counts as a different server, which causes a
      // reconnect.
      hostOne = InetAddress.getByName(sHost1);
      hostTwo = InetAddress.getByName(sHost2);
    }
    catch (UnknownHostException e)
    {
      e.printStackTrace();
      return false;
    }
    return hostOne.equals(hostTwo);
  }

  private String getHost(String serverName, String expectedHostPartnerList)
      throws VueRemoteException
  {
    return (String) exec("getHost", new Object[]
    { serverName, expectedHostPartnerList });
  }

  /**
   * getInputStream returns an input stream
   */
  RemoteInputStream getInputStream(ObjectID objectId) throws VueRemoteException
  {
    try
    {
      // The stream shares this connection and wraps the given existing ID, so no "init" is sent.
      return (new RemoteInputStream(getConnection(), objectId));
    }
    catch (Exception e)
    {
      throw new VueRemoteException("Exception when creating VueInputStream", e);
    }
  }

  /**
   * getOutputStream
   */
  RemoteOutputStream getOutputStream(ObjectID objectId)
      throws VueRemoteException
  {
    try
    {
      return (new RemoteOutputStream(getConnection(), objectId));
    }
    catch (Exception e)
    {
      throw new VueRemoteException("Exception when creating VueInputStream", e);
    }
  }

  public boolean serverGetState() throws VueRemoteException
  {
    // Throws NullPointerException or ClassCastException if the server does not reply with a
    // Boolean.
    return ((Boolean) exec("serverGetState", null)).booleanValue();
  }

  public String sessionGetLastError() throws VueRemoteException
  {
    // SessionID.NULLID is passed instead of a specific session.
    return ((String) exec("sessionGetLastError", new Object[]
    { SessionID.NULLID }));
  }

}
