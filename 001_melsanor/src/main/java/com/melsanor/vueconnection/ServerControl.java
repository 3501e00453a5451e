/*
 * Manages one client's link to a remote server and the session opened on it. connect reads the
 * transport from the host string's scheme, wraps the transport in a ServerConnector and records
 * the server name in a cookie; sessionOpen then gets a SessionID and sends profile, key and
 * authorization calls in one batch. Every exec variant puts the current session id (and sometimes
 * a document id) in front of the caller's arguments and goes through ensureConnection, which first
 * tries restoreVueConnection when the connected flag is down. The optional CookieProvider holds
 * the session id, server name, collaboration user id and per-DMS authorization cookies, and
 * documents opened here are tracked so sessionClose can report them.
 */
package com.melsanor.vueconnection;

import com.melsanor.core.Authorization;
import com.melsanor.core.Cancelable;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.DocID;
import com.melsanor.core.ObjectID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteFileData;
import com.melsanor.core.RemoteMethod;
import com.melsanor.core.RemoteMethodConstants;
import com.melsanor.core.SessionID;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.job.JobGroup;
import com.melsanor.util.CookieManager;
import com.melsanor.util.CookieProvider;
import com.melsanor.util.Crypto;
import com.melsanor.util.Memory;
import com.melsanor.util.Messages;
import com.melsanor.util.Product;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * This class has utility methods that control the connection to server objects.
 *
 */
public class ServerControl implements RemoteMethodConstants {

  /**
   * Cookie names used with the CookieProvider. The DMS prefix is joined with a document's DMS
   * index, so index 3 gives the key "user.dms_3".
   */
  private static final String COLLABORATION_COOKIE = "user.collaboration";
  private static final String SESSION_COOKIE = "user.session";
  private static final String DMS_COOKIE_PREFIX = "user.dms_";
  private static final String SERVER_COOKIE = "user.server";
  private static final String PROTOCOL_SEPARATOR = "://";

  /**
   * Connection types
   */
  public static final byte RMI_CONNECTION = 1;
  /**
   * Values for connect(int). Any value without its own case, including RMI_CONNECTION and 0, falls
   * to the RMI branch.
   */
  public static final byte SERVLET_CONNECTION = 2;
  public static final byte SOCKET_CONNECTION = 3;
  public static final byte DIRECT_CONNECTION = 4;

  /**
   * Static, so it is shared by every instance. It is keyed by host plus GUI file name, and entries
   * are only ever added here.
   */
  private static final Hashtable uiCache = new Hashtable();

  /**
   * Guards sessionID apart from the object monitor, so getSessionID does not wait for long
   * synchronized calls such as connect or restoreVueConnection.
   */
  private final Object sessionLock = new Object();
  private final Profile profile = new Profile();

  /**
   * connect() strips a recognised scheme prefix from this field in place, so after connecting
   * getHost returns the address without its scheme.
   */
  private String host = "localhost:1099";
  private String user = "guest";

  /**
   * Replaced on every successful connect; the previous connector is shut down first.
   */
  private ServerConnector vueConnection = null;
  private SessionID sessionID = null;
  /**
   * Set by sessionClose and never cleared in this class. Once set, checkSession rejects every exec
   * and ensureConnection stops trying to restore.
   */
  private boolean sessionClosed = false;
  private boolean restorable = true;
  /**
   * Tracks the outcome of connect, disconnect and restore, not the live network state. While it is
   * false, the next ensureConnection attempts a restore.
   */
  private boolean connected = false;

  private CookieProvider cookieProvider = null;
  private Authorization authorization = null;
  private Property[] dmsArguments = null;
  /**
   * Maps DMS cookie keys to the cookie strings returned by the server's getAuthorization.
   * getClientAuthorization reads them back when building a document's cookies.
   */
  private Hashtable clientCookies = new Hashtable(11);
  /**
   * Created lazily by addOpenDoc. It holds every document opened or cloned through this object
   * until fileClose or sessionClose removes it.
   */
  private Vector openDocs = null;

  private JobGroup jobGroup = null;
  private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
  /**
   * The last state value actually fired by fireStateChange. It starts empty, and it decides
   * whether later events fire when debug is false.
   */
  private String connectionState = "";

  private UserID collaborationUserID;
  private boolean cookieForwarding = false;
  private Object docExecLock = new Object();
  /**
   * -1 means no collaboration user id is known. While it is -1, fileOpen and onFileOpen leave the
   * collaboration cookie untouched.
   */
  private long userID = -1;
  /**
   * Set by connect(int) and reused by restoreVueConnection, so a reconnect uses the same
   * transport. A restore before any connect passes 0, which selects RMI.
   */
  private int connectionType = 0;

  public ServerControl() {
  }

