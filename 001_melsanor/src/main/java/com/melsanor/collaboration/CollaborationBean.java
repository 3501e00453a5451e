/*
 * Coordinates a viewer's participation in a shared collaboration session: it starts, joins, leaves
 * and closes sessions through a remote service and keeps the viewer's markup layers, view lock and
 * configuration in step with them. Local changes reach the server through a notifier task and
 * dispatchEvents, and remote changes come back through receiveEvents and a polling task. Beans can
 * form a tree. A child shares its root's remote service, job group and session info, forwards
 * outgoing events to the parent, and receives incoming ones through relayEvents. Every event the
 * root sends is mapped by the session sync handler registered for the event's bean ID, and events
 * that are neither message nor state events are recorded in the session check point, which is used
 * for joining and for recovery.
 */
package com.melsanor.collaboration;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.collaboration.event.CollaborationEventBroadcaster;
import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.common.SMConfiguration;
import com.melsanor.core.CheckPoint;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.ClbBeanInfo;
import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteMarkupEntitySpec;
import com.melsanor.core.RemoteMarkupEvent;
import com.melsanor.core.RemoteMessageEvent;
import com.melsanor.core.RemoteStateEvent;
import com.melsanor.core.RemoteViewEvent;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.core.ViewState;
import com.melsanor.core.VueRemoteException;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.JobGroup;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DHighlight;
import com.melsanor.jvue2d.Vue2DSelector;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueSettings;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.SpecialColor;
import com.melsanor.util.InputHandler;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The constructors and most public methods assume the viewer bean already has a server control, a
 * root job group and a markup bean. Remote failures are logged and handed to the session-recovery
 * path instead of being thrown to the caller.
 */
public final class CollaborationBean {

  /* parent */ private CollaborationBean parentBean = null;
  /* children */ private Vector childBeans = null;
  /* id */ private ClbBeanID beanID = ClbBeanID.TOP_LEVEL_ID;
  /* polling task */ private RemoteEventDispatcher pollingTask = null;
  /* notifier task */ private RemoteEventNotifier notifyTask = null;
  /* session */ private CollaborationSessionInfo sessionInfo = null;
  /* events */ private final Vector pendingEvents = new Vector();
  /* user sessions */ private final Vector userSessions = new Vector();
  /* event lock */ private final Object eventLock = new Object();
  /* local events */ private final Vector localEvents = new Vector();
  /* service */ private RemoteSessionService remoteService;
  /* job group */ private JobGroup jobGroup;
  /* events broadcaster */ private CollaborationEventBroadcaster clbEventBroadcaster;
  /* current configuration */ private Configuration configuration = null;
  /* user session token */ private String sessionKey;
  /* changed entities */ private final Vector changedEntities = new Vector();
  /* view locked */ private boolean viewLocked = true;
  /* lock */ private Object viewLock = new Object();
  /* vue bean */ private VueBean vueBean;
  /* markup color */ private Color savedEntityColor = null;
  /* file changing */ private boolean fileChanging = false;
  /* file lock */ private Object fileLock = new Object();
  /* file ready */ private boolean fileReady = true;
  /* view syncer */ private SessionSyncHandler viewSyncer = null;
  /* bean handlers */ private Hashtable beanHandlers = null;
  /* input handler */ private InputHandler inputHandler = null;
  /* beaninfo hashtable */ private Hashtable beanInfos = null;
  /* clbbean id serial */ private static long beanSerial = 0;

  /**
   * Builds a root bean that talks to the server itself, listens for resizes of the viewer, and
   * starts polling at once.
   */
  public CollaborationBean(VueBean vueBean, String sessionKey) throws CollaborationException {
    try {
      this.vueBean = vueBean;
      this.vueBean.addComponentListener(new ViewResizeListener(this));

      // The remote service is created first because the job group and polling below depend on the
      // viewer, and recovery in the catch block needs a service to call.
      remoteService = new RemoteSessionService(getVueBean().getServerControl(), sessionKey);
      clbEventBroadcaster = new CollaborationEventBroadcaster();
      jobGroup = new JobGroup(getVueBean().getRootJobGroup(), "Collaboration", 3, 5);

      viewSyncer = new SessionSyncHandler();
      // Polling starts before any session exists. Later session calls switch the same task between
      // active, idle and suspended modes.
      setPollingEnabled(true);
    } catch (VueRemoteException ex) {
      Messages.error("Failed to create CollaborationBean", ex);
      // When the service itself failed to build there is nothing to recover, so the error is only
      // logged and the bean keeps whatever fields were already set.
      if (remoteService != null) {
        recoverSession(ex);
      }
    }
  }

  /**
   * Builds a child bean. With a null parent only the viewer is stored and the bean stays detached.
   * Otherwise it shares the parent's job group and remote service, and its polling task is never
   * added to the job group, so it receives events only through the parent's relayEvents.
   */
  public CollaborationBean(VueBean vueBean, CollaborationBean parentBean, ClbBeanID beanID) throws CollaborationException {
    this.vueBean = vueBean;
    if (parentBean != null) {
      this.parentBean = parentBean;
      if (beanID != null) { // if no ID supplied, make one...
        // A supplied ID is copied. Without one, createBeanID asks the root bean for a new serial,
        // so sibling IDs created in the same process do not clash.
        this.beanID = new ClbBeanID(beanID);
      } else {
        this.beanID = createBeanID();
      }

      clbEventBroadcaster = new CollaborationEventBroadcaster();
      jobGroup = parentBean.getJobGroup();
      remoteService = parentBean.getRemoteService();

      pollingTask = new RemoteEventDispatcher(this);
      // Registering with the parent may broadcast a bean-info event when the parent is the
      // controller, so the parent link and ID must be set before this call.
      this.parentBean.addChildBean(this);

      viewSyncer = new SessionSyncHandler();
      // The handler is stored in the root's table. The root can then map events stamped with this
      // child's ID using the child's own ID maps.
      putBeanHandler(this.beanID, viewSyncer);
    }
  }

  public ClbBeanID getClbBeanID() {
    return beanID;
  }

  /**
   * Idempotent under the event lock. Enabling twice keeps the first task, and disabling cancels
   * and drops the task so a later enable creates a fresh one.
   */
  private void setPollingEnabled(boolean enable) {
    synchronized (getEventLock()) {
      if (enable) {
        if (pollingTask == null) {
          pollingTask = new RemoteEventDispatcher(this);
          getJobGroup().add(pollingTask);
        } else {
          Messages.debugMsg("Polling already enabled");
        }
      } else {
        if (pollingTask != null) {
          pollingTask.cancel();
          pollingTask = null;
        }
      }
    }
  }

  /**
   * Returns the server's list of active users with the local user moved to index 0 and the others
   * kept in their original order. Child beans ask the root. On a remote failure it returns null
   * after attempting recovery.
   */
  public User[] getActiveUsers() {
    if (getParentBean() != null) {
      return getParentBean().getActiveUsers();
    }

    try {
      // get list of users
      User[] users = getRemoteService().getActiveUsers();

      // our bean's user always goes at the head of the list
      if (users != null) {
        // A linear search by user ID. If the local user is absent, the list is returned exactly as
        // the server sent it.
        int foundIndex = -1;
        for (int idx = 0; idx < users.length; idx++) {
          if (users[idx].getID().equals(getUser().getID())) {
            foundIndex = idx;
            break;
          }
        }
        if (foundIndex != -1) {
          User thisUser = users[foundIndex];
          // Shifts the earlier entries one slot right to open index 0. Example: [A, B, C, D] with
          // the local user C at index 2 becomes [C, A, B, D].
          for (int idx = foundIndex; idx > 0; idx--) {
            users[idx] = users[idx - 1];
          }
          users[0] = thisUser;
        }
      }
      return users;
    } catch (VueRemoteException ex) {
      Messages.error("Failed to getActiveUsers", ex);
      recoverSession(ex);
      return null;
    }
  }

  /**
   * Lists the sessions known to the server. Child beans ask the root, and a remote failure yields
   * null after attempting recovery.
   */
  public CollaborationSessionInfo[] getSessions() {
    if (getParentBean() != null) {
      return getParentBean().getSessions();
    }

    try {
      return getRemoteService().getSessions();
    } catch (VueRemoteException ex) {
      Messages.error("Failed to get sessions", ex);
      recoverSession(ex);
      return null;
    }
  }

  /* Initializes a session for the file currently set in the vue bean.
   *
   * @param sessionID the new session ID
   * @param sessionName the name of the session
   * @param users the list of users, the first one being the host
   * @param allowRecovery session flag passed to the session info
   * @param sessionKey the session key
   * @param sessionData optional session-specific data
   * @param usersWithColor color flags per user
   */
  public void initSession(CollaborationSessionID sessionID, String sessionName, User[] users, boolean allowRecovery, String sessionKey, Object sessionData, boolean[] usersWithColor) {
    // A session cannot start without a loaded document, so the call is logged and ignored. users
    // must hold at least one entry because users[0] becomes the host.
    DocID docID = getVueBean().getDocID();
    if (docID == null) {
      Messages.error("Trying to initiate collaboration session without file set.");
      return;
    }

    // normalizeDocID changes the DocID in place, so the document ID held by the viewer is renamed
    // as well for uploaded files.
    docID = normalizeDocID(docID);
    CollaborationSessionInfo sessInfo = new CollaborationSessionInfo(sessionID, sessionName, docID, users[0], users, allowRecovery, sessionData);
    sessInfo.setColorByUsers(usersWithColor);
    sessInfo.addFile(docID);

    initSession(sessInfo, sessionKey);
  }

