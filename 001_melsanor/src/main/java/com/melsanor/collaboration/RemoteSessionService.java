/*
 * Issues named collaboration calls to a server connection for one registered user. The constructor
 * builds a user from the display name and the local host name, registers it, and keeps the User
 * the server returns. Nearly every call goes through exec or execAsync, which put that user's id
 * in front of the call's own arguments and send it to service id 1. exec returns the server's
 * result cast to the expected type, while execAsync returns a ChannelResponse that the callers
 * here discard. getProperties and unregisterUser call the server directly instead, and
 * recoverSession re-registers the stored user after the connection is restored.
 */
package com.melsanor.collaboration;

import com.melsanor.core.ChannelResponse;
import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteMethodConstants;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.util.Messages;
import com.melsanor.vueconnection.ServerControl;

import java.net.InetAddress;
import java.net.UnknownHostException;

class RemoteSessionService implements RemoteMethodConstants {
    private ServerControl server = null;
    private User user = null;
    
    /**
     * Construction succeeds only if the server accepts the registration; a null result means
     * collaboration is off on the server, so no instance is created without a stored user.
     */
    RemoteSessionService(
        ServerControl server, String displayName) throws
        VueRemoteException, CollaborationException {
        
        this.server = server;
        User user = createUser(displayName);
        this.user = this.server.registerUser(user);
        if (this.user == null) {
            throw new CollaborationDisabledException("Collaboration disabled on server");
        }
    }

    /**
     * A failed host name lookup is reported and the user is still returned, just without an
     * address, so registration can go ahead.
     */
    private User createUser(String displayName) {
        User user = new User(displayName);
        try {
            String host = InetAddress.getLocalHost().getHostName();
            user.setInetAddress(host);
        } catch (UnknownHostException e) {
            Messages.error("Unknown host", e);
        }
        return user;
    }

    /**
     * Registers a fresh user but leaves the stored user unchanged; only the caller sees the
     * result.
     */
    User registerUser(String displayName) throws VueRemoteException {
        User user = createUser(displayName);
        return server.registerUser(user);
    }
    
    /**
     * Passes the stored id straight to the server, not through prependArg.
     */
    void unregisterUser() throws VueRemoteException {
        server.unregisterUser(getUserId());
    }

    User[] getActiveUsers() throws VueRemoteException {
        // With null args, prependArg sends the user id as the only argument.
        Object[] args = null;
        return (User[]) exec("clbGetActiveUsers", args);
    }

    CollaborationSessionInfo
    initSession(CollaborationSessionInfo sessionInfo, String sessionName)
        throws VueRemoteException {
        
        Object[] args = new Object[] {sessionInfo, sessionName};
        return (CollaborationSessionInfo) exec("clbInitSession", args);
    }
    
    void closeSession(String sessionName, byte[] img)
        throws VueRemoteException {
        
        Object[] args = new Object[] {sessionName, img};
        execAsync("clbCloseSession", args);
    }
    
    CollaborationSessionInfo[] getSessions() throws VueRemoteException {
        Object[] args = null;
        return (CollaborationSessionInfo[]) exec("clbGetSessions", args);
    }
    
    CollaborationSessionInfo
    joinSession(CollaborationSessionID sessionID, String sessionName,
        boolean asCollaborator, int ownershipMode) throws VueRemoteException
        {
        
        // The boolean and int are boxed because the argument array holds Objects.
        Object[] args = new Object[] {
            sessionID, sessionName, new Boolean(asCollaborator),
            new Integer(ownershipMode)
        };
        return (CollaborationSessionInfo) exec("clbJoinSession", args);
    }
    
    void leaveSession() throws VueRemoteException {
        Object[] args = null;
        execAsync("clbLeaveSession", args);
    }
    
    User[] inviteUsers(User[] users) throws VueRemoteException {
        Object[] args = new Object[]{users};
        return (User[]) exec("clbInviteUsers", args);
    }
    
    void requestControl() throws VueRemoteException {
        Object[] args = null;
        execAsync("clbRequestControl", args);
    }
    
    CollaborationSessionInfo
    recoverSessionFromCheckPoint(
            CollaborationSessionInfo sessionInfo, String sessionName)
            throws VueRemoteException {
        
        Object[] args = new Object[] {sessionInfo, sessionName};
        return (CollaborationSessionInfo)
            exec("clbRecoverSessionFromCheckPoint", args);
    }
    