  public ServerControl(String user, String host) {
    setUser(user);
    setHost(host);
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public Profile getProfile() {
    return profile;
  }

  private Product getProduct() {
    return Product.getProduct();
  }

  public void setJobGroup(JobGroup jobGroup) {
    this.jobGroup = jobGroup;
  }

  public JobGroup getJobGroup() {
    return jobGroup;
  }

  public void setCookieForwarding(boolean cookieForwarding) {
    this.cookieForwarding = cookieForwarding;
  }

  public boolean getCookieForwarding() {
    return cookieForwarding;
  }

  /**
   * Establish a connection.
   */
  public synchronized void connect() throws Exception {
    int connectionType = SOCKET_CONNECTION;
    int schemeIx = host.indexOf(PROTOCOL_SEPARATOR);
    if (schemeIx >= 0) {
      String scheme = host.substring(0, schemeIx);
      if (scheme.equalsIgnoreCase("rmi")) {
        connectionType = RMI_CONNECTION;
        host = host.substring(schemeIx + PROTOCOL_SEPARATOR.length());
      } else if (scheme.equalsIgnoreCase("socket")) {
        connectionType = SOCKET_CONNECTION;
        host = host.substring(schemeIx + PROTOCOL_SEPARATOR.length());
      } else if (scheme.equalsIgnoreCase("direct")) {
        connectionType = DIRECT_CONNECTION;
        host = host.substring(schemeIx + PROTOCOL_SEPARATOR.length());
      } else {
        try {
          new URL(host);
          connectionType = SERVLET_CONNECTION;
        } catch (MalformedURLException ex) {
          // Not a URL.  Just a bare server name
        }
      }
    }
    connect(connectionType);
  }

  /**
   * Establish a connection of the given type.
   */
  public synchronized void connect(int connectionType) throws Exception {
    // Stored before the transport is built, so restoreVueConnection reconnects with this type even
    // if this attempt fails.
    this.connectionType = connectionType;
    ConnectionBase connection;
    switch (connectionType) {
      case SERVLET_CONNECTION:
        connection = new UrlConnection(getJobGroup(), getHost());

        // Provider cookies are merged only for the servlet transport, and only when cookie
        // forwarding has been turned on.
        CookieProvider cookieProvider = getCookieProvider();
        if (cookieProvider != null && getCookieForwarding()) {
          ((UrlConnection) connection).mergeCookies(cookieProvider.getCookies());
        }
        break;

      case SOCKET_CONNECTION:
        connection = new SocketConnection(getJobGroup(), getHost());
        break;

      case DIRECT_CONNECTION:
        connection = new DirectConnection(getJobGroup(), getHost());
        break;

      default:
        connection = new RmiConnection(getJobGroup(), getHost());
        break;
    }

    // readCookie returns "" for both names when there is no provider. The values are handed to the
    // new ServerConnector.
    String serverName = readCookie(SERVER_COOKIE);
    String sessionID = readCookie(SESSION_COOKIE);

    // With a previous connector and no usable server-name cookie, the old connector's host name is
    // reused. The old connector is then shut down before the new one is built.
    if (vueConnection != null) {
      if (serverName == null || serverName.trim().length() < 1) {
        serverName = vueConnection.getHostName();
      }

      vueConnection.shutdown();
    }

    try {
      // If the connector cannot be built, the raw transport is disconnected and its job cancelled
      // before the exception is rethrown. In that case vueConnection still refers to the previous,
      // already shut-down connector, and the connected flag is left as it was.
      vueConnection = new ServerConnector(connection, getHost(), serverName, sessionID);
    }
    catch (Exception ex) {
      Messages.msg("Disconnecting from central server ", ex);
      connection.disconnect();
      connection.cancelJob();
      throw ex;
    }

    // Reached only on success. It saves the new connector's host name as the server cookie and
    // marks the object connected.
    storeCookie(SERVER_COOKIE);
    setConnected(true);
  }

  /**
   * @return true when the last connection made is a direct (in-process) one
   */
  public boolean isDirectConnection() {
    return connectionType == DIRECT_CONNECTION;
  }

  /**
   * Shuts the connection to the server down; a later call restores it only while the session may
   * be restored.
   */
  public synchronized void disconnect() {
    // Clearing the flag means the next getVueConnection or exec reconnects through
    // restoreVueConnection, unless restore is disabled or the session is closed.
    if (vueConnection != null) {
      vueConnection.shutdown();
    }
    setConnected(false);
  }

  public SessionID getSessionID() {
    synchronized (sessionLock) {
      return sessionID;
    }
  }

  private void setSessionID(SessionID id) {
    synchronized (sessionLock) {
      sessionID = id;
    }
  }

  public void setClbSessionID(CollaborationSessionID id) {
    synchronized (sessionLock) {
      // Does nothing until sessionOpen has stored a session id.
      if (sessionID != null) {
        sessionID.setClbSessionID(id);
      }
    }
  }

  public final String getConnectionHost() {
    if (vueConnection != null) {
      return vueConnection.getHostName();
    }
    return null;
  }

  /**
   * Create an array for an exec that has a session and document id
   * array.
   *
   * @param sessionID The session id to insert at the front.
   * @param docID The document id to insert at the front.
   * @param objects The array of objects to append.
   * @return The resulting array.
   */
  private static final Object[] withSessionAndDoc(SessionID sessionID, DocID docID, Object[] objects) {
    // The session id goes at index 0 and the document id at index 1, followed by the caller's
    // arguments. For example, {a, b} becomes {sessionID, docID, a, b}, and null becomes
    // {sessionID, docID}.
    int docSessLen = 2;

    if (objects != null) {
      docSessLen += objects.length;
    }

    Object[] retVal = new Object[docSessLen];
    retVal[0] = sessionID;
    retVal[1] = docID;

    if (objects != null) {
      System.arraycopy(objects, 0, retVal, 2, objects.length);
    }

    return retVal;
  }

  /**
   * Create an array for an exec that has only a session id.
   *
   * @param sessionID The session id to insert at the front.
   * @param objects The array of objects to append.
   * @return The resulting array.
   */
  private static final Object[] withSession(SessionID sessionID, Object[] objects) {
    Object[] argav=null;
    // null args give {sessionID}, and {x} gives {sessionID, x}. The caller's array is copied, not
    // changed.
    if (objects != null) {
      argav = new Object[objects.length + 1];
      argav[0] = sessionID;
      System.arraycopy(objects, 0, argav, 1, objects.length);
    }
    else argav = new Object[] {
        sessionID
    };

    return argav;
  }

  /**
   * Test to see if session has been closed and throw an exception
   * when that is the case.
   */
  private void checkSession() throws VueRemoteException {
    // Every exec path calls this first, so any call made after sessionClose fails with this
    // exception rather than reaching the connector.
    if (isSessionClosed()) {
      throw new VueRemoteException("Attempt to access server after closing session");
    }
  }

  public Object getDocExecLock() {
    return docExecLock;
  }


  /**
   * Execute a remote method that has a session id and document id
   * arguments.
   */
  public Object exec(String method, DocID docID, Object[] args) throws VueRemoteException {
    // Checks the session first, then builds the arguments, then gets the connector.
    // ensureConnection may reconnect and reopen the session before the call goes out.
    checkSession();
    Object[] sessionArgs = ServerControl.withSessionAndDoc(getSessionID(), docID, args);
    return getVueConnectionInternal(true).exec(method, sessionArgs);
  }

  /**
   * Execute a remote method that has a session id argument.
   */
  private final Object exec(String method, Object[] args) throws VueRemoteException {
    // Uses operation type 0 and allows a restore. Internal profile, file and user calls all go
    // through here.
    return exec(0, method, args);
  }

  /**
   * Execute a remote method that has a session id argument.
   */
  public final Object exec(int op, String method, Object[] args) throws VueRemoteException {
    return exec(op, method, args, true);
  }

  /**
   * Execute a remote method that has a session id argument.
   */
  public final Object exec(int op, String method, Object[] args, boolean allowReset) throws VueRemoteException {
    checkSession();
    Object[] sessionArgs = ServerControl.withSession(getSessionID(), args);
    // allowReset reaches restoreVueConnection as its debug flag. false does not stop a reconnect;
    // it only mutes state events unless the last fired state was SERVER_DOWN or SERVER_RECONNECT.
    return getVueConnectionInternal(allowReset).exec(op, method, sessionArgs);
  }

  /**
   * Execute a batch of remote methods on a document.
   *
   * @param docID The document id
   * @param methods The list of methods to execute.
   *	Each method has a name and argument array.
   * @return An array of return values.
   */
  public Object[] batchExec(DocID docID, RemoteMethod[] methods) throws VueRemoteException {
    // Changes the caller's array in place: each entry is replaced by a new RemoteMethod whose
    // arguments start with the session id and document id. The replies come back in the same order
    // as the methods.
    checkSession();

    if (methods == null) {
      throw new IllegalArgumentException("Method array is null");
    }

    SessionID sessionID = getSessionID();
    for (int i = 0; i < methods.length; i++) {
      RemoteMethod method = methods[i];
      methods[i] = new RemoteMethod(method.getName(), withSessionAndDoc(sessionID, docID, method.getArguments()));
    }

    return getVueConnectionInternal(true).batchExec(methods);
  }

  /**
   * The implementation method of batchExec() that delegates to the connection
   * object.
   * @param methods An array of batched methods.
   */
  private Object[] batchExec(RemoteMethod[] methods) throws VueRemoteException {
    // Same in-place rewrite as the public batchExec, but with only the session id in front.
    // sessionConfigure uses it.
    checkSession();
    if (methods == null) {
      throw new IllegalArgumentException("Method array is null");
    }

    SessionID sessionID = getSessionID();
    for (int i = 0; i < methods.length; i++) {
      RemoteMethod method = methods[i];
      methods[i] =
          new RemoteMethod(method.getName(), withSession(sessionID, method.getArguments()));
    }
    return getVueConnectionInternal(true).batchExec(methods);
  }

  /**
   * Execute a remote method asynchronously.
   * @param op One of the operation type constants.
   * @param methodName The DMS service.
   * @param args The arguments for the service.
   */
  public ChannelResponse execAsync(int op, String methodName, Object[] args) throws VueRemoteException {
    // Returns at once with a ChannelResponse that the caller polls or waits on, as
    // fileOpenOnServer does.
    checkSession();
    Object[] sessionArgs = ServerControl.withSession(getSessionID(), args);
    return getVueConnectionInternal(true).execAsync(op, methodName, sessionArgs);
  }

  /**
   * Execute a remote method in a cancelable connection.
   */
  public Object execCancelable(int op, String method, DocID docID, Object[] args, Cancelable task)
      throws VueRemoteException {
    // Arguments are built as in exec(String, DocID, Object[]). The Cancelable is passed on so the
    // connector can stop the call.
    checkSession();
    Object[] sessionArgs = ServerControl.withSessionAndDoc(getSessionID(), docID, args);
    return getVueConnectionInternal(true).exec(op, method, sessionArgs, task);
  }

  public RemoteInputStream getRemoteInputStream(ObjectID objectID) throws VueRemoteException {
    // Unlike the exec variants, the stream getters do not call checkSession, though they may still
    // trigger a restore through ensureConnection.
    return getVueConnectionInternal(true).getInputStream(objectID);
  }

  public RemoteOutputStream getRemoteOutputStream(ObjectID objectID) throws VueRemoteException {
    return getVueConnectionInternal(true).getOutputStream(objectID);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.addPropertyChangeListener(listener);

  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.removePropertyChangeListener(listener);
  }

  /**
   * Verify a connection to the server.
   */
  private boolean isServerUp() {
    int i = 0;
    boolean isServerUpResult;
    try {
      // Any VueRemoteException from the state query counts as the server being down, which makes
      // restoreVueConnection rebuild the connection.
      isServerUpResult = vueConnection.serverGetState();

    } catch (VueRemoteException ex) {
      Messages.debugMsg(1, "Exception when trying to connect.", ex);
      isServerUpResult = false;
    }
    return isServerUpResult;
  }

  /**
   * Verify the connection to the session.
   */
  private boolean isSessionActive() {
    try {
        // Calls the connector directly. Going through exec would reenter ensureConnection while
        // connected is false, which would start another restore. Only a reply of exactly
        // Boolean.TRUE counts as active; null, false, other values and exceptions all mean
        // inactive.
        Object retVal = vueConnection.exec("sessionGetState", new Object[] {getSessionID()});
        if (!Boolean.TRUE.equals(retVal)) {
            return false;
        }
    } catch (VueRemoteException ex) {
      Messages.debugMsg(1, "Exception when trying to get session state.", ex);
      return false;
    }

    return true;
  }

  public void setRestorable(boolean restorable) {
    // Stored before getVueConnection runs, so a restore attempted there already sees the new
    // value. setRestorable(false) skips that restore.
    this.restorable = restorable;
    // getVueConnection may itself try a restore first, and it returns null when not connected, in
    // which case no connector is updated.
    ServerConnector vc = this.getVueConnection();
    if (vc != null) {
      vc.setNonRestorable(!restorable);
    }
  }

  public boolean isRestorable() {
    return this.restorable;
  }

  private void setConnected(boolean connected) {
    this.connected = connected;
  }

  private boolean isConnected() {
    return this.connected;
  }

  public synchronized boolean restoreVueConnection() {
    // Passes debug=true, so every state change of the restore is fired to listeners.
    return restoreVueConnection(true);
  }


  private void fireStateChange(String propertyName, String oldValue, String newValue, boolean debug) {

    // Always fire while the server is down or reconnecting

    boolean fire = debug;
    if (connectionState != null && connectionState.equals("SERVER_DOWN")) {
       fire = true;
    } else if (connectionState != null && connectionState.equals("SERVER_RECONNECT")) {
       fire = true;
    }

    if (fire) {
      propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
      connectionState = newValue;
    }
  }


  public synchronized boolean restoreVueConnection(boolean debug) {
    // Returns false without touching anything while restore is disabled.
    if (!isRestorable())
      return false;

    // Cleared first, so every early false return leaves the flag down and the next
    // ensureConnection tries again.
    setConnected(false);
    boolean connect = false;
    if (!isServerUp()) {
      Messages.msg("Reconnecting to JVueServer.");
      fireStateChange("STATE", "", "SERVER_RECONNECT", debug);

      connect = true;
      try {
        // Rebuilds the transport with the stored type. On success, connect sets the connected flag
        // itself.
        connect(connectionType);
      } catch (Exception ex) {
        Messages.msg("Unable to reconnect, try again later.");
        fireStateChange("ERROR", "", "SERVER_DOWN", debug);
        return false;
      }
      fireStateChange("STATE", "", "SERVER_UP", debug);
    } else if (connectionState.equals("SERVER_DOWN")) {
       fireStateChange("STATE", "", "SERVER_UP", debug);
    }

    // The session is reopened whenever a new connector was just built, or the server reports the
    // current session as inactive. When the server was up, the session state query is skipped only
    // if connect ran.
    if (connect || !isSessionActive()) {
      fireStateChange("STATE", "", "SESSION_REOPEN", debug);
      try {
        // Because the connected flag was cleared above, sessionOpen takes the session id from the
        // session cookie unless connect has just set the flag and a session id is already held.
        sessionOpen();
      } catch (Exception ex) {
        Messages.msg("Unable to re-open session, try again later.", ex);
        fireStateChange("ERROR", "", "SESSION_DOWN", debug);
        return false;

      }
      fireStateChange("STATE", "", "SESSION_UP", debug);
    }

    setConnected(true);
    return true;
  }

  public synchronized ServerConnector getVueConnection() {
    return ensureConnection(true);
  }

  private synchronized ServerConnector ensureConnection(boolean allowReset) {
    // A restore is tried only when the session is open, the flag is down and restore is allowed.
    // If the object is still not connected afterwards, it returns null.
    if (!isSessionClosed() && !isConnected() && isRestorable()) {
      restoreVueConnection(allowReset);
    }

    if (!isConnected()) {
      return null;
    }

    return vueConnection;
  }

  private ServerConnector getVueConnectionInternal(boolean allowReset) throws VueRemoteException {
    // Turns a null connector into a VueRemoteException, so exec callers get an exception rather
    // than a null reference.
    ServerConnector vc = ensureConnection(allowReset);
    if (vc != null) {
      return vc;
    }
    throw new VueRemoteException();
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String sessionGetLastError() {
    String lastError = "";
    try {
      // Returns "" when the call fails. It returns whatever the server sends, including null, when
      // the call succeeds.
      lastError = (String) exec("sessionGetLastError", null);
    } catch (VueRemoteException ex) {
      Messages.debugMsg(10, "Error in sessionGetLastError", ex);
    }
    return lastError;
  }

  public synchronized void sessionOpen() throws Exception {
    String cookieId = null;
    // The collaboration cookie supplies the user id. A missing cookie reaches Long.parseLong as
    // null, which throws NumberFormatException, so the id becomes -1, as it does for non-numeric
    // text.
    CookieProvider cookieProvider = getCookieProvider();
    if (cookieProvider != null) {
      Messages.debugMsg("Cookies at startup: " + (cookieProvider.getCookies() != null ? "[hidden]" : "none"));
      try {
        cookieId = cookieProvider.getCookie(COLLABORATION_COOKIE);
      }
      catch (Exception ex) {
        Messages.debugMsg("Failed to get cookie", ex);
      }
    }

    try {
      setUserID(Long.parseLong(cookieId));
    } catch (Exception ex) {
      Messages.debugMsg("Cannot read id on session open - set id to -1");
      setUserID(-1);
    }

    SessionID sessionID = getSessionID();
    // The held session id is reused only when connected and present. Otherwise the session cookie
    // is parsed: "42" gives SessionID(42), and an empty or non-numeric cookie gives null.
    if (!isConnected() || sessionID == null) {
      String sessionIdCookie = readCookie(SESSION_COOKIE);
      if (sessionIdCookie != null && sessionIdCookie.length() > 0) {
        try {
          sessionID = new SessionID(Long.parseLong(sessionIdCookie));
        }
        catch (NumberFormatException ex) {
          Messages.debugMsg("Failed to parse session ID: " + sessionIdCookie, ex);
          sessionID = null;
        }
      }
      else {
        sessionID = null;
      }
    }

    String userNameForSession = getUser();
    String userNameForOS;
    try {
      userNameForOS = System.getProperty("user.name");
    } catch (Exception ex) {
      Messages.debugMsg("Failed to get OS user name", ex);
      userNameForOS = userNameForSession;
    }

    // Stays "" when the local address cannot be resolved, and the open request is still sent.
    String ip = "";
    try {
      ip = InetAddress.getLocalHost().getHostAddress();
    }
    catch (Exception ex) {
      Messages.error("Failed to get local host address", ex);
    }

    // Goes directly to the connector, since exec would call ensureConnection, which may in turn
    // start a restore.
    sessionID = (SessionID) vueConnection.exec("sessionOpen", new Object[] {
        sessionID, userNameForSession, userNameForOS, ip
    });

    // Stored before the check so that the exec calls in sessionConfigure carry it. A null or
    // null-session reply is treated as the license limit being reached.
    setSessionID(sessionID);

    if (sessionID == null || sessionID.isNullSessionID()) {
      Messages.fatalError("License Overloaded");
      throw new Exception("ERROR_LICENSEOVERLOAD");
    }

    // Configuration needs the new session id. The session cookie is written only after
    // configuration succeeds, so a failed configure leaves the old cookie in place.
    sessionConfigure();
    storeCookie(SESSION_COOKIE);
  }

  public CookieProvider getCookieProvider() {
    return cookieProvider;
  }

  public void setCookieProvider(CookieProvider cookieProvider) {
    this.cookieProvider = cookieProvider;
  }

  private void reportCookieDisallowed() {
    Messages.error("Cookie access has been disallowed.");
  }

  private String readCookie(String cookieName) {
    CookieProvider cookieProvider = getCookieProvider();
    // Only the session and server cookie names are read. Any other name, or a missing provider,
    // yields "". A null session cookie becomes "", while the server cookie is returned as the
    // provider gives it, null included. An IOException for the server cookie returns "".
    String sessionID = "";
    if (SESSION_COOKIE.equals(cookieName) && cookieProvider != null) {
      try {
        sessionID = cookieProvider.getCookie(cookieName);
      } catch (IOException ex) {
        reportCookieDisallowed();
      }
      if (sessionID == null) {
        sessionID = "";
      }
    }

    if (SERVER_COOKIE.equals(cookieName) && cookieProvider != null) {

      try {
        return cookieProvider.getCookie(cookieName);
      } catch (IOException ex) {
        reportCookieDisallowed();
        return sessionID;
      }
    }
    return sessionID;
  }

  private void storeCookie(String cookieName) {
    CookieProvider cookieProvider = getCookieProvider();
    if (cookieProvider == null) {
      return;
    }

    // The session cookie holds the numeric session id and the server cookie holds the connector's
    // host name; any other name writes "". The provider is written only when the value differs
    // from what it already holds.
    String cookie = "";
    if (SESSION_COOKIE.equals(cookieName) && getSessionID() != null) {
      cookie = "" + getSessionID().getSessionID();
    }
    if (SERVER_COOKIE.equals(cookieName)) {
      cookie = vueConnection.getHostName();
      if (cookie == null) {
        cookie = "";
      }
    }

    try {
      if (!cookie.equals(cookieProvider.getCookie(cookieName))) {
        cookieProvider.setCookie(cookieName, cookie);
      }
    } catch (IOException ex) {
      reportCookieDisallowed();
    }
  }

  private final void setCachedAuthorization(Authorization auth) {
    this.authorization = auth;
  }

  private final Authorization getCachedAuthorization() {
    return authorization;
  }

  private final Authorization getOrCreateAuthorization() {
    // A new Authorization built from the provider's cookies is returned but not cached. It stays
    // null when reading cookies throws IOException.
    Authorization auth = getCachedAuthorization();
    if (auth == null) {
      try {
        CookieProvider cookieProvider = getCookieProvider();
          auth = new Authorization(cookieProvider != null ? cookieProvider.getCookies() : null);
      }
      catch (IOException ex) {
        reportCookieDisallowed();
      }
    }
    return auth;
  }

  public void setDMSArguments(Property[] dmsArguments) {
    this.dmsArguments = dmsArguments;
  }

  public Property[] getDMSArguments() {
    return dmsArguments;
  }

  /**
   * Does nothing.
   */
  public synchronized void sessionRevise(WIN_INIENTRY entries[]) throws VueRemoteException {
  }

  public synchronized void sessionRevise(WIN_INIENTRY entry) throws VueRemoteException {
  }

  public synchronized void sessionRevise(String section, String name, String value) throws
      VueRemoteException {
  }

  public boolean isSessionClosed() {
    return sessionClosed;
  }

  public void setCollaborationUserID(UserID userID) {
    this.collaborationUserID = userID;
  }

  public UserID getCollaborationUserID() {
    return this.collaborationUserID;
  }

  public synchronized void sessionClose() throws VueRemoteException {
    // Set first, so any exec issued from here on is rejected by checkSession.
    sessionClosed = true;

    DocID[] openDocs = null;
    // Open documents are copied out and the list is emptied, so the server gets the ids while the
    // local list starts over. An empty array is sent when none are open.
    if (this.openDocs!= null && this.openDocs.size() > 0) {
      openDocs = new DocID[this.openDocs.size()];
      this.openDocs.copyInto(openDocs);
      this.openDocs.removeAllElements();
    }
    else {
      openDocs =new DocID[0];
    }

    Object[] args = new Object[] {
                    getSessionID(), getCollaborationUserID(),
                    getProfile().getModifiedSections(), openDocs};
    // Uses the connector directly, because exec would now fail checkSession. The response is not
    // awaited.
    vueConnection.execAsync(
            0,
            "sessionClose",
            args);
  }

  /**
   * Get the specified GUI file from the cache, the resources or the server
   *
   * @param guiFileName Relative path
   * @return the GUI file contents in a String
   */
  public synchronized String sessionGetUI(String guiFileName) throws VueRemoteException {
    // Lookup order is: the cache keyed by host plus name, then a classpath resource with a leading
    // slash, then the server. A found result is cached. For example, host "srv:1099" and name
    // "ui/main.gui" give the key "srv:1099ui/main.gui" and the resource "/ui/main.gui". Resource
    // bytes are decoded with the platform default charset.
    String guiFile = null;
    byte[] guiFileBytes = null;
    if (guiFileName != null && guiFileName.trim().length() > 0) {
      String key = getHost() + guiFileName;
      guiFile = (String) uiCache.get(key);
      if (guiFile == null) {
        String resourcePath = guiFileName.startsWith("/") ? guiFileName : "/" + guiFileName;
        try {
          guiFileBytes = Resources.getBytes(resourcePath);
        }
        catch (Exception ex) {
        }

        if (guiFileBytes != null) {
          guiFile = new String(guiFileBytes);
        }
        if (guiFile==null){
            guiFile = getUIFromServer(guiFileName);
        }
        if (guiFile!=null){
            uiCache.put(key, guiFile);
        }
      }
    }

    // Reached for a null or blank name, or when every source came back empty. The bundled default
    // GUI resource is tried, and the server is asked once more only if that is also missing.
    if (guiFile == null) {
      try {
        guiFileBytes = Resources.getBytes("/com/melsanor/vueframe/resources/JVue.gui"); //get default gui
      }
      catch (IOException ex) {
        Messages.error("Failed to get default GUI file", ex);
      }
      if (guiFileBytes == null) {
        guiFile = null;
      }
      else {
        guiFile = new String(guiFileBytes);
      }
    }
    if (guiFile == null) {
      guiFile = getUIFromServer(guiFileName);
    }
    return guiFile;
  }

  /**
   * Get the gui file from the server.
   */
  private String getUIFromServer(String guiFileName) throws VueRemoteException {
    byte[] guiFileBytes = null;
    // The server sends the file gzip-compressed. A null reply or a failed decompression gives
    // null.
    guiFileBytes = gunzip((byte[]) exec("sessionGetUI", new Object[] {
                          guiFileName}));
    if (guiFileBytes == null) {
      return null;
    }
    return new String(guiFileBytes);
  }

  private byte[] gunzip(byte[] zipped) {
    if (zipped == null) {
      return null;
    }

    try {
      // Decompresses in 100000-byte chunks into a growing buffer, stopping when read returns -1 or
      // 0. An IOException gives null.
      final int bufSize = 100000;
      GZIPInputStream gzipStream = new GZIPInputStream(new ByteArrayInputStream(zipped), bufSize);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[bufSize];
      int len = gzipStream.read(buf, 0, bufSize);
      do {
        bos.write(buf, 0, len);
        len = gzipStream.read(buf, 0, bufSize);
      }
      while (len != -1 && len != 0);
      gzipStream.close();
      bos.close();

      return bos.toByteArray();
    }
    catch (IOException ex) {
      Messages.debugMsg("Cannot unzip gui data", ex);
      return null;
    }
  }

  /**
   * Synchronize the session profile with the server.
   */
  private synchronized void sessionConfigure() throws VueRemoteException {

    // Sends three calls in one batch: read the whole profile (null entries), send the OS info and
    // public key, and set the authorization. publicKey stays null if the decrypter fails, and the
    // batch is still sent.
    WIN_INIENTRY[] osInfoEntries = getOsInfoEntries();

    byte[] publicKey = null;
    try {
      publicKey = Crypto.getDecrypter().getPublicKey();
    }
    catch (Exception ex) {
      Messages.error("Failed to get decrypter", ex);
    }

    Authorization auth = getOrCreateAuthorization();
    Object[] result = batchExec(new RemoteMethod[] {
        new RemoteMethod("sessionReadProfile", new Object[] {
            null
        }),
        new RemoteMethod("sessionRevise", new Object[] {
            osInfoEntries, publicKey
        }),
        new RemoteMethod("setAuthorization", new Object[] {
            auth
        })
    });
    // result[0], if it holds profile entries, is merged into the local Profile; the Memory
    // profile's entries are passed to getValue, and the combined Profile is written back to
    // Memory. result[1], if it is a byte[][], initialises the Product. result[2] is ignored, and
    // any other result length only logs an error.
    if (result != null && result.length == 3) {
      Object obj = result[ 0];
      if (obj instanceof WIN_INIENTRY[]) {

        WIN_INIENTRY[] serverEntries = (WIN_INIENTRY[]) obj;
        getProfile().add(serverEntries);
        WIN_INIENTRY[] clientEntries = Memory.getProfile();
        getProfile().getValue(clientEntries);
        Memory.setProfile(getProfile());
      }
      Object result1 = result[ 1];
      if (result1 instanceof byte[][]) {
        getProduct().init( (byte[][]) result1);
      }
    }
    else {
      Messages.error("Failed to read profile");
    }
  }


  /**
   * Profile entries about the client operating system and Java runtime.
   */
  private WIN_INIENTRY[] getOsInfoEntries() {
    try {
      // Five entries with OS name, arch and version plus Java vendor and version. If the local
      // host lookup throws, null is returned and no OS info is sent.
      InetAddress.getLocalHost();
      return new WIN_INIENTRY[] {
          new WIN_INIENTRY("OS", "NAME",
                           System.getProperty("os.name")),
          new WIN_INIENTRY("OS", "ARCH",
                           System.getProperty("os.arch")),
          new WIN_INIENTRY("OS", "VER",
                           System.getProperty("os.version")),
          new WIN_INIENTRY("JAVA", "VENDOR",
                           System.getProperty("java.vendor")),
          new WIN_INIENTRY("JAVA", "VER",
                           System.getProperty("java.version"))
      };
    }
    catch (Exception ex) {
    }

    return null;
  }

  /**
   * Write an array of profile entries synchronously to the server.
   */
  public synchronized void sessionWriteProfile(WIN_INIENTRY entries[]) throws VueRemoteException {
    // Synchronous, and goes through checkSession and a possible restore like every exec call.
    exec("sessionWriteProfile", new Object[] {
         entries
    });
  }


  public synchronized void sessionWriteProfile(WIN_INIENTRY entry) throws VueRemoteException {
    sessionWriteProfile(new WIN_INIENTRY[] {
                        entry
    });
  }

  public synchronized void sessionWriteProfile(String section, String name, String value) throws
     VueRemoteException {
    sessionWriteProfile(new WIN_INIENTRY[] {
                        new WIN_INIENTRY(section, name, value)
    });
  }

  public synchronized byte[] fileGetGL4JavaLibrary(String downloadName, String osName,
                                                   String osVersion, String osArch) throws
      VueRemoteException {
    return (byte[]) exec("fileGetGL4JavaLibrary", new Object[] {
                         downloadName, osName, osVersion, osArch
    });
  }

  public synchronized byte[] fileGetOpenGLLibrary(String downloadName, String osName,
                                                  String osVersion, String osArch) throws
      VueRemoteException {
    return (byte[]) exec("fileGetOpenGLLibrary", new Object[] {
                         downloadName, osName, osVersion, osArch
    });
  }


  /**
   * Read array of profile entries and update local profile.
   */
  public synchronized void sessionReadProfile(WIN_INIENTRY entries[]) throws VueRemoteException {
    // Values are cleared before sending, so the server fills them in. The reply is merged into the
    // Profile and then copied back by index, so the reply must hold at least as many entries, in
    // the same order, whenever entries is not null.
    if (entries != null) {
      for (int i = 0; i < entries.length; ++i) {
        entries[ i].setValue(null);
      }
    }
    WIN_INIENTRY[] returnedEntries = (WIN_INIENTRY[]) exec("sessionReadProfile", new Object[] {
        entries
    });
    getProfile().add(returnedEntries);
    if (entries != null && returnedEntries != null) {
      for (int i = 0; i < entries.length; ++i) {
        entries[ i].setValue(returnedEntries[ i].getValue());
      }
    }
  }

  public synchronized void sessionReadProfile(WIN_INIENTRY entry) throws VueRemoteException {
    sessionReadProfile(new WIN_INIENTRY[] {
                       entry
    });
  }

  public synchronized String sessionReadProfile(String section, String name, String defValue) throws
     VueRemoteException {
    // The array version clears the default from the entry before asking the server, so defValue
    // matters here only as the fallback passed to Profile.getString.
    sessionReadProfile(new WIN_INIENTRY(section, name, defValue));
    return getProfile().getString(section, name, defValue);
  }

  public void setAuthorization(DocID docID, Authorization auth) throws VueRemoteException {
    // Merges client cookies into auth, sends them, then asks the server for its own cookies for
    // the document. If the server has any, that Authorization replaces the merged one in the
    // cache.
    Authorization clientAll = getClientAuthorization(docID, auth);
    exec("setAuthorization", new Object[] {
         docID, clientAll
    });

    Authorization serverAuth = getServerAuthorization(docID, clientAll);
    if (serverAuth != null) {
      clientAll = serverAuth;
    }
    setCachedAuthorization(clientAll);
  }

  public void setMarkupAuthorization(DocID docID, Authorization auth) throws VueRemoteException {
    // Sends the authorization exactly as given; it is neither merged with cookies nor cached.
    exec("setAuthorization", new Object[] {
         docID, auth
    });
  }

  public boolean fileExist(DocID docID) {
    try {
      Authorization clientAll = getClientAuthorization(docID, null);
      // Uses the document exec variant, so the server receives the session id, document id and
      // client authorization. Any remote error triggers a full restore with events, and the method
      // returns false.
      Boolean exists = (Boolean) exec("fileExists", docID, new Object[] {
                                      clientAll
      });
      return exists.booleanValue();
    }
    catch (VueRemoteException ex) {
      restoreVueConnection();
      return false;
    }
  }

  public boolean fileExist(String fileName) {
    // A null or blank name returns false without contacting the server.
    if ((fileName == null) || (fileName.trim().equals(""))) {
      return false;
    }
    DocID docID = new DocID(fileName);
    return fileExist(docID);
  }

  public OutputStream sessionUpload(PAN_CtlFileInfo fileInfo) throws VueRemoteException {
    return sessionGetServerOutputStream(fileInfo);
  }

  public PAN_CtlFileInfo sessionPrepareUpload(PAN_CtlFileInfo fileInfo) throws VueRemoteException {
    return sessionGetFileCacheInfo(fileInfo);
  }

  public OutputStream sessionGetServerOutputStream(PAN_CtlFileInfo fileInfo) throws
      VueRemoteException {
    // The server returns an ObjectID for a remote stream, which is wrapped as a plain OutputStream
    // for the upload.
    RemoteOutputStream remoteStream =
        getRemoteOutputStream( (ObjectID) exec("sessionGetServerOutputStream", new Object[] {
        fileInfo}));
    return new ServerOutputStream(remoteStream);
  }

  public PAN_CtlFileInfo sessionGetFileCacheInfo(PAN_CtlFileInfo fileInfo) throws VueRemoteException {
    return (PAN_CtlFileInfo) exec("sessionGetFileCacheInfo", new Object[] {
                                  fileInfo});
  }

  public byte[] sessionDownloadServerFile(String fileName, Object[] cmd) throws
      VueRemoteException {
    return (byte[]) exec("sessionDownloadServerFile", new Object[] {
                         fileName, cmd});
  }

  /**
   * Open a file using a background task with possible intermediate
   * callbacks.
   */
  private final DocID fileOpenOnServer(DocID docID, Authorization auth, String openMode,
                                       WIN_INIENTRY convertParams[]) throws VueRemoteException {

    // Starts fileOpen asynchronously. It then waits on the task's monitor in 500 ms steps, calling
    // getPartialResults after each empty wait so the server can deliver intermediate callbacks.
    // The loop exits only once isResultSet returns true, and interrupts are ignored.
    ChannelResponse task = execAsync(0, "fileOpen", new Object[] {
                                     docID, auth, openMode, convertParams});

    boolean resultAvailable;
    long maxWait = 500; // Wait for .5 second at a time

    do {
      synchronized (task) {
        resultAvailable = task.isResultSet();

        if (!resultAvailable) {
          try {
            task.wait(maxWait);
          }
          catch (InterruptedException ex) {
          }
        }

      }

      if (!resultAvailable) {

        // Retrieve intermediate results

        exec("getPartialResults", new Object[] {null, null});
      }

    }
    while (!resultAvailable);

    // The DocID class is loaded once and kept in the static docIDClass field, then passed to
    // getResult.
    return(DocID) task.getResult(docIDClass == null ? docIDClass =
                                 loadClass("com.melsanor.core.DocID") : docIDClass);
  }

  /**
   * Read the cookies for the given file from the server.
   *
   * @param id The file document id.
   * @return The subset cookie string for the file.
   */
  private final String getAuthorizationOnServer(DocID id) throws VueRemoteException {
    // Arguments are built by hand (session id, then document id). It does not call checkSession,
    // but it still goes through ensureConnection.
    Object[] args = new Object[] {getSessionID(), id};
    return (String) getVueConnectionInternal(true).exec("getAuthorization", args);
  }

  public Authorization getClientAuthorization(DocID docID, Authorization auth) {

    String oldCookies = null;
    Property[] properties = null;

    // Cookies come from auth when it carries any. Only when they are missing does this read the
    // provider's cookies and the saved server cookie for this document's DMS index. docID must not
    // be null.
    if (auth != null) {
      oldCookies = auth.getCookie();
      properties = auth.getEntries();
    }

    String dmsKey = DMS_COOKIE_PREFIX + docID.getDMSIndex();
    String dmsCookies = null;

    if (oldCookies == null && getCookieProvider() != null) {
      try {
        oldCookies = getCookieProvider().getCookies();
        Messages.debugMsg(50, "cookies = " + (oldCookies != null ? "[hidden]" : "none"));
      }
      catch (
          IOException ex) {
        reportCookieDisallowed();
      }

      dmsCookies = (String) clientCookies.get(dmsKey);
    }

    CookieManager cm = new CookieManager(oldCookies);
    if (dmsCookies != null) {
      cm.setCookie(dmsKey, dmsCookies);
    }

    // When auth carries entries, the DMS cookie is left out of the result. For DMS documents the
    // saved copy in clientCookies is also removed, so the next call without entries no longer adds
    // it.
    if (properties != null) {
      if (docID.isDMS()) {
        clientCookies.remove(dmsKey);
      }

      cm.removeCookie(dmsKey);
    }
    auth = new Authorization(cm.getCookieString(), properties);

    // The current DMS arguments are attached to every Authorization built here.
    auth.setDMSArguments(getDMSArguments());
    return auth;
  }

  private Authorization getServerAuthorization(DocID docID, Authorization clientAuth) throws
      VueRemoteException {
    String serverCookies = getAuthorizationOnServer(docID);

    Messages.debugMsg("Authorization cookies from server: " + (serverCookies != null ? "[hidden]" : "none"));

    // The server's cookie string is saved under the document's DMS key for later
    // getClientAuthorization calls. The returned Authorization carries only the merged cookie
    // string, without clientAuth's entries or DMS arguments.
    if (serverCookies != null) {

      // Remember the server's cookies under the document's DMS key

      String dmsKey = DMS_COOKIE_PREFIX + docID.getDMSIndex();
      clientCookies.put(dmsKey, serverCookies);

      CookieManager cm = new CookieManager(clientAuth.getCookie());
      cm.setCookie(dmsKey, serverCookies);
      return new Authorization(cm.getCookieString());
    }

    return null;
  }

  public DocID fileOpen(DocID docID,
                        Authorization auth,
                        String openMode) throws VueRemoteException {
    auth = getClientAuthorization(docID, auth);
    // Sends only the modified profile sections, then clears the modified flag so the next open
    // carries only later changes.
    DocID result = fileOpenOnServer(docID, auth, openMode, getProfile().getModifiedSections());
    getProfile().setModified(false);

    // The server is asked for cookies for the returned document even when it is null; getDMSIndex
    // is called only if the server returns a cookie string.
    Authorization serverAuth = getServerAuthorization(result, auth);
    if (serverAuth != null) {
      auth = serverAuth;
    }

    setCachedAuthorization(auth);

    if (result != null) {
      addOpenDoc(result);
    }

    CookieProvider cookieProvider = getCookieProvider();
    if (cookieProvider != null) {
      try {
        // The collaboration cookie is written only once a user id is known, that is, when it is
        // not -1.
        if (userID != -1) {
          cookieProvider.setCookie(COLLABORATION_COOKIE, userID + "");
        }
      }
      catch (IOException ex) {
        Messages.debugMsg("Failed to get cookie", ex);
      }

    }

    return result;
  }

  /**
   * Perform client side processing when a file was opened on the server.
   * @param docID The opened file.
   * @param authorization The client authorization for the file/dms.
   */
  public void onFileOpen(DocID docID, Authorization authorization) throws VueRemoteException {
    // The same steps fileOpen takes after the server call, for documents opened by another path:
    // adopt server cookies, cache the authorization, track the document and refresh the
    // collaboration cookie.
    Authorization serverAuth = getServerAuthorization(docID, authorization);
    if (serverAuth != null) {
      authorization = serverAuth;
    }

    setCachedAuthorization(authorization);

    if (docID != null) {
      addOpenDoc(docID);
    }

    CookieProvider cookieProvider = getCookieProvider();
    if (cookieProvider != null) {
      try {
        if (userID != -1) {
          cookieProvider.setCookie(COLLABORATION_COOKIE, userID + "");
        }
      }
      catch (IOException ex) {
        Messages.debugMsg("Failed to get cookie", ex);
      }

    }
  }

  /**
   * Clones a DMS file on the server.
   */
  public DocID fileClone(DocID docID) throws VueRemoteException {
    // Sent with the session and document ids in front. A non-null clone is tracked, so
    // sessionClose reports it.
    DocID result = (DocID) exec("fileClone", docID, null);

    if (result != null) {
      addOpenDoc(result);
    }

    return result;
  }

  /**
   * Informs the server that a file has been closed.
   */
  public void fileClose(DocID docID) throws VueRemoteException {
    // Only documents tracked here are sent to the server, matched through DocID equality. The
    // close is not awaited, and the document is dropped from the list right away.
    if (openDocs == null || !openDocs.contains(docID)) {
      Messages.debugMsg("Cannot close Document " + docID);
      return;
    }

    execAsync(0, "fileClose", new Object[] {
              docID});

    removeOpenDoc(docID);
  }

  /**
   * Adds a file to the list of open files that are closed when the session
   * is closed.
   */
  private void addOpenDoc(DocID docID) {
    if (openDocs == null) {
      openDocs = new Vector();
    }
    // Duplicates are kept, so a document added twice needs two fileClose calls to leave the list.
    openDocs.addElement(docID);
  }

  /**
   * Removes a file from the list of open files that are closed when the session
   * is closed.
   */
  private boolean removeOpenDoc(DocID docID) {
    if (openDocs == null) {
      return false;
    }

    return openDocs.removeElement(docID);
  }

  public void setUserID(long id) {
    userID = id;
  }

  public long getUserID() {
    return userID;
  }

  public User registerUser(User user) throws VueRemoteException {
    return registerUser(user, false);
  }

  public User registerUser(User user, boolean updateCookies) throws
            VueRemoteException {
    // Runs only when the user id is -1. The id is taken from the collaboration cookie, and becomes
    // -1 when there is no provider, no cookie or an unparsable value. That id is stored as userID,
    // a new User is built with the same name and the local IP, and the string form of the new
    // user's id is written back to the cookie.
    if (user.getID().getID() == -1) {

      long userIdFromCookie = -1;

      CookieProvider cookieProvider = getCookieProvider();
      if (cookieProvider != null) {
        try {
          String userIdStr = cookieProvider.getCookie(COLLABORATION_COOKIE);
          if (userIdStr != null) {
            userIdFromCookie = Long.parseLong(userIdStr);
          }
        } catch (IOException ex) {
          Messages.error("IO Error - Cannot set cookie", ex);
          userIdFromCookie = -1;
        }
        catch (NumberFormatException ex1) {
          Messages.error("Value in cookie not valid", ex1);
          userIdFromCookie = -1;
        }
      }

      setUserID(userIdFromCookie);
      user = new User(userIdFromCookie, user.getName());

      try {
        user.setInetAddress(InetAddress.getLocalHost().getHostAddress());
      }catch (UnknownHostException ex3) {
        Messages.error("Unknow host", ex3);
      }

      if (user != null) {
        if (cookieProvider != null) {
          try {
            cookieProvider.setCookie(COLLABORATION_COOKIE, "" + user.getID());
          }
          catch (IOException ex) {
            Messages.error("Error while setting user id cookie", ex);
          }

        }
      }
    }

    // The flag is sent as a Boolean beside the user. The server's returned User is what callers
    // get back.
    return (User) exec("clbRegisterUser", new Object[] {user,
                       new Boolean(updateCookies)});
  }

  public void unregisterUser(UserID userID) throws VueRemoteException {
    exec("clbUnregisterUser", new Object[] {
         userID});
  }

  public RemoteFileData getServerFiles(RemoteFileData rfd) throws VueRemoteException {
    return (RemoteFileData) exec("sessionGetServerFiles", new Object[] {
                                 rfd});
  }

  public RemoteInputStream sessionFileDownload(DocID docID) throws VueRemoteException {
    ObjectID objectID = (ObjectID) exec("sessionFileDownload", new Object[] {
        docID});

    // Returns null when the server gives no object id for the document.
    if (objectID != null) {
      return getRemoteInputStream(objectID);
    }
    else {
      return null;
    }
  }
  static Class docIDClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      // A missing class becomes an unchecked NoClassDefFoundError with the original exception as
      // its cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    }
  }
}