  /* Initializes a session from the given session info.
   *
   * @param sessionInfo the session info
   * @param sessionKey the session key
   */
  public void initSession(CollaborationSessionInfo sessionInfo, String sessionKey) {
    // The order matters. The configuration is captured before the server call so resetSessionState
    // can restore it later, and the options check point travels with the request so joiners start
    // with the host's display options.
    try {
      // uploaded files are referenced by name only
      sessionInfo.setDocID(normalizeDocID(sessionInfo.getDocID()));

      // configuration
      configuration = createConfiguration(true, true);
      CheckPoint checkPoint = buildOptionsCheckPoint(configuration);
      sessionInfo.setCheckPoint(checkPoint);

      // init session, get return value
      this.sessionInfo = getRemoteService().initSession(sessionInfo, sessionKey);
      getVueBean().getServerControl().setClbSessionID(this.sessionInfo.getSessionID());

      // save token
      this.sessionKey = sessionKey;

      // markup mode
      getVueBean().setMarkupModeEnabled(true);

      // markup...
      buildMarkupFromUsers(this.sessionInfo.getTitle(), this.sessionInfo.getUsers());

      // Clears the undo history so the session starts with none of the edits made before it.
      getVueBean().getMarkupBean().clearUndoStack();

      // handle color
      saveMarkupColor();
      // The user's own entity colour is saved before new entities are switched to the layer
      // colour, so leaving or closing the session can restore it.
      setMarkupColorNone();

      // notifier
      setNotifyEnabled(true);

      // polling
      getPollingTask().useActivePolling();

      // map ID's if needed
      refreshIdMaps();

      // send the current page state
      try {
        // The current page state is sent as a snapshot so the session starts from what the host
        // sees. A failure here is only logged and the session stays open.
        RemoteEvent[] initCheckEvents = getNotifyTask().buildSnapshotEvents();
        sendEvents(initCheckEvents);
      } catch (Exception ex) {
        Messages.error("Failed to notify current page state", ex);
      }

      // fire event
      fireEvent(CollaborationEvent.ONINITSESSION);

    } catch (VueRemoteException ex) {
      Messages.error("Failed to initiate collaboration session", ex);
      recoverSession(ex);
      // If the failure came before saveMarkupColor, no colour is saved and this restore does
      // nothing.
      restoreMarkupColor();
    }
  }

  /* Joins the provided session and loads its file. The session check point
   * is applied to the bean afterwards.
   *
   * @param sessionID the session ID
   * @param sessionKey the session key
   * @param viewLocked passed on to the server
   * @param initError passed on to the server
   */
  public CollaborationSessionInfo joinSession(CollaborationSessionID sessionID, String sessionKey, boolean viewLocked, int initError) {
    // A child bean has no session of its own, so it attaches to the root's session and loads the
    // document recorded for its ID.
    if (getParentBean() != null) {
      return attachToParentSession();
    }

    // Kept so the bean can return to its previous session if the joined document fails to load.
    CollaborationSessionInfo oldSessionInfo = this.sessionInfo;
    CollaborationSessionInfo joinSessionInfo = null;

    try {
      // suspend the polling
      getPollingTask().suspendPolling();

      // make the call
      joinSessionInfo = getRemoteService().joinSession(sessionID, sessionKey, viewLocked, initError);
      if (joinSessionInfo == null) {
        // A null answer means the join did not happen. Polling goes back to idle and null is
        // returned.
        getPollingTask().useIdlePolling();
        return joinSessionInfo;
      }

      // set session infos...
      this.sessionInfo = joinSessionInfo;
      this.sessionInfo.addFile(joinSessionInfo.getDocID());
      getVueBean().getServerControl().setClbSessionID(joinSessionInfo.getSessionID());

      // set session key
      this.sessionKey = sessionKey;

      // get current configuration
      configuration = createConfiguration(true, true);

      // load up the file
      DocID docID = getVueBean().getDocID();
      // The document is reloaded only when no document is open or its remote name differs from the
      // session's. While fileChanging is set, getFileSetPermission answers true.
      if (docID == null || !docID.getRemoteName().equals(joinSessionInfo.getDocID().getRemoteName())) {
        try {
          setFileChanging(true);
          getVueBean().setFile(joinSessionInfo.getDocID());
        } finally {
          setFileChanging(false);
        }
      }

      // bail if file didn't load
      if (getVueBean().getDocID() == null || !getVueBean().getDocID().getRemoteName().equals(joinSessionInfo.getDocID().getRemoteName())) {
        // Rolls back to the previous session: the old info is restored, the server is told this
        // bean left, and the server control gets the old session ID, or null if there was none.
        this.sessionInfo = oldSessionInfo;
        getRemoteService().leaveSession();
        getVueBean().getServerControl().setClbSessionID(oldSessionInfo != null ? oldSessionInfo.getSessionID() : null);
        // resumePolling picks active polling when an old session remains and idle polling
        // otherwise.
        resumePolling();
        return null;
      }

      // markup mode
      getVueBean().setMarkupModeEnabled(true);

      // make sure we have the user's name in the markup
      MarkupBean markupBean = getMarkupBean3();
      markupBean.setAuthorName(getUser().getName());

      // markup...
      buildMarkupFromUsers(joinSessionInfo.getTitle(), joinSessionInfo.getUsers());

      // handle color
      saveMarkupColor();
      setMarkupColorNone();

      // make sure future entities don't use existing ID's
      MarkupEntityImpl.setMinEntityID(computeNextEntityID());

      // get the check point of the session
      CheckPoint checkPoint = joinSessionInfo.getCheckPoint();

      // apply it later on the GUI thread
      GUIFactory.getUtilities().invokeLater(new JoinSessionTask(this, checkPoint));

      // scrollbars only for the controller or an unlocked view
      getVueBean().setScrollbarsEnabled(isController() || !isViewLocked());

      // fire the event
      fireEvent(CollaborationEvent.ONJOINSESSION);

    } catch (VueRemoteException ex) {
      Messages.error("Failed to join collaboration session", ex);
      recoverSession(ex);
      getPollingTask().useIdlePolling();
      restoreMarkupColor();
    } catch (Exception ex) {
      Messages.error("Unexpected exception while joining collaboration session", ex);
      this.sessionInfo = null;
      getPollingTask().useIdlePolling();
      restoreMarkupColor();
    }
    return joinSessionInfo;
  }

  /* Leaves the currently joined session, if applicable.
   */
  public void leaveSession() {
    // Leaving through the public method also closes the open document.
    leaveSessionInternal(true);
  }

  /* Leaves the currently joined session, if applicable. Optionally closes
   * the open file.
   *
   * @param closeFile must the file be closed as well?
   */
  private void leaveSessionInternal(boolean closeFile) {
    // The child check has to be read before leaveBeanTree, because that call clears the parent
    // link of a child bean.
    boolean isChild = getParentBean() != null;
    // Child beans are detached first, recursively. For a child bean this call also does the whole
    // leave work, so the method stops below.
    leaveBeanTree();

    // bail if we're not at the root
    if (isChild) {
      return;
    }

    // The root-only steps follow: restore the colour and local state, turn off markup mode, tell
    // the server, and clear the session ID in the server control.
    try {
      // handle color
      restoreMarkupColor();

      // reset the session state
      resetSessionState();

      // no more markup mode
      getVueBean().setMarkupModeEnabled(false);

      // ask that we leave...
      getRemoteService().leaveSession();
      getVueBean().getServerControl().setClbSessionID(null);

      // close the document
      if (closeFile) {
        getVueBean().closeFile();
      }

      // fire the event
      fireEvent(CollaborationEvent.ONLEAVESESSION);
    } catch (VueRemoteException ex) {
      Messages.error("Failed to leave collaboration session", ex);
      recoverSession(ex);
    }
  }

  /* Closes the currently running session.
   *
   * @param message context message
   */
  public void closeSession(String message) {
    closeSession(message, null);
  }

  /* Closes the currently running session.
   *
   * @param message context message
   * @param sessionBytes session bytes (optional)
   */
  public void closeSession(String message, byte[] sessionBytes) {
    // Like leaving, but the server is asked to close the whole session, optionally with
    // sessionBytes, and the document is always closed. The same leave event is fired.
    try {
      // handle color
      restoreMarkupColor();

      // leave any bean tree
      leaveBeanTree();
      
      // reset the session state
      resetSessionState();

      // no more markup mode
      getVueBean().setMarkupModeEnabled(false);

      // ask that we close...
      getRemoteService().closeSession(message, sessionBytes);
      getVueBean().getServerControl().setClbSessionID(null);

      // close the document
      getVueBean().closeFile();

      // fire the event
      fireEvent(CollaborationEvent.ONLEAVESESSION);
    } catch (VueRemoteException ex) {
      Messages.error("Failed to close collaboration session", ex);
      recoverSession(ex);
    }
  }

  /**
   * Unregisters a child's ID handler and drops it from this bean's children. When this user
   * controls the session, the others receive a bean-info event carrying a null document and the
   * value 2; addChildBean sends 1.
   */
  public void removeChild(CollaborationBean child) {
    removeBeanHandler(child.getClbBeanID());
    removeChildBean(child);
    
    // event dispatch
    if (isController()) {
      sendBeanInfoEvent(new ClbBeanInfo(null, child.getClbBeanID(), getClbBeanID(), 2));
    }
  }

  /* Invites the users...
   * @param users the users to invite
   */
  public void inviteUsers(User[] users) {
    // Only the users the server reports as invited are added to the session and given markup
    // layers. They are also the data of the fired event.
    try {
      User[] invited = getRemoteService().inviteUsers(users);
      for (int idx = 0; idx < invited.length; idx++) {
        sessionInfo.addUser(invited[idx], false);
      }

      // add the markup
      createUserLayers(invited);

      // fire event...
      fireEventWithData(CollaborationEvent.ONINVITEUSERS, invited);
    } catch (VueRemoteException ex) {
      Messages.error("Failed to invite users", ex);
      recoverSession(ex);
    }
  }

  /**
   * Returns a snapshot copy taken under the list's lock. When there are no sessions the result is
   * null rather than an empty array.
   */
  public CollaborationSessionInfo[] getUserSessions() {
    CollaborationSessionInfo[] infos = null;
    synchronized (userSessions) {
      int size = userSessions.size();
      if (size > 0) {
        infos = new CollaborationSessionInfo[size];
        userSessions.copyInto(infos);
      }
    }
    return infos;
  }

  /**
   * The request goes to the server. The event fired locally carries this bean's user.
   */
  public void requestControl() {
    try {
      getRemoteService().requestControl();
      fireEventWithData(CollaborationEvent.ONREQUESTCONTROL, getUser());
    } catch (VueRemoteException ex) {
      Messages.error("Failed to request control", ex);
      recoverSession(ex);
    }
  }

  /**
   * After the server accepts, the local session info is updated at once, which may lock this
   * user's view if this user is the grantee.
   */
  public void grantControl(User user) {
    try {
      getRemoteService().grantControl(user);
      applyController(user);
      fireEventWithData(CollaborationEvent.ONGRANTCONTROL, user);
    } catch (VueRemoteException ex) {
      Messages.error("Failed to grant control", ex);
      recoverSession(ex);
    }
  }

