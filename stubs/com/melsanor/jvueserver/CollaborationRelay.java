// Stand-in for the document server: the collaboration (clb...) calls as an in-memory relay between
// the sessions of this process. It keeps the registered users and the collaboration sessions, and
// queues events for each user until that user polls them (clbGetRemoteEvents): the events a user
// sends, and RemoteStateEvents for joining, leaving, control, host and file changes.
package com.melsanor.jvueserver;

import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteStateEvent;
import com.melsanor.core.SessionID;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.core.VueRemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CollaborationRelay {

    private long nextUserId = 1;
    private long nextSessionId = 1;
    private final Map<Long, User> users = new LinkedHashMap<Long, User>();
    private final Map<Long, List<RemoteEvent>> queues = new HashMap<Long, List<RemoteEvent>>();
    private final Map<Long, CollaborationSessionInfo> sessions = new LinkedHashMap<Long, CollaborationSessionInfo>();
    /** collaboration session of each user that is in one */
    private final Map<Long, Long> userSession = new HashMap<Long, Long>();

    /**
     * One clb call; args[0] is the session, args[1] the calling user (a User for clbRegisterUser).
     */
    synchronized Object call(String name, SessionID session, Object[] args) throws VueRemoteException {
        if (name.equals("clbRegisterUser")) {
            return register((User) arg(args, 1));
        }
        UserID caller = (UserID) arg(args, 1);
        if (caller == null || !users.containsKey(caller.getID())) {
            throw new VueRemoteException("Collaboration user not registered: " + caller);
        }
        long uid = caller.getID();
        if (name.equals("clbUnregisterUser")) {
            unregister(caller);
            return null;
        } else if (name.equals("clbGetActiveUsers")) {
            return users.values().toArray(new User[users.size()]);
        } else if (name.equals("clbInitSession") || name.equals("clbRecoverSessionFromCheckPoint")) {
            return initSession(uid, (CollaborationSessionInfo) arg(args, 2));
        } else if (name.equals("clbGetSessions")) {
            CollaborationSessionInfo[] all = new CollaborationSessionInfo[sessions.size()];
            int i = 0;
            for (CollaborationSessionInfo info : sessions.values()) {
                all[i++] = new CollaborationSessionInfo(info);
            }
            return all;
        } else if (name.equals("clbJoinSession")) {
            return joinSession(uid, (CollaborationSessionID) arg(args, 2));
        } else if (name.equals("clbGetRemoteEvents")) {
            List<RemoteEvent> queue = queues.get(uid);
            RemoteEvent[] events = queue.toArray(new RemoteEvent[queue.size()]);
            queue.clear();
            return events;
        } else if (name.equals("clbNotifyRemoteListeners")) {
            RemoteEvent[] events = (RemoteEvent[]) arg(args, 2);
            for (int i = 0; events != null && i < events.length; i++) {
                send(uid, events[i], events[i].getDestinationIDs());
            }
            return null;
        }

        CollaborationSessionInfo info = sessionOf(uid);
        if (name.equals("clbLeaveSession")) {
            send(uid, new RemoteStateEvent(RemoteStateEvent.USER_LOG_OFF_SESSION, uid,
                    new Object[] {info.getSessionID(), users.get(uid)}), null);
            userSession.remove(uid);
            return null;
        } else if (name.equals("clbCloseSession")) {
            send(uid, new RemoteStateEvent(RemoteStateEvent.SESSION_CLOSED, uid,
                    new Object[] {info.getSessionID(), arg(args, 2)}), null);
            sessions.remove(info.getSessionID().getSessionID());
            userSession.values().remove(info.getSessionID().getSessionID());
            return null;
        } else if (name.equals("clbInviteUsers")) {
            return invite(uid, info, (User[]) arg(args, 2));
        } else if (name.equals("clbRequestControl")) {
            send(uid, new RemoteStateEvent(RemoteStateEvent.REQUEST_CONTROL, uid, caller), null);
            return null;
        } else if (name.equals("clbGrantControl")) {
            User user = (User) arg(args, 2);
            info.setController(user);
            send(uid, new RemoteStateEvent(RemoteStateEvent.GRANT_CONTROL, uid, user.getID()), null);
            return null;
        } else if (name.equals("clbDenyControl")) {
            User user = (User) arg(args, 2);
            send(uid, new RemoteStateEvent(RemoteStateEvent.DENY_CONTROL, uid, user.getID()),
                    new long[] {user.getID().getID()});
            return null;
        } else if (name.equals("clbAssignHost")) {
            User user = (User) arg(args, 2);
            info.setHost(user);
            send(uid, new RemoteStateEvent(RemoteStateEvent.ASSIGN_HOST, uid, user.getID()), null);
            return null;
        } else if (name.equals("clbSetFile")) {
            DocID docID = (DocID) arg(args, 2);
            info.setDocID(docID);
            info.addFile(docID);
            send(uid, new RemoteStateEvent(RemoteStateEvent.SET_FILE, uid, new Object[] {docID}), null);
            return null;
        } else if (name.equals("clbRequestSetFilePermission")) {
            send(uid, new RemoteStateEvent(RemoteStateEvent.REQUEST_SET_FILE, uid, arg(args, 2)), null);
            return null;
        } else if (name.equals("clbDenySetFilePermission")) {
            send(uid, new RemoteStateEvent(RemoteStateEvent.DENY_SET_FILE, uid, arg(args, 2)), null);
            return null;
        } else if (name.equals("clbGrantSetFilePermission")) {
            send(uid, new RemoteStateEvent(RemoteStateEvent.GRANT_SET_FILE, uid, arg(args, 2)), null);
            return null;
        }
        throw new VueRemoteException("The stand-in document server does not answer " + name);
    }

    /**
     * A new user (ID -1) gets the next ID; a known ID is registered again.
     */
    private User register(User user) throws VueRemoteException {
        if (user == null) {
            throw new VueRemoteException("No user to register");
        }
        long id = user.getID().getID();
        User registered = user;
        if (id == -1) {
            id = nextUserId++;
            registered = new User(id, user.getName());
            registered.setUserData(user.getUserData());
            registered.setObserver(user.isObserver());
        } else {
            nextUserId = Math.max(nextUserId, id + 1);
        }
        registered.setLoggedOn(true);
        users.put(id, registered);
        if (!queues.containsKey(id)) queues.put(id, new ArrayList<RemoteEvent>());
        return registered;
    }

    synchronized void unregister(UserID user) {
        long uid = user.getID();
        if (userSession.containsKey(uid)) {
            CollaborationSessionInfo info = sessions.get(userSession.get(uid));
            if (info != null) {
                send(uid, new RemoteStateEvent(RemoteStateEvent.USER_LOG_OFF_SESSION, uid,
                        new Object[] {info.getSessionID(), users.get(uid)}), null);
            }
            userSession.remove(uid);
        }
        users.remove(uid);
        queues.remove(uid);
    }

    private CollaborationSessionInfo initSession(long uid, CollaborationSessionInfo given) throws VueRemoteException {
        if (given == null || given.getSessionID() == null) {
            throw new VueRemoteException("No collaboration session to start");
        }
        CollaborationSessionInfo info = new CollaborationSessionInfo(given);
        CollaborationSessionID id = info.getSessionID();
        if (id.getSessionID() == 0) {
            id.setSessionID(nextSessionId++);
        } else {
            nextSessionId = Math.max(nextSessionId, id.getSessionID() + 1);
        }
        sessions.put(id.getSessionID(), info);
        userSession.put(uid, id.getSessionID());
        return new CollaborationSessionInfo(info);
    }

    private CollaborationSessionInfo joinSession(long uid, CollaborationSessionID id) throws VueRemoteException {
        CollaborationSessionInfo info = id == null ? null : sessions.get(id.getSessionID());
        if (info == null) {
            throw new VueRemoteException("No collaboration session " + id);
        }
        User user = users.get(uid);
        info.addUser(user, true);
        userSession.put(uid, id.getSessionID());
        send(uid, new RemoteStateEvent(RemoteStateEvent.USER_LOG_ON_SESSION, uid,
                new Object[] {info.getSessionID(), user}), null);
        return new CollaborationSessionInfo(info);
    }

    /**
     * Sends the session to each invited user that is registered; returns those users.
     */
    private User[] invite(long uid, CollaborationSessionInfo info, User[] invited) {
        List<User> reached = new ArrayList<User>();
        for (int i = 0; invited != null && i < invited.length; i++) {
            User user = invited[i] == null ? null : users.get(invited[i].getID().getID());
            if (user != null) {
                reached.add(user);
                queue(user.getID().getID(), new RemoteStateEvent(RemoteStateEvent.INVITE_USER_TO_SESSION, uid,
                        new CollaborationSessionInfo(info)));
            }
        }
        return reached.toArray(new User[reached.size()]);
    }

    private CollaborationSessionInfo sessionOf(long uid) throws VueRemoteException {
        Long id = userSession.get(uid);
        CollaborationSessionInfo info = id == null ? null : sessions.get(id);
        if (info == null) {
            throw new VueRemoteException("User " + uid + " is in no collaboration session");
        }
        return info;
    }

    /**
     * Queues the event for the given users, or for the other users of the sender's session.
     */
    private void send(long from, RemoteEvent event, long[] to) {
        if (to != null) {
            for (int i = 0; i < to.length; i++) {
                queue(to[i], event);
            }
            return;
        }
        Long session = userSession.get(from);
        for (Map.Entry<Long, Long> e : userSession.entrySet()) {
            if (e.getKey().longValue() != from && e.getValue().equals(session)) {
                queue(e.getKey().longValue(), event);
            }
        }
    }

    private void queue(long user, RemoteEvent event) {
        List<RemoteEvent> queue = queues.get(user);
        if (queue != null) queue.add(event);
    }

    private static Object arg(Object[] args, int i) {
        return args != null && i < args.length ? args[i] : null;
    }
}