    void grantControl(User user) throws VueRemoteException {
        Object[] args = new Object[] {user};
        execAsync("clbGrantControl", args);
    }
    
    void denyControl(User user) throws VueRemoteException {
        Object[] args = new Object[] {user};
        execAsync("clbDenyControl", args);
    }
    
    void assignHost(User user) throws VueRemoteException {
        Object[] args = new Object[] {user};
        execAsync("clbAssignHost", args);
    }
    
    void notifyRemoteListeners(RemoteEvent[] events) throws VueRemoteException {
        Object[] args = new Object[] {events};
        execAsync("clbNotifyRemoteListeners", args);
    }
    
    RemoteEvent[] getRemoteEvents() throws VueRemoteException {
        Object[] args = null;
        // The only exec call here that passes false as guaranteeSend; every other exec call passes
        // true.
        return (RemoteEvent[]) exec("clbGetRemoteEvents", args, false);
    }

    void setFile(DocID docID) throws VueRemoteException {
        Object[] args = new Object[] {docID};
        execAsync("clbSetFile", args);
    }
    
    void requestSetFilePermission(DocID docID) throws VueRemoteException {
        Object[] args = new Object[] {docID};
        execAsync("clbRequestSetFilePermission", args);
    }
    
    void denySetFilePermission(DocID docID) throws VueRemoteException {
        Object[] args = new Object[] {docID};
        execAsync("clbDenySetFilePermission", args);
    }
    
    void grantSetFilePermission(DocID docID) throws VueRemoteException {
        Object[] args = new Object[] {docID};
        execAsync("clbGrantSetFilePermission", args);
    }
    
    void markupSaved(String markupID) throws VueRemoteException {
        Object[] args = new Object[] {markupID};
        execAsync("clbMarkupSaved", args);
    }
    
    Property[]
    getProperties(
            CollaborationSessionID sessionID, String[] propertyNames)
            throws VueRemoteException {
        
        // Sent straight to the server, so no user id is put in front and the session id is the
        // first argument.
        Object[] args = new Object[] {sessionID, propertyNames};
        return (Property[]) getServer().exec(
                getServiceId(), "fileGetProperties",
                args, true);
    }

    private ServerControl getServer() {
        return server;
    }

    User getUser() {
        return user;
    }
    
    UserID getUserId() {
        return user == null ? null : user.getID();
    }
    
    private int getServiceId() {
        return 1;
    }
    
    /**
     * Builds a new array one slot longer with the id first. For example, args {a, b} gives
     * {userID, a, b}, and null args give {userID}.
     */
    private Object[] prependArg(Object userID, Object[] args) {
        if (args == null) {
            return new Object[] { userID };
        } else {
            Object[] newArgs = new Object[args.length + 1];
            newArgs[0] = userID;
            // Each original element moves one index to the right, so index i reads args[i-1].
            for (int i = 1; i < newArgs.length; i++) {
                newArgs[i] = args[i-1];
            }
            return newArgs;
        }
    }

    private Object exec(String methodName, Object[] args) throws
        VueRemoteException {

        return exec(methodName, args, true);
    }

    private Object exec(
        String methodName, Object[] args, boolean guaranteeSend) throws
        VueRemoteException {

        // If no user is stored, getUserId returns null and null becomes the first argument.
        Object[] newArgs = prependArg(getUserId(), args);
        return getServer().exec(
            getServiceId(), methodName, newArgs, guaranteeSend);
    }

    private ChannelResponse
    execAsync(String methodName, Object[] args) throws VueRemoteException {
        Object[] newArgs = prependArg(getUserId(), args);
        return getServer().execAsync(getServiceId(), methodName, newArgs);
    }
    
    /**
     * Returns true only when the connection is restored and re-registration does not throw. The
     * stored user is then replaced by whatever the server returns for the re-registration of the
     * old user. A failed restore leaves the user unchanged and returns false.
     */
    boolean recoverSession(boolean fatal) {
        try {
            if (server.restoreVueConnection(fatal)) {
                user = server.registerUser(getUser(), true);
                return true;
            }
        } catch (VueRemoteException e) {
		  Messages.error("Failed to recover session", e);
        }
        return false;
    }
}