  public void denyControl(User user) {
    try {
      getRemoteService().denyControl(user);
      fireEventWithData(CollaborationEvent.ONDENYCONTROL, user);
    } catch (VueRemoteException ex) {
      Messages.error("Failed to deny control", ex);
      recoverSession(ex);
    }
  }

  /**
   * The new host is stored in the shared session info after the server call succeeds.
   */
  public void assignHost(User user) {
    try {
      getRemoteService().assignHost(user);
      setHostUser(user);
      fireEventWithData(CollaborationEvent.ONASSIGNHOST, user);
    } catch (VueRemoteException ex) {
      Messages.error("Failed to assign host", ex);
      recoverSession(ex);
    }
  }

  /**
   * When no DocID is supplied, one is built from the file name. The DocID overloads below follow
   * the same rule.
   */
  public void setFile(String fileName, DocID docID) {
    if (docID == null) {
      docID = new DocID(fileName);
    }
    setFile(docID);
  }

  /**
   * The ONSETFILE event is fired even when the server call failed. Clearing the view syncer drops
   * the ID maps built for the previous document.
   */
  public void setFile(DocID docID) {
    try {
      getSessionInfo().setDocID(docID);
      getSessionInfo().addFile(docID);
      getRemoteService().setFile(docID);
      viewSyncer.clear();
    } catch (VueRemoteException ex) {
      Messages.error("Failed to set file", ex);
      recoverSession(ex);
    }
    fireEventWithData(CollaborationEvent.ONSETFILE, docID);
  }

  public void setInputHandler(InputHandler handler) {
    inputHandler = handler;
  }

  public InputHandler getInputHandler() {
    return inputHandler;
  }

  public CollaborationEventBroadcaster getClbEventBroadcaster() {
    return clbEventBroadcaster;
  }

  /**
   * Listeners registered on the old broadcaster are copied to the new one, so replacing it does
   * not lose subscribers.
   */
  public void setClbEventBroadcaster(CollaborationEventBroadcaster epInstance) {
    if (clbEventBroadcaster != null) {
      clbEventBroadcaster.copyListeners(epInstance);
    }
    clbEventBroadcaster = epInstance;
  }

  /**
   * The user always comes from the remote service, which child beans share with their root, so
   * every bean in a tree reports the same user.
   */
  public User getUser() {
    return getRemoteService().getUser();
  }

  /**
   * Reads the controller flag from this user's entry in the shared session info. It is false when
   * no session is active or the user is not listed; isHost and isObserver follow the same rule.
   */
  public boolean isController() {
    CollaborationSessionInfo session = getSessionInfo();
    if (session != null) {
      User sessionUser = session.getUser(getUser().getID());
      if (sessionUser != null) {
        return sessionUser.isController();
      }
    }
    return false;
  }

  public boolean isHost() {
    CollaborationSessionInfo session = getSessionInfo();
    if (session != null) {
      User sessionUser = session.getUser(getUser().getID());
      if (sessionUser != null) {
        return sessionUser.isHost();
      }
    }
    return false;
  }

  public boolean isObserver() {
    CollaborationSessionInfo session = getSessionInfo();
    if (session != null) {
      User sessionUser = session.getUser(getUser().getID());
      if (sessionUser != null) {
        return sessionUser.isObserver();
      }
    }
    return false;
  }

  /**
   * Matches on the numeric user ID. It returns null when no session is active or no user has that
   * ID, and child beans delegate to the root.
   */
  public User getUserInSession(long userID) {
    // delegate to the parent bean if there is one
    if (getParentBean() != null) {
      return getParentBean().getUserInSession(userID);
    }

    if (sessionInfo == null) {
      return null;
    }

    User[] users = sessionInfo.getUsers();
    User userInSession = null;
    for (int idx = 0; idx < users.length; idx++) {
      if (userID == users[idx].getID().getID()) {
        userInSession = users[idx];
        break;
      }
    }

    return userInSession;
  }

  /**
   * Child beans delegate to the root. It returns null when no session is active.
   */
  public User[] getUsersInSession() {
    if (getParentBean() != null) {
      return getParentBean().getUsersInSession();
    }

    if (sessionInfo != null) {
      return sessionInfo.getUsers();
    } else {
      Messages.debugMsg("There is no user at all");
      return null;
    }
  }

  /**
   * Child beans never use their own field. They always read the root's session info, so a tree
   * shares one session.
   */
  public CollaborationSessionInfo getSessionInfo() {
    if (getParentBean() != null) {
      return getParentBean().getSessionInfo();
    }
    return sessionInfo;
  }

  public boolean isInSession() {
    return getSessionInfo() != null;
  }

  /**
   * Asks the server for named properties of the current session. It returns null when no session
   * is active or the call failed.
   */
  Property[] fetchProperties(String[] propertyNames) {
    CollaborationSessionInfo sessionInfo = getSessionInfo();
    if (sessionInfo != null) {
      try {
        return getRemoteService().getProperties(sessionInfo.getSessionID(), propertyNames);
      } catch (VueRemoteException ex) {
        Messages.error("Failed to get properties", ex);
        recoverSession(ex);
        return null;
      }
    }
    return null; // default
  }

  /* Destroys the bean. Optionally unregisters the user on the server.
   * 
   * @param unregisterUser unregister the user?
   */
  public void destroy(boolean unregisterUser) {
    // stop polling and sending changes
    try {
      // Both tasks are stopped before the optional unregistration, so no polling or notifying is
      // in progress when the user is removed from the server.
      setPollingEnabled(false);
      setNotifyEnabled(false);
    } catch (Exception ex) {
      Messages.error("Failed to disable polling/notify", ex);
    }

    if (unregisterUser) {
      try {
        getRemoteService().unregisterUser();
      } catch (VueRemoteException ex) {
        Messages.error("Failed to unregister user", ex);
        recoverSession(ex);
      }
    }
  }

  /**
   * Does nothing when polling was never enabled or has been disabled.
   */
  public void suspendPolling() {
    RemoteEventDispatcher polling = getPollingTask();
    if (polling != null) {
      polling.suspendPolling();
    }
  }

  public void resumePolling() {
    RemoteEventDispatcher polling = getPollingTask();
    if (polling != null) {
      if (isInSession()) {
        polling.useActivePolling();
      } else {
        polling.useIdlePolling();
      }
    }
  }

  /**
   * The accessors below have package access. The polling, notifier and task classes use them to
   * reach this bean's viewer, markup and parent.
   */
  VueBean getVueBean() {
    return vueBean;
  }

  MarkupBean getMarkupBean3() {
    return getVueBean().getMarkupBean();
  }

  CollaborationBean getParentBean() {
    return parentBean;
  }

  void fireEvent(int action) {
    fireEventWithData(action, null);
  }

  /**
   * Each event carries this bean as its source, and listeners run synchronously on the caller's
   * thread through the broadcaster.
   */
  void fireEventWithData(int action, Object data) {
    CollaborationEvent event = new CollaborationEvent(action, this, data);
    getClbEventBroadcaster().notifyListeners(event);
  }

  /**
   * Marks the user as controller in the shared session info.
   */
  void applyController(User user) {
    getSessionInfo().setController(user);

    // lock the view when we become the controller
    if (!isViewLocked() && getUser().getID().equals(user.getID())) {
      // Live markup defaults to true when no input handler is set. With a handler, it stays true
      // only when the CLB_ADDCHANGES input is exactly "true"; any other value, or a missing one,
      // gives false, so lockView then rolls markup back.
      boolean liveMarkup = true;
      InputHandler inputHandler = getInputHandler();
      if (inputHandler != null) {
        String addChangesString = inputHandler.getInput("CLB_ADDCHANGES");
        if (addChangesString != null && addChangesString.equals("true")) {
          liveMarkup = true;
        } else {
          liveMarkup = false;
        }
      }
      lockView(liveMarkup);
    }

    // only the controller or an unlocked view may scroll
    getVueBean().setScrollbarsEnabled(isController() || !isViewLocked());
  }

  /**
   * A null session info is ignored. Duplicates are allowed and are all removed together by
   * removeUserSession.
   */
  void addUserSession(CollaborationSessionInfo sessInfo) {
    if (sessInfo != null) {
      synchronized (userSessions) {
        userSessions.addElement(sessInfo);
      }
    }
  }

  void removeUserSession(CollaborationSessionID sessionID) {
    if (sessionID != null) {
      synchronized (userSessions) {
        // Iterates backwards so removing an element does not shift indexes still to be visited,
        // which removes every entry with the given ID.
        for (int idx = userSessions.size() - 1; idx >= 0; idx--) {
          CollaborationSessionInfo info = (CollaborationSessionInfo) userSessions.elementAt(idx);
          if (info.getSessionID().equals(sessionID)) {
            userSessions.removeElementAt(idx);
          }
        }
      }
    }
  }

  void setHostUser(User host) {
    getSessionInfo().setHost(host);
  }

  private RemoteSessionService getRemoteService() {
    return remoteService;
  }

  private RemoteEventDispatcher getPollingTask() {
    return pollingTask;
  }

  private RemoteEventNotifier getNotifyTask() {
    return notifyTask;
  }

  JobGroup getJobGroup() {
    return jobGroup;
  }

  /**
   * Makes every markup layer read-only except the one whose ID equals this user's numeric ID. That
   * layer becomes the active layer and is marked unmodified. Exceptions are printed and ignored so
   * markup setup can continue.
   */
  private void applyMarkupLocks() {
    try {
      MarkupLayer[] layers = getMarkupBean3().getActiveMarkup().getLayers();
      final long selfID = getUser().getID().getID();
      for (int idx = 0; layers != null && idx < layers.length; idx++) {
        long layerID = layers[idx].getInformation().getID();

        // set the lock based on ourselves...
        layers[idx].setReadOnly(layerID != selfID);

        // for our layer, set as active and not modified
        if (layerID == selfID) {
          getMarkupBean3().setActiveMarkupLayer(layers[idx]);
          getMarkupBean3().getActiveMarkup().setModified(false);
        }
      }

      // observers can't edit anything
      if (isObserver()) {
        getMarkupBean3().setActiveMarkupLayer(null);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private Object getEventLock() {
    return eventLock;
  }

  /**
   * Sends events raised by this bean. They are stamped with this bean's ID before they go out.
   */
  void sendEvents(RemoteEvent[] events) {
    dispatchEvents(events, true);
  }

  /**
   * With delegate true each event is stamped with this bean's ID. Child beans pass the array up
   * with delegate false, so the ID of the bean where it started is kept all the way to the root.
   */
  void dispatchEvents(RemoteEvent[] events, boolean delegate) {
    if (events != null && events.length > 0) {

      // stamp the events with this bean's ID if requested
      if (delegate) {
        for (int eventIdx = 0; eventIdx < events.length; eventIdx++) {
          events[eventIdx].setClbBeanID(getClbBeanID());
        }
      }

      // child beans send through their parent
      if (getParentBean() != null) {
        getParentBean().dispatchEvents(events, false);
      } else {
        try {
          Messages.debugMsg(150, "Send " + events.length + " events");
          // The server receives a mapped copy from filterEventsForSession, while the check point
          // below stores the events as they were given.
          getRemoteService().notifyRemoteListeners(filterEventsForSession(events, true));
          for (int eventIdx = 0; eventIdx < events.length; eventIdx++) {
            // Message and state events are sent but never recorded in the check point, so joiners
            // and recovery only replay model, view and markup changes.
            if (!(events[eventIdx] instanceof RemoteMessageEvent) && !(events[eventIdx] instanceof RemoteStateEvent)) {
              addToCheckPoint(events[eventIdx]);
            }
          }
        } catch (VueRemoteException ex) {
          Messages.error("Failed to notify remote listeners", ex);
          // Failed events are queued before recovery, because a successful recovery calls
          // flushPendingEvents and resends them.
          queuePendingEvents(events);
          recoverSession(ex);
        }
      }
    }
  }

  void resyncView() {
    refreshIdMaps();
  }

  /**
   * ID maps between native and persistent entity IDs are built only for a 3D page with a root
   * entity. Otherwise both maps are null, which clears any mapping left from a previous document.
   */
  private void refreshIdMaps() {
    Hashtable nativeToPersistent = null;
    Hashtable persistentToNative = null;

    // build ID maps for 3d page
    if (getVueBean().is3dPage()) {
      VueEntity rootEntity = getVueBean().getController().get3DController().getVueEntity();
      if (rootEntity != null) {
        nativeToPersistent = Vue3DUtil.getNativeToPersistentIdMap(rootEntity, null);
        persistentToNative = Vue3DUtil.getPersistentToNativeIdMap(rootEntity, null);
      }
    }
    viewSyncer.setMappings(nativeToPersistent, persistentToNative);
  }

  /**
   * Rewrites the check point in place, keeping the order. Events stamped with this bean's ID are
   * passed through the view syncer, and other beans' events are added back unchanged.
   */
  private void applyCheckPointEvents(CheckPoint aCheckPoint, boolean fromLocal) {
    RemoteEvent[] events = aCheckPoint.getEvents();
    aCheckPoint.clear();
    for (int candIdx = 0; candIdx < events.length; candIdx++) {
      if (beanID.equals(events[candIdx].getClbBeanID())) {
        aCheckPoint.add(viewSyncer.mapEvent(events[candIdx], fromLocal));
      } else {
        aCheckPoint.add(events[candIdx]);
      }
    }
  }

  /**
   * Returns null for null input and the same array when no session is active. Otherwise it returns
   * a new array of the same length in which each event is mapped by the handler of its bean.
   */
  private RemoteEvent[] filterEventsForSession(RemoteEvent[] events, boolean fromLocal) {

    // don't bother filtering if nothing is there
    if (events == null) {
      return null;
    }

    // don't bother filtering if session not started
    if (!isInSession()) {
      return events;
    }

    // filter events
    RemoteEvent[] filteredEvents = new RemoteEvent[events.length];
    for (int idx = 0; idx < filteredEvents.length; idx++) {
      RemoteEvent event = events[idx];
      SessionSyncHandler syncHandler = findBeanHandler(event);
      if (syncHandler != null) {
        filteredEvents[idx] = syncHandler.mapEvent(event, fromLocal);
      } else {
        filteredEvents[idx] = event;
      }
    }
    return filteredEvents;
  }

  /**
   * Handler registration always happens in the root's table, so a child's calls climb the parent
   * chain.
   */
  private void removeBeanHandler(ClbBeanID id) {
    if (getParentBean() != null) {
      getParentBean().removeBeanHandler(id);
    } else {
      if (beanHandlers != null) {
        beanHandlers.remove(id);
      }
    }
  }

  /**
   * The table is created on first use.
   */
  private void putBeanHandler(ClbBeanID id, SessionSyncHandler syncHandler) {
    if (getParentBean() != null) {
      getParentBean().putBeanHandler(id, syncHandler);
    } else {
      if (beanHandlers == null) {
        beanHandlers = new Hashtable(2);
      }
      beanHandlers.put(id, syncHandler);
    }
  }

  /**
   * Events with no bean ID are not mapped. An event whose ID is not in the table falls back to
   * this bean's own view syncer.
   */
  private SessionSyncHandler findBeanHandler(RemoteEvent event) {
    if (event.getClbBeanID() == null) {
      return null;
    }

    SessionSyncHandler aSyncHandler = viewSyncer;
    if (beanHandlers != null) {
      for (Enumeration elements = beanHandlers.keys(); elements.hasMoreElements(); ) {
        ClbBeanID id = (ClbBeanID) elements.nextElement();
        if (id.equals(event.getClbBeanID())) {
          aSyncHandler = (SessionSyncHandler) beanHandlers.get(id);
          break;
        }
      }
    }
    return aSyncHandler;
  }

  /**
   * Called by the polling side to fetch new events from the server. They are logged at debug level
   * and mapped with fromLocal false, the opposite direction of outgoing events.
   */
  RemoteEvent[] receiveEvents() {
    try {
      RemoteEvent[] events = getRemoteService().getRemoteEvents();
      if (events != null && events.length > 0) {
        Messages.debugMsg(150, "Received " + events.length + " events");

        // log the events
        for (int idx = 0; idx < events.length; idx++) {
          Messages.debugMsg(150, "Event[" + idx + "]= " + events[idx] + " from clb id: " + events[idx].getClbBeanID());
        }
      }

      // filter/translate
      return filterEventsForSession(events, false);

    } catch (VueRemoteException ex) {
      Messages.error("Failed to get remote events", ex);
      // The false flag is passed to the remote service's recoverSession, unlike the true used by
      // the other failure paths. The poller receives null for this round.
      recoverSessionIfEnabled(ex, false);
      return null;
    }
  }

  /**
   * Hands the same event array to each child's polling task. Children have no scheduled polling of
   * their own, so this is how they receive remote events.
   */
  void relayEvents(RemoteEvent[] events) {
    CollaborationBean[] relayBeans = getChildBeans();
    if (relayBeans != null) {
      for (int idx = 0; idx < relayBeans.length; idx++) {
        relayBeans[idx].getPollingTask().dispatchEvents(events);
      }
    }
  }

  /**
   * Runs under the same event lock as setPollingEnabled. Enabling creates one notifier, starts it
   * in the job group, and subscribes it to view, file, model and markup events. Its live flag
   * starts from the current view lock.
   */
  private void setNotifyEnabled(boolean enable) {
    synchronized (getEventLock()) {
      if (enable) {
        if (notifyTask == null) {
          notifyTask = new RemoteEventNotifier(this);
          notifyTask.setLiveAndFlush(isViewLocked(), false);
          getJobGroup().add(notifyTask);
          getVueBean().getVueEventBroadcaster().addViewListener(notifyTask);
          getVueBean().getVueEventBroadcaster().addFileListener(notifyTask);
          getVueBean().getVueEventBroadcaster().addModelListener(notifyTask);
          if (getMarkupBean3() != null) {
            getMarkupBean3().getMarkupBroadcaster().addMarkupEventListener(notifyTask);
          }

        } else {
          Messages.debugMsg("Notifying already enabled");
        }
      } else {
        // Disabling unsubscribes the notifier, cancels it and drops it, so a later enable builds a
        // fresh one.
        if (notifyTask != null) {
          getVueBean().getVueEventBroadcaster().removeViewListener(notifyTask);
          getVueBean().getVueEventBroadcaster().removeModelListener(notifyTask);
          if (getMarkupBean3() != null) {
            getMarkupBean3().getMarkupBroadcaster().removeMarkupEventListener(notifyTask);
          }

          notifyTask.cancel();
          notifyTask = null;
        }
      }
    }
  }

  /**
   * Puts the bean back to its out-of-session state. Scrolling is enabled, polling stays at idle,
   * and the configuration captured at session start is reapplied.
   */
  private void resetSessionState() {

    // reset the scrollbars
    getVueBean().setScrollbarsEnabled(true);

    // disable polling, but keep idle polling
    getPollingTask().useIdlePolling();

    // reset configuration
    restoreConfiguration();

    // disable notify
    setNotifyEnabled(false);

    // The session ID has to be read before sessionInfo is cleared on the next line.
    if (sessionInfo != null) {
      removeUserSession(sessionInfo.getSessionID());
    }

    sessionInfo = null;
    viewLocked = true;
    // The user's data, which buildMarkupFromUsers reads as the user's layer, is cleared along with
    // the tracked entities and ID maps.
    getUser().setUserData(null);
    changedEntities.removeAllElements();
    viewSyncer.clear();
  }

  public void sendMessage(String message) {
    sendMessage(message, null);
  }

  /**
   * Quietly ignored when the message is null or no notifier exists, for example outside a session.
   * A null userIDs array is passed on as it is.
   */
  public void sendMessage(String message, UserID[] userIDs) {
    if (message != null && getNotifyTask() != null) {
      getNotifyTask().sendMessage(message, userIDs);
    }
  }

  /**
   * Runs under the view lock, together with unlockView. The order matters: the state is reset and
   * the notifier switched to live first, then markup is rolled back or kept, and only then are the
   * local and check-point events replayed.
   */
  public void lockView(boolean liveMarkup) {
    synchronized (getViewLock()) {

      // lock the bean's view
      viewLocked = true;

      // reset any entity styles
      resetEntityStyles();

      // scrollbars only for the controller
      getVueBean().setScrollbarsEnabled(isController());

      // make sure this is set
      RemoteEventNotifier eventNotifier = getNotifyTask();
      if (eventNotifier != null) {
        eventNotifier.setLiveAndFlush(true, liveMarkup);
      }

      // do the rollback based on live markup arg
      if (!liveMarkup) {
        getMarkupBean3().rollback();
      } else {
        getMarkupBean3().clearRollbackPoint();
      }

      // local events plus the model/view events of the check point
      RemoteEvent[] myEvents = drainLocalEvents(true);
      RemoteEvent[] objectEvents = getCheckPoint().getRemoteModelViewEvents(getClbBeanID(), getPageForLock());

      int objectCount = objectEvents != null ? objectEvents.length : 0;
      int myCount = myEvents != null ? myEvents.length : 0;
      // The check-point events come first and the local ones after them. Example: 3 check-point
      // events and 2 local events give an array of 5 with the local events starting at index 3.
      // Either part may be empty.
      RemoteEvent[] allEvents = new RemoteEvent[objectCount + myCount];

      if (objectCount > 0) {
        System.arraycopy(objectEvents, 0, allEvents, 0, objectCount);
      }

      if (myCount > 0) {
        System.arraycopy(myEvents, 0, allEvents, objectCount, myCount);
      }

      // notify local
      getPollingTask().dispatchToListeners(allEvents);

      // now fire an event
      fireEventWithData(CollaborationEvent.ONLOCKUNLOCKVIEW, (viewLocked) ? Boolean.TRUE : Boolean.FALSE);
    }
  }

  /**
   * Runs under the view lock. Scrolling is enabled, the notifier is switched to non-live, and
   * events held by the polling task are processed with false.
   */
  public void unlockView() {
    synchronized (getViewLock()) {

      viewLocked = false;

      // unlock the scrollbars
      getVueBean().setScrollbarsEnabled(true);

      RemoteEventNotifier eventNotifier = getNotifyTask();
      if (eventNotifier != null) {
        eventNotifier.setLiveAndFlush(false, false);
      }

      // deal with pending events
      getPollingTask().processPendingEvents(false);

      // reset rollback
      getMarkupBean3().setRollbackPoint();

      // now fire an event
      fireEventWithData(CollaborationEvent.ONLOCKUNLOCKVIEW, (viewLocked) ? Boolean.TRUE : Boolean.FALSE);
    }
  }

  public boolean isViewLocked() {
    return viewLocked;
  }

  Object getViewLock() {
    return viewLock;
  }

  /**
   * Reads the shared session's check point. The caller must be in a session, because
   * getSessionInfo returns null otherwise.
   */
  public CheckPoint getCheckPoint() {
    return getSessionInfo().getCheckPoint();
  }

  /**
   * Scans the check point for markup events whose source is this user and returns one more than
   * the highest entity ID found. Example: own events with entity IDs 3 and 7 give 8. Without such
   * events it returns 1, and without a check point it returns 0.
   */
  private long computeNextEntityID() {
    CheckPoint checkPoint = getCheckPoint();
    if (checkPoint != null) {

      long highestID = 0L;
      RemoteEvent[] events = checkPoint.getEvents();
      for (int idx = 0; idx < events.length; idx++) {
        if (events[idx] instanceof RemoteMarkupEvent) {
          RemoteMarkupEvent markupEvent = (RemoteMarkupEvent) events[idx];
          if (markupEvent.getSourceID() == getUser().getID().getID()) {
            long currentID = getEntityIDFromEvent(markupEvent);
            if (currentID > highestID) {
              highestID = currentID;
            }
          }
        }
      }

      return highestID + 1;
    }
    return 0L;
  }

  /**
   * Only entity add, remove and change events carry an entity spec. Any other markup event counts
   * as ID 0 and so never raises the maximum.
   */
  private long getEntityIDFromEvent(RemoteMarkupEvent markupEvent) {
    long highestID = 0L;
    if (markupEvent.getEvent() == RemoteMarkupEvent.ONENTITYREMOVED || markupEvent.getEvent() == RemoteMarkupEvent.ONENTITYADDED ||
            markupEvent.getEvent() == RemoteMarkupEvent.ONENTITYCHANGED) {
      RemoteMarkupEntitySpec entitySpec = (RemoteMarkupEntitySpec) markupEvent.getParameter();
      highestID = entitySpec.getEntityID();
    }
    return highestID;
  }

  void refreshMarkup() {
    buildMarkupFromUsers(getSessionInfo().getTitle(), getSessionInfo().getUsers());
  }

  /**
   * Builds one layer slot for each user that is not an observer. Each such user's data must hold
   * its layer, or the cast fails. Example: users [host, observer, guest] give a two-slot array
   * holding the host's and the guest's layers.
   */
  private Markup buildMarkupFromUsers(String markupName, User[] users) {
    // create layers to be used...
    Object[] layers = null;

    // count the non-observer users
    int layerCount = 0;
    for (int idx = 0; idx < users.length; idx++) {
      if (users[idx].isObserver()) {
        continue;
      }
      layerCount++;
    }
    layers = new PAN_LAYER[layerCount];

    // transfer pre-built layers...
    int layerIdx = 0;
    for (int idx = 0; idx < users.length; idx++) {
      if (users[idx].isObserver()) {
        continue;
      }
      layers[layerIdx] = (PAN_LAYER) users[idx].getUserData();
      layerIdx++;
    }

    // build the markup
    return createMarkup(markupName, (PAN_LAYER[]) layers);
  }

  /**
   * Returns null when the viewer has no markup bean. Otherwise it clears all markup and creates a
   * fresh markup named after the session and placed at the file's insertion point, restoring the
   * user's action mode afterwards.
   */
  private Markup createMarkup(String markupName, PAN_LAYER layers[]) {
    VueBean vueBean = getVueBean();
    MarkupBean markupBean = vueBean.getMarkupBean();
    if (markupBean == null) {
      return null;
    }

    // clear all of the markup...
    markupBean.clearAll();

    // save the action mode for later
    char oldMode = markupBean.getActionMode();

    // create markup
    Markup markup = markupBean.createMarkup();
    markup.setName(markupName);
    markup.setParameters(vueBean.getFileInfo().getInsertion());
    markup.setModified(true);

    // one layer per colored user layer, or a single own layer if there are none
    if (layers == null || layers.length == 0) {
      markupBean.createMarkupLayer(true, false).getInformation().setName(getUser().getName());
    } else {
      for (int idx = 0; idx < layers.length; idx++) {
        if (layers[idx].getColor() != -1L) {
          markupBean.createMarkupLayer().setInformation(layers[idx]);
        }
      }
    }

    // restore mode
    markupBean.setActionMode(oldMode);

    // locks need to be applied
    applyMarkupLocks();

    // notify markup was set
    markupBean.notifyMarkupChanged();
    return markup;
  }

  /**
   * Loads an existing markup into the session. The notifier is disabled first, which also
   * unsubscribes it from markup events, and polling drops to idle. The copies made here are
   * therefore not broadcast as they are created, and ViewStateTask finishes the work later on the
   * GUI thread.
   */
  public void openMarkup(Markup markup, boolean entitiesOnly) {
    if (markup == null) {
      return;
    }

    setNotifyEnabled(false);
    getPollingTask().useIdlePolling();

    // clear all of the markup...
    refreshMarkup();

    // layers of the markup to open
    MarkupLayer[] newLayers = markup.getLayers();

    // copy entities and layers
    Hashtable newEntityTable = new Hashtable();
    // With entitiesOnly, each source layer is copied into the session layer with the same name,
    // and source layers with no such session layer are skipped. Otherwise every entity goes into
    // the local user's own layer.
    if (entitiesOnly) {
      for (int idx = 0; idx < newLayers.length; idx++) {
        MarkupLayer targetLayer = findLayerByName(newLayers[idx].getInformation().getName());
        MarkupEntity[] createdEntities = copyEntities(newLayers[idx], targetLayer);
        if (createdEntities != null) {
          newEntityTable.put(targetLayer, createdEntities);
        }
      }
    } else {
      Vector createdEntities = new Vector();
      MarkupLayer targetLayer = findLayerByID(getUser().getID().getID());
      for (int idx = 0; idx < newLayers.length; idx++) {
        MarkupEntity[] oldEntities = copyEntities(newLayers[idx], targetLayer);
        if (oldEntities != null) {
          for (int jdx = 0; jdx < oldEntities.length; jdx++) {
            createdEntities.addElement(oldEntities[jdx]);
          }
        }
      }
      MarkupEntity[] newEntities = new MarkupEntity[createdEntities.size()];
      createdEntities.copyInto(newEntities);
      // If the local user has no layer, nothing is recorded for ViewStateTask even though
      // copyEntities made no copies.
      if (targetLayer != null) {
        newEntityTable.put(targetLayer, newEntities);
      }
    }

    // clear undo stack
    MarkupBean markupBean = getMarkupBean3();
    markupBean.clearUndoStack();

    markupBean.repaint();

    // finish on the GUI thread with the copied entities
    GUIFactory.getUtilities().invokeLater(new ViewStateTask(this, newEntityTable));
  }

  /**
   * Returns null unless both layers exist. Only MarkupEntityImpl entities are copied, keeping
   * their session info, author and modification date. An entity that the markup bean refuses to
   * add, signalled by a null result, is left out of the result.
   */
  private MarkupEntity[] copyEntities(MarkupLayer fromLayer, MarkupLayer toLayer) {
    if (fromLayer != null && toLayer != null) {
      MarkupEntity[] oldEntities = fromLayer.getEntities();
      Vector newEntitiesVector = new Vector(oldEntities.length);
      MarkupBean markupBean = getMarkupBean3();
      if (oldEntities != null) {
        for (int jdx = 0; jdx < oldEntities.length; jdx++) {
          if (oldEntities[jdx] instanceof MarkupEntityImpl) {
            MarkupEntityImpl oldImpl = (MarkupEntityImpl) oldEntities[jdx];
            MarkupEntitySpec spec = oldImpl.getFullEntitySpec();
            // A colour that follows the layer is replaced by the source layer's real colour, so
            // the copy keeps its look after moving to a layer of a different colour.
            if (SpecialColor.BYLAYER.equals(spec.getColor())) {
              spec.setColor(fromLayer.getColor());
            }

            if (SpecialColor.BYLAYER.equals(spec.getFillColor())) {
              spec.setFillColor(fromLayer.getColor());
            }

            spec.setMarkup(markupBean.getActiveMarkup());
            spec.setMarkupLayer(toLayer);
            MarkupEntityImpl newMarkup = (MarkupEntityImpl) markupBean.createMarkupEntity(spec);
            newMarkup.setSessionInfo(oldImpl.getSessionInfo());
            newMarkup.setAuthorName(oldImpl.getAuthorName());
            newMarkup.setModificationDate(oldImpl.getModificationDate());
            if (markupBean.addMarkupEntity(newMarkup, -1) != null) {
              newEntitiesVector.addElement(newMarkup);
            }
          }
        }
      }

      MarkupEntity[] newEntities = new MarkupEntity[newEntitiesVector.size()];
      newEntitiesVector.copyInto(newEntities);
      return newEntities;
    }
    return null;
  }

  /**
   * Adds layers for newly invited users who are not observers and have no layer yet, skipping
   * users whose colour is -1L. Only the local user's own layer is writable, and listeners are told
   * once, only if a layer was created.
   */
  private void createUserLayers(User[] users) {
    boolean layersCreated = false;
    for (int idx = 0; idx < users.length; idx++) {
      if (users[idx].isObserver()) {
        continue;
      }
      if (findLayerByID(users[idx].getID().getID()) == null) {
        PAN_LAYER userLayer = ((PAN_LAYER) users[idx].getUserData());
        if (userLayer.getColor() != -1L) {
          boolean readOnly = !users[idx].equals(getUser());
          MarkupLayer layer = getMarkupBean3().createMarkupLayer(readOnly, false);
          layer.setInformation((PAN_LAYER) users[idx].getUserData());
          layersCreated = true;
        }
      }
    }
    if (layersCreated) {
      getMarkupBean3().notifyMarkupChanged();
    }
  }

  /**
   * Returns the first layer of the active markup with exactly this name, or null. findLayerByID
   * does the same by numeric ID.
   */
  private MarkupLayer findLayerByName(String name) {
    MarkupLayer[] layers = getMarkupBean3().getActiveMarkup().getLayers();
    MarkupLayer userLayer = null;
    for (int idx = 0; idx < layers.length; idx++) {
      if (layers[idx].getInformation().getName().equals(name)) {
        userLayer = layers[idx];
        break;
      }
    }
    return userLayer;
  }

  private MarkupLayer findLayerByID(long userID) {
    MarkupLayer[] layers = getMarkupBean3().getActiveMarkup().getLayers();
    MarkupLayer userLayer = null;
    for (int idx = 0; idx < layers.length; idx++) {
      if (layers[idx].getInformation().getID() == userID) {
        userLayer = layers[idx];
        break;
      }
    }
    return userLayer;
  }

  /**
   * Used after a document change. Markup mode is re-enabled, the notifier is subscribed to markup
   * events again, and the session layers are rebuilt with no entities and an empty undo history.
   */
  void restoreMarkupListeners() {
    getVueBean().setMarkupModeEnabled(true);
    RemoteEventNotifier notifyTask = getNotifyTask();
    if (notifyTask != null) {
      getVueBean().getMarkupBean().getMarkupBroadcaster().addMarkupEventListener(notifyTask);
    }
    buildMarkupFromUsers(getSessionInfo().getTitle(), getSessionInfo().getUsers());
    getMarkupBean3().removeMarkupEntities();
    getMarkupBean3().clearUndoStack();
  }

  /**
   * Asks the server to let this user change the file. The local event is fired even when the
   * server call failed, and the grant and deny methods below do the same.
   */
  public void requestSetFilePermission(String fileName, DocID docID) {
    if (docID == null) {
      docID = new DocID(fileName);
    }
    requestSetFilePermission(docID);
  }

  public void requestSetFilePermission(DocID docID) {
    try {
      getRemoteService().requestSetFilePermission(docID);
    } catch (VueRemoteException ex) {
      Messages.error("Failed to deny set file permission", ex);
      recoverSession(ex);
    }
    fireEventWithData(CollaborationEvent.ONREQUESTSETFILE, docID);
  }

  public void grantSetFilePermission(String fileName, DocID docID) {
    if (docID == null) {
      docID = new DocID(fileName);
    }
    grantSetFilePermission(docID);
  }

  public void grantSetFilePermission(DocID docID) {
    try {
      getRemoteService().grantSetFilePermission(docID);
    } catch (VueRemoteException ex) {
      Messages.error("Failed to deny set file permission", ex);
      recoverSession(ex);
    }
    fireEventWithData(CollaborationEvent.ONGRANTSETFILE, docID);
  }

  public void denySetFilePermission(String fileName, DocID docID) {
    if (docID == null) {
      docID = new DocID(fileName);
    }
    denySetFilePermission(docID);
  }

  public void denySetFilePermission(DocID docID) {
    try {
      getRemoteService().denySetFilePermission(docID);
    } catch (VueRemoteException ex) {
      Messages.error("Failed to deny set file permission", ex);
      recoverSession(ex);
    }
    fireEventWithData(CollaborationEvent.ONDENYSETFILE, docID);
  }

  /**
   * Reports a saved markup location to the server. No local event is fired.
   */
  public void markupSaved(String saveURL) {
    try {
      getRemoteService().markupSaved(saveURL);
    } catch (VueRemoteException ex) {
      Messages.error("Failed notify markup saved", ex);
      recoverSession(ex);
    }
  }

  private void recoverSession(VueRemoteException ex) {
    recoverSessionIfEnabled(ex, true);
  }

  /**
   * Recovery is attempted only when the remote service reports that it reconnected and a session
   * is active. A copy of the check point, with this bean's events mapped, is sent inside a copy of
   * the session info, so the local check point and info are not changed unless the server answers.
   */
  private void recoverSessionIfEnabled(VueRemoteException ex, boolean enabled) {
    try {
      if (remoteService.recoverSession(enabled)) {
        if (getSessionInfo() != null) {
          Messages.debugMsg(100, "Sending checkpoint info for recovery session");
          CheckPoint checkPoint = new CheckPoint(getCheckPoint());
          applyCheckPointEvents(checkPoint, true);
          CollaborationSessionInfo sessionInfo = new CollaborationSessionInfo(getSessionInfo());
          sessionInfo.setCheckPoint(checkPoint);
          String sessionKey = this.sessionKey;
          sessionInfo = getRemoteService().recoverSessionFromCheckPoint(sessionInfo, sessionKey);
          // A non-null answer is pushed to the polling task of this bean and of every descendant
          // before it replaces the local session info.
          if (sessionInfo != null) {
            propagateSessionInfo(sessionInfo);
            this.sessionInfo = sessionInfo;
          }
          // Pending events are resent whether or not the server returned new session info.
          flushPendingEvents();
        }
      }
    } catch (VueRemoteException ex2) {
      Messages.error("Failed to recover collaboration session", ex2);
    }
  }

  /**
   * Recursive, depth-first: each bean's polling task is updated before its children's.
   */
  private void propagateSessionInfo(CollaborationSessionInfo sessionInfo) {
    getPollingTask().dispatchSessionUpdate(sessionInfo);
    CollaborationBean[] children = getChildBeans();
    if (children != null) {
      for (int idx = 0; idx < children.length; idx++) {
        children[idx].propagateSessionInfo(sessionInfo);
      }
    }
  }

  private void queuePendingEvents(RemoteEvent[] eventArray) {
    for (int idx = 0; idx < eventArray.length; idx++) {
      pendingEvents.addElement(eventArray[idx]);
    }
  }

  private void flushPendingEvents() {
    if (pendingEvents.size() > 0) {
      RemoteEvent[] events = new RemoteEvent[pendingEvents.size()];
      pendingEvents.copyInto(events);
      // The vector is cleared before the resend, so events queued again by a failed resend are
      // kept.
      pendingEvents.removeAllElements();
      dispatchEvents(events, false);
    }
  }

  /**
   * Set while the session itself is loading a file. getFileSetPermission treats that as always
   * allowed.
   */
  private void setFileChanging(boolean changing) {
    fileChanging = changing;
  }

  private boolean isFileChanging() {
    return fileChanging;
  }

  public boolean getFileSetPermission(String fileName, DocID docID) {
    if (docID == null) {
      docID = new DocID(fileName);
    }
    return getFileSetPermission(docID);
  }

  /**
   * Decides whether the viewer may open another document. Outside a session, during a
   * session-driven load, or when this user is both controller and host, it returns true. A
   * controller who is not host asks the host and gets false. Any other user leaves the session,
   * keeping the file open, and gets true.
   */
  public boolean getFileSetPermission(DocID docID) {

    // if not even in session, go ahead
    if (!isInSession()) {
      return true;
    }

    // if the file is being changed by the session itself
    if (isFileChanging()) {
      return true;
    }

    // if local user is controller, leave this to the host
    if (isController()) {
      if (isHost()) {
        return true;
      } else {
        requestSetFilePermission(docID);
      }
    } else {
      // leave session for normal users
      leaveSessionInternal(false);
      return true;
    }
    return false;
  }

  /**
   * Runs after the viewer loaded a document. Outside a session nothing happens. The controller
   * publishes the new document, and every participant rebuilds its ID maps and session markup and
   * forgets tracked entity changes.
   */
  public void onSetFile() {

    // bail if we are not in session - normal open operation
    if (!isInSession()) {
      return;
    }

    // session cases...
    if (isController()) {
      setFile(normalizeDocID(getVueBean().getDocID()));
    }

    // rebuild the ID maps for the new file
    refreshIdMaps();

    // rebuild the session markup
    restoreMarkupListeners();

    changedEntities.removeAllElements();
  }

  private DocID normalizeDocID(DocID docID) {
    // uploaded files are referenced by their file name
    String originalUrl = docID.getOriginalUrl();
    if (originalUrl.startsWith("upload://")) {
      docID.setDocName(Util.getFileName(originalUrl));
    }
    return docID;
  }

  /**
   * A handshake under fileLock. Marking not-ready while a previous switch is still unfinished
   * waits up to 20000 milliseconds for a later setFileReady(true), which is reachable through
   * setFileReadyFor. Marking ready wakes one waiter. An interrupted wait is ignored and the flag
   * is set anyway.
   */
  private void setFileReady(boolean isReady) {
    synchronized (fileLock) {
      if (isReady) {
        fileLock.notify();
      } else {
        if (!fileReady) {
          try {
            fileLock.wait(20000);
          } catch (InterruptedException ex) {
          }
        }
      }
      fileReady = isReady;
    }
  }

  /**
   * Switches the session to another document. The flag from setFileChanging lets
   * getFileSetPermission answer true during the load, and markup mode is off while the file loads.
   * ViewLockTask is scheduled on the GUI thread even when loading throws.
   */
  void switchFile(DocID docID) {
    try {
      setFileReady(false);
      setFileChanging(true);
      getSessionInfo().setDocID(docID);
      getSessionInfo().addFile(docID);
      getVueBean().setMarkupModeEnabled(false);
      getVueBean().setFile(docID);
    } finally {
      setFileChanging(false);
      GUIFactory.getUtilities().invokeLater(new ViewLockTask(this));
    }
  }

  private void restoreConfiguration() {
    if (configuration != null) {
      applyConfiguration(getVueBean(), configuration);
    }
  }

  /**
   * Captures the viewer's current profile as a configuration. The flags choose whether markup
   * colour and vector settings are included.
   */
  Configuration createConfiguration(boolean includeMarkupColor, boolean includeVector) {
    Configuration configuration = new Configuration(includeMarkupColor, includeVector);
    configuration.setProfile(getVueBean().getProfile());
    return configuration;
  }

  /**
   * Compares the target configuration with one built from the viewer's current profile. Vector
   * options and the profile are applied and the view regenerated only when they differ. 2D option
   * bits are applied only on non-3D pages, and 3D settings are applied whenever present.
   */
  void applyConfiguration(VueBean vueBean, Configuration configuration) {
    // apply vue configuration

    Configuration vueConfig = new Configuration(false);
    vueConfig.setProfile(vueBean.getProfile());

    if (!vueConfig.hasSameVectorConfig(configuration)) {
      if (!vueBean.is3dPage()) {
        int options = configuration.getOptions();
        // The second argument is the complement of options within the low seven bits, so each of
        // those bits not set in options is passed as the set to turn off. The modes call is
        // enabled or disabled according to a single bit of options.
        vueBean.enableOptions(options, ~options & 0x7f);
        vueBean.enableModes(8388864, (options & 0x800000) != 0);
      }
      vueBean.getProfile().add(configuration.getProfile());
      vueBean.regenerate(true);
    }

    if (configuration.getSMConfiguration() != null) {
      apply3DConfiguration(vueBean, configuration.getSMConfiguration(), false);
    }
  }

  /**
   * View settings change only on a 3D page. The profile is added unless the caller says it was
   * already applied.
   */
  void apply3DConfiguration(VueBean vueBean, SMConfiguration smConfiguration, boolean profileApplied) {
    if (getVueBean().is3dPage()) {
      VueSettings vueSettings = vueBean.getController().get3DController().getSettings();
      vueSettings.setOptionDynamicDisplayMode(smConfiguration.getDynRendering());
      vueSettings.setOptionSmoothShading(smConfiguration.isSmoothShading());
      vueSettings.setOptionBackFaceCulling(smConfiguration.isBackFaceRemoval());
      vueSettings.setOptionShowAxes(smConfiguration.isAxesShow());
      vueBean.regenerate(true);
    }

    if (!profileApplied) {
      vueBean.getProfile().add(smConfiguration.getProfile());
    }
  }

  /**
   * Applies ECAD settings on an ECAD page. Highlight colour, dim level and mode are updated only
   * when they differ from the current profile, and a highlight setting of 1 means no highlight
   * colour. Snap settings are always applied.
   */
  void apply2DConfiguration(VueBean vueBean, EcadConfiguration ecadConfig) {
    boolean profileApplied = true;
    if (vueBean.isEcadPage()) {
      Vue2DController controller = vueBean.getController().get2DController();
      Vue2DHighlight highlight = controller.getHighlight();
      Vue2DSelector selector = controller.getSelector();
      boolean regenNeeded = false;

      EcadConfiguration oldEcadConfig = new EcadConfiguration();
      oldEcadConfig.setProfile(vueBean.getProfile());

      int oldSelectionColor = oldEcadConfig.getSelectionColor();
      int newSelectionColor = ecadConfig.getSelectionColor();
      int oldSelectionHighlight = oldEcadConfig.getSelectionHighlight();
      int newSelectionHighlight = ecadConfig.getSelectionHighlight();

      if ((oldSelectionColor != newSelectionColor) || (oldSelectionHighlight != newSelectionHighlight)) {
        Color selectColor = (newSelectionHighlight == 1) ?
                null : (new Color(newSelectionColor));
        highlight.setColor(selectColor);
        regenNeeded = true;
      }

      double oldDimLevel = oldEcadConfig.getUnselectedDimlevel();
      double newDimLevel = ecadConfig.getUnselectedDimlevel();
      if (oldDimLevel != newDimLevel) {
        highlight.setUnselectedDimLevel(newDimLevel);
        regenNeeded = true;
      }

      int oldHighlightMode = oldEcadConfig.getHighlightMode();
      int newHighlightMode = ecadConfig.getHighlightMode();
      if (oldHighlightMode != newHighlightMode) {
        highlight.setMode(newHighlightMode);
        regenNeeded = true;
      }

      selector.setSnapRadius(ecadConfig.getSnapRadius());
      selector.setSnapLimit(ecadConfig.getSnapLimit());

      // When the highlight changed, the current highlighted entities are captured, cleared only if
      // the old highlight setting was 0, and set again after the new profile is added. The
      // highlight is then redrawn with the new settings.
      if (regenNeeded) {
        Vector entitiesVector = new Vector();
        for (Enumeration enum1 = highlight.getHighlightedEntities(); enum1.hasMoreElements(); ) {
          entitiesVector.addElement(enum1.nextElement());
        }
        Vue2DEntity[] entities = new Vue2DEntity[entitiesVector.size()];
        entitiesVector.copyInto(entities);
        if (oldSelectionHighlight == 0) {
          highlight.set(null);
        }

        vueBean.getProfile().add(ecadConfig.getProfile());
        profileApplied = false;

        highlight.set(entities);
      }
      vueBean.getClientArea().repaint(100L);
    }

    // Together with the branch above, this adds the ECAD profile exactly once on every path,
    // including non-ECAD pages.
    if (profileApplied) {
      vueBean.getProfile().add(ecadConfig.getProfile());
    }
  }

  /**
   * Records an event in the shared check point only while a session with a check point exists;
   * otherwise the event is dropped.
   */
  void addToCheckPoint(RemoteEvent event) {
    if (getSessionInfo() != null && getCheckPoint() != null) {
      getCheckPoint().addRemoteEvent(event);

      if (event instanceof RemoteViewEvent && event.getEvent() == RemoteViewEvent.ONPAGECHANGED) {
      }
    }
  }

  public RemoteMarkupEvent[] getMarkupEvents() {
    return null;
  }

  /**
   * The options check point always holds the 2D options. 3D and ECAD options are added only when
   * the configuration has them, and each event is stamped with the user's ID and the current page.
   */
  private CheckPoint buildOptionsCheckPoint(Configuration configuration) {
    CheckPoint checkPoint = new CheckPoint();
    checkPoint.set2dOptionsRemoteEvent(getClbBeanID(), new RemoteViewEvent(RemoteViewEvent.ON2DOPTIONSCHANGED, getUser().getID().getID(), getCurrentPage(), new Integer(configuration.getOptions())));
    if (configuration.getSMConfiguration() != null) {
      checkPoint.set3dOptionsRemoteEvent(getClbBeanID(), new RemoteViewEvent(RemoteViewEvent.ON3DOPTIONSCHANGED, getUser().getID().getID(), getCurrentPage(), configuration.getSMConfiguration().getOptions()));
    }
    if (configuration.getEcadConfiguration() != null) {
      checkPoint.setEcadOptionsRemoteEvent(getClbBeanID(), new RemoteViewEvent(RemoteViewEvent.ONECADOPTIONSCHANGED, getUser().getID().getID(), getCurrentPage(), configuration.getEcadConfiguration().getOptions()));
    }
    return checkPoint;
  }

  /**
   * Adds a locally raised event to the list that lockView replays. Null is ignored, and the whole
   * update runs under the list's lock, so removals and the append happen together.
   */
  void recordEvent(RemoteEvent newEvent) {
    if (newEvent == null) {
      return;
    }

    synchronized (localEvents) {
      // state event 13 clears the local events; markup events drop the ones they supersede
      if (newEvent instanceof RemoteStateEvent && newEvent.getEvent() == RemoteStateEvent.SET_FILE) {
        clearLocalEvents();
      } else {
        markupEventSideEffects(newEvent);
      }

      localEvents.addElement(newEvent);
    }
  }

  /**
   * Returns a copy of the local events taken under the list's lock, optionally emptying the list
   * in the same step. The result is an empty array, not null, when there are none.
   */
  private RemoteEvent[] drainLocalEvents(boolean doClear) {
    RemoteEvent[] myEvents;
    synchronized (localEvents) {
      myEvents = new RemoteEvent[localEvents.size()];
      localEvents.copyInto(myEvents);

      if (doClear) {
        clearLocalEvents();
      }
    }

    return myEvents;
  }

  private void clearLocalEvents() {
    synchronized (localEvents) {
      localEvents.removeAllElements();
    }
  }

  private void markupEventSideEffects(RemoteEvent newEvent) {
    // events that update existing events
    if (newEvent instanceof RemoteMarkupEvent) {
      removeSupersededEvents((RemoteMarkupEvent) newEvent);
    }
  }

  /**
   * Iterates backwards so removals do not shift indexes still to visit. Example: local events [add
   * 5, change 5, add 6] from one source followed by a new change of entity 5 leave [add 6], and
   * the new event is then appended by recordEvent.
   */
  private void removeSupersededEvents(RemoteMarkupEvent newEvent) {
    switch (newEvent.getEvent()) {
      case RemoteMarkupEvent.ONENTITYADDED:
      case RemoteMarkupEvent.ONENTITYREMOVED:
      case RemoteMarkupEvent.ONMARKUPDELETEALL:
      case RemoteMarkupEvent.ONENTITYCHANGED:

        // remove earlier events of the same entity (event 19: of the same source)
        for (int idx = localEvents.size() - 1; idx >= 0; idx--) {
          if (localEvents.elementAt(idx) instanceof RemoteMarkupEvent) {
            RemoteMarkupEvent oldEvent = (RemoteMarkupEvent) localEvents.elementAt(idx);
            if (oldEvent.getSourceID() == newEvent.getSourceID() &&
                    (oldEvent.getID() == newEvent.getID() || newEvent.getEvent() == RemoteMarkupEvent.ONMARKUPDELETEALL)) {
              localEvents.removeElement(oldEvent);
            }
          }
        }
        break;
    }
  }

  /**
   * Applies the first recorded view-extents event for this bean that matches the current page, to
   * the 3D controller on a 3D page and to the viewer otherwise. Outside a session it does nothing,
   * and errors are only logged at debug level.
   */
  private void syncViewState() {
    try {
      // do nothing if not in session
      if (!isInSession()) {
        return;
      }

      RemoteEvent[] events = getCheckPoint().getRemoteModelViewEvents(getClbBeanID());
      VueBean bean = getVueBean();
      int currentPage = bean.getPage();
      for (int idx = 0; idx < events.length; idx++) {
        if (events[idx] instanceof RemoteViewEvent && events[idx].getEvent() == RemoteViewEvent.ONVIEWCHANGED) {
          RemoteViewEvent aViewEvent = (RemoteViewEvent) events[idx];
          if (aViewEvent.getPage() == currentPage) {
            ViewState state = (ViewState) aViewEvent.getParameter();
            if (bean.is3dPage()) {
              bean.getController().get3DController().setViewExtents(state.getViewExtents());
              break;
            } else {
              bean.setViewExtents(state.getViewExtents());
              break;
            }
          }
        }
      }
    } catch (Exception ex) {
      Messages.debugMsg("Failed to synchronize collaboration bean. " + ex);
    }
  }

  int getCurrentPage() {
    return vueBean.getPage();
  }

  /**
   * A page of -1 from the check point means this bean has no recorded page, so the file's
   * insertion page is used instead.
   */
  int getPageForLock() {
    int currentPage = getCheckPoint().getCurrentPage(getClbBeanID());
    if (currentPage == -1) {
      currentPage = vueBean.getFileInfo().getInsertion().page;
    }

    return currentPage;
  }

  /**
   * Remembers a 3D entity whose display was changed, without duplicates, so resetEntityStyles can
   * undo the change when the view is locked.
   */
  void trackEntity(VueEntity entity) {
    synchronized (changedEntities) {

      // track entity if not done yet
      if (!changedEntities.contains(entity)) {
        changedEntities.addElement(entity);
      }
    }
  }

  /**
   * On a 3D page, clears the user transform and the visibility, colour, render mode, transparency
   * and section overrides of each tracked entity. The list is emptied on every page type.
   */
  private void resetEntityStyles() {
    synchronized (changedEntities) {

      if (getVueBean().is3dPage()) {
        for (int idx = 0; idx < changedEntities.size(); idx++) {
          VueEntity entity = (VueEntity) changedEntities.elementAt(idx);
          entity.getEntityTransform().setUserTransform(null);
          VueEntityAttributes attrs = entity.getEntityAttributes();
          attrs.setUserAttribute(VueEntityAttributes.ATTRIB_VISIBILITY, null);
          attrs.setUserAttribute(VueEntityAttributes.ATTRIB_COLOR, null);
          attrs.setUserAttribute(VueEntityAttributes.ATTRIB_RENDERMODE, null);
          attrs.setUserAttribute(VueEntityAttributes.ATTRIB_TRANSPARENCY, null);
          attrs.setUserAttribute(VueEntityAttributes.ATTRIB_SECTION, null);
        }
      }

      changedEntities.removeAllElements();
    }
  }

  /**
   * IDs are always made at the root from the user's numeric ID and a static serial that is raised
   * before use, so the first ID in a process has serial 1.
   */
  private ClbBeanID createBeanID() {
    if (getParentBean() != null) {
      return getParentBean().createBeanID();
    }
    long id = getUser().getID().getID();
    return new ClbBeanID(id, (beanSerial += 1));
  }

  /**
   * The list is created on first use. When this user is the controller, the others are told about
   * the new child with its document and the value 1.
   */
  private void addChildBean(CollaborationBean bean) {
    if (childBeans == null) {
      childBeans = new Vector();
    }
    childBeans.addElement(bean);

    // event dispatch
    if (isController()) {
      sendBeanInfoEvent(new ClbBeanInfo(bean.getVueBean().getDocID(), bean.getClbBeanID(), getClbBeanID(), 1));
    }
  }

  private void removeChildBean(CollaborationBean bean) {
    if (childBeans != null) {
      childBeans.removeElement(bean);
    }
  }

  private void sendBeanInfoEvent(ClbBeanInfo beanInfo) {
    RemoteViewEvent remoteBeanInfoEvent = new RemoteViewEvent(RemoteViewEvent.ONCHILDEVENT, getUser().getID().getID(), getCurrentPage(), beanInfo);
    sendEvents(new RemoteEvent[]{remoteBeanInfoEvent});
  }

  /**
   * Returns null when there are no children. Otherwise it returns a copy, so callers may iterate
   * while children remove themselves, as leaveBeanTree does.
   */
  private CollaborationBean[] getChildBeans() {
    if (childBeans == null || childBeans.size() == 0) {
      return null;
    }

    CollaborationBean[] list = new CollaborationBean[childBeans.size()];
    childBeans.copyInto(list);
    return list;
  }

  /**
   * Detaches the whole subtree depth-first. A root bean keeps its own state, while each child
   * drops its parent link, restores its configuration, stops notifying, unregisters its handler
   * and fires a leave event.
   */
  private void leaveBeanTree() {
    // remove the children of this bean
    CollaborationBean[] childBeans = getChildBeans();
    if (childBeans != null && childBeans.length > 0) {
      for (int idx = 0; idx < childBeans.length; idx++) {
        childBeans[idx].leaveBeanTree();
      }
    }

    if (getParentBean() != null) {
      getParentBean().removeChildBean(this);

      // reset the scrollbars
      getVueBean().setScrollbarsEnabled(true);

      // reset configuration
      restoreConfiguration();

      // disable notify
      setNotifyEnabled(false);

      // forget the tracked entities
      changedEntities.removeAllElements();

      // remove handler
      removeBeanHandler(getClbBeanID());

      // no more markup mode
      getVueBean().setMarkupModeEnabled(false);

      // kill parent relationship
      parentBean = null;

      // fire the event
      fireEvent(CollaborationEvent.ONLEAVESESSION);
    }
  }

  /**
   * Used by a child bean instead of a server join. It reads the root's session info, loads the
   * document the parent recorded for this bean's ID when that differs from the open one, and then
   * prepares markup as joinSession does.
   */
  private CollaborationSessionInfo attachToParentSession() {
    CollaborationSessionInfo joinSessionInfo = getSessionInfo();
    getVueBean().getServerControl().setClbSessionID(joinSessionInfo.getSessionID());

    // load up the file
    ClbBeanInfo beanInfo = getParentBean().getBeanInfo(beanID);
    // When the parent has no bean info for this ID, no document is loaded and the current one is
    // kept.
    if (beanInfo != null) {
      DocID docID = beanInfo.getDocID();
      DocID currentDocID = getVueBean().getDocID();
      if (currentDocID == null || !currentDocID.getRemoteName().equals(docID.getRemoteName())) {
        try {
          joinSessionInfo.addFile(docID);
          setFileChanging(true);
          getVueBean().setFile(docID);
        } finally {
          setFileChanging(false);
        }
      }
    }

    // markup mode
    getVueBean().setMarkupModeEnabled(true);

    // make sure we have the user's name in the markup
    MarkupBean markupBean = getMarkupBean3();
    markupBean.setAuthorName(getUser().getName());

    // markup...
    buildMarkupFromUsers(joinSessionInfo.getTitle(), joinSessionInfo.getUsers());

    // save/set color
    saveMarkupColor();
    setMarkupColorNone();

    // get the check point of the session
    CheckPoint checkPoint = joinSessionInfo.getCheckPoint();

    // apply it later on the GUI thread
    GUIFactory.getUtilities().invokeLater(new AttachSessionTask(this, checkPoint));

    // scrollbars only for the controller or an unlocked view
    getVueBean().setScrollbarsEnabled(isController() || !isViewLocked());

    // fire the event
    fireEvent(CollaborationEvent.ONJOINSESSION);
    return joinSessionInfo;
  }

  /**
   * Per-bean document info keyed by bean ID. The table is created on first put, and lookups return
   * null until then.
   */
  void putBeanInfo(ClbBeanID beanID, ClbBeanInfo beanInfo) {
    if (beanInfos == null) {
      beanInfos = new Hashtable();
    }
    beanInfos.put(beanID, beanInfo);
  }

  ClbBeanInfo getBeanInfo(ClbBeanID beanID) {
    if (beanInfos == null) {
      return null;
    } else {
      return (ClbBeanInfo) beanInfos.get(beanID);
    }
  }

  ClbBeanInfo removeBeanInfo(ClbBeanID beanID) {
    if (beanInfos == null) {
      return null;
    } else {
      return (ClbBeanInfo) beanInfos.remove(beanID);
    }
  }

  /**
   * Saves the colour that new markup entities would get, so restoreMarkupColor can bring it back
   * after the session.
   */
  private void saveMarkupColor() {
    MarkupBean markupBean = getVueBean().getMarkupBean();
    MarkupEntitySpec spec = markupBean.getMarkupEntitySpec();
    savedEntityColor = spec.getColor();
  }

  /**
   * From here on, new entities take the colour of their layer, so each user's markup shows in that
   * user's layer colour.
   */
  private void setMarkupColorNone() {
    MarkupBean markupBean = getVueBean().getMarkupBean();
    MarkupEntitySpec spec = markupBean.getMarkupEntitySpec();
    spec.setColor(SpecialColor.BYLAYER);
  }

  /**
   * Restores the saved colour only once. The saved value is cleared, so a second call does
   * nothing.
   */
  private void restoreMarkupColor() {
    if (savedEntityColor != null) {
      MarkupBean markupBean = getVueBean().getMarkupBean();
      MarkupEntitySpec spec = markupBean.getMarkupEntitySpec();
      spec.setColor(savedEntityColor);
      savedEntityColor = null;
    }
  }

  /**
   * These static helpers give other classes in this package access to private operations of a
   * given bean without making those operations visible on the bean itself.
   */
  static void refreshViewFor(CollaborationBean bean) {
    bean.syncViewState();
  }

  static void refreshIdMapsFor(CollaborationBean bean) {
    bean.refreshIdMaps();
  }

  static void applyCheckPointFor(CollaborationBean bean, CheckPoint aCheckPoint, boolean fromLocal) {
    bean.applyCheckPointEvents(aCheckPoint, fromLocal);
  }

  static RemoteEventDispatcher getPollingTaskOf(CollaborationBean bean) {
    return bean.getPollingTask();
  }

  static void setNotifyEnabledFor(CollaborationBean bean, boolean enable) {
    bean.setNotifyEnabled(enable);
  }

  static RemoteEventNotifier getNotifyTaskOf(CollaborationBean bean) {
    return bean.getNotifyTask();
  }

  static void setFileReadyFor(CollaborationBean bean, boolean isReady) {
    bean.setFileReady(isReady);
  }
}
