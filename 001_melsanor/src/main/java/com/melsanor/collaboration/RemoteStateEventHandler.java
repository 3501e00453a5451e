/*
 * Receives events from the collaboration link and handles only state events, routing each by type
 * to a handler that updates the CollaborationBean's session info (users, colors, host, controller,
 * open file) and then fires a matching CollaborationEvent. Every state event ends in an
 * ONREMOTESTATEEVENT notification, whether or not a handler ran. onSessionUpdate compares the
 * local session info with a new snapshot and, for each difference, finds the latest matching event
 * in the snapshot's checkpoint and feeds it back through onRemoteEvent. Replayed changes therefore
 * pass through the same filters and handlers as live ones.
 */
package com.melsanor.collaboration;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.collaboration.event.RemoteEventListener;
import com.melsanor.core.CheckPoint;
import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteStateEvent;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.util.Messages;

/**
  * This class is a default handler for remote state events
  * received from the Collaboration Server.
  */
public class RemoteStateEventHandler implements RemoteEventListener {

   /**
    * The bean whose session info, host, controller and file state the handlers read and change,
    * and through which every notification is fired.
    */
   private CollaborationBean bean = null;

   public RemoteStateEventHandler(CollaborationBean bean) {
      this.bean = bean;
   }

   private CollaborationBean getBean() {
      return bean;
   }

   /**
    * Entry point for live events and for replays from onSessionUpdate; any event that is not a
    * RemoteStateEvent is dropped with no notification at all.
    */
   public void onRemoteEvent(RemoteEvent event) {
      if (!(event instanceof RemoteStateEvent)) {
         return;
      }

      // Handle this event.
      RemoteStateEvent se = (RemoteStateEvent)event;
      processEvent(se);
   }


    /**
     * Event types missing from the switch, and types rejected by isEventAllowed, still reach the
     * final ONREMOTESTATEEVENT notification, so listeners see every state event that arrives here.
     */
    private void processEvent(RemoteStateEvent se) {

       Messages.debugMsg(30, "process event: "+ se.getEventTypeString());

       if( isEventAllowed(se) ) {

         switch (se.getEvent()) {
            case RemoteStateEvent.USER_LOG_ON_SESSION:
               handleUserJoin(se);
               break;
            case RemoteStateEvent.ASSIGN_HOST:
               handleAssignHost(se);
               break;
            case RemoteStateEvent.GRANT_CONTROL:
               handleControllerChange(se);
               break;
            case RemoteStateEvent.USER_LOG_OFF_SESSION:
               handleUserLeave(se);
               break;
            case RemoteStateEvent.MODIFY_USER_DATA:
               setUserLayerColor(se);
               break;
            case RemoteStateEvent.SESSION_CLOSED:
               handleSessionClosed(se);
               break;
            case RemoteStateEvent.INVITE_USERS:
               handleUsersBatch(se);
               break;
            case RemoteStateEvent.INVITE_USER_TO_SESSION:
               handleSessionInfo(se);
               break;
            case RemoteStateEvent.REQUEST_CONTROL:
               handleControlRequest(se);
               break;
            case RemoteStateEvent.REQUEST_SET_FILE:
               relaySetFileRequest(se);
               break;
            case RemoteStateEvent.DENY_SET_FILE:
               relaySetFileDenial(se);
               break;
            case RemoteStateEvent.GRANT_SET_FILE:
               handleDocChange(se);
               break;
            case RemoteStateEvent.SET_FILE:
               handleSetFile(se);
               break;
            case RemoteStateEvent.DENY_CONTROL:
               handleDenyControl(se);
               break;
         }
      }

      bean.fireEventWithData(CollaborationEvent.ONREMOTESTATEEVENT, se);
   }

   // A bean with a parent only handles controller changes.
   private boolean isEventAllowed(RemoteStateEvent se) {
      CollaborationBean parentBean = getBean().getParentBean();

      if( parentBean != null ) {
        if( se.getEvent() != RemoteStateEvent.GRANT_CONTROL ) {
          return false;
        }
      }

      return true;
   }

   /**
    * Finds the first session user whose numeric ID equals the event's source ID and replaces their
    * user data with a new PAN_LAYER built from that ID, the display name and the color in the
    * event; 1 and 0 are passed to the constructor as they stand. ONMODIFYUSERDATA fires with null
    * data even when no user matched.
    */
   private void setUserLayerColor(RemoteStateEvent se) {

      CollaborationSessionInfo si = getBean().getSessionInfo();
      User[] users = si.getUsers();
      for ( int i = 0; i<users.length; i++ ) {

         if( users[i].getID().getID() == se.getSourceID() ) {

           // The parameter must be an Integer here, or the cast throws.
           Integer newColor = (Integer) se.getParameter();
           Messages.debugMsg(100, "Modify layer color for user " + users[i] + " to color "+ newColor.intValue() );
           PAN_LAYER layer = new PAN_LAYER(users[i].getID().getID(), users[i].getDisplayName(),
                                  newColor.intValue(), 1, 0 );
           users[i].setUserData(layer);
           break;
         }
      }

      bean.fireEventWithData(CollaborationEvent.ONMODIFYUSERDATA, null);
   }

   private void handleUserJoin(RemoteStateEvent se) {
      // The parameter is an array whose element 1 holds the joining User; element 0 is not read
      // here.
      Object[] params = (Object[])se.getParameter();
      User user = (User)params[1];
      absorbNewUser(user);
   }

   /**
    * A user equal to an existing entry is marked logged on and keeps the stored layer unless its
    * color is -1, in which case the incoming user data replaces it. An unknown user is appended to
    * the session info, after the host has given it a palette color. ONUSERLOGEDON fires in both
    * cases with the incoming user.
    */
   private void absorbNewUser(User sessionUser) {

      CollaborationSessionInfo si = getBean().getSessionInfo();
      User[] sessionUsers = si.getUsers();
      boolean found = false;

      for ( int i=0; i<sessionUsers.length; ++i ) {
         if( sessionUser.equals(sessionUsers[i]) ) {
            found = true;
            sessionUsers[i].setLoggedOn(true);

            // Assumes the stored user data is a PAN_LAYER; a color of -1 is the case that lets the
            // incoming data replace it.
            PAN_LAYER panLayer = (PAN_LAYER)sessionUsers[i].getUserData();
            if( panLayer.getColor() == -1 ) {
              sessionUsers[i].setUserData(sessionUser.getUserData());
            }
            break;
         }
      }

      if( !found ) {

         // the host assigns the next palette color to a new user
         if( getBean().isHost() ) {

           User[] users = si.getUsers();
           int colors[] = si.getColorData();
           PAN_LAYER panLayer = (PAN_LAYER)sessionUser.getUserData();
           int userColorIndex = (int)panLayer.getColor();

             int len = users.length;
             // Rotation example: with 3 session users and a 5-entry color table the new user gets
             // colors[3 % 5] = colors[3]; with 7 users it wraps to colors[2].
             int newColorIndex = colors[ len%colors.length]; //make it rotate if too many user
             // When the palette color differs from the user's own, the incoming layer is changed
             // in place and a MODIFY_USER_DATA event carrying the user's ID and new color is
             // passed to dispatchEvents with false as its second argument.
             if( newColorIndex != userColorIndex ) {
              panLayer.setColor( newColorIndex );
              Messages.debugMsg(60, "Replacing with valid color index " + newColorIndex);
              getBean().dispatchEvents(
                  new RemoteEvent[] { new RemoteStateEvent(RemoteStateEvent.MODIFY_USER_DATA,
                   sessionUser.getID().getID(), new Integer( newColorIndex) )} , false );
         }
         }

         // Runs after the color step, so the user handed to addUser already carries the palette
         // color; true is passed as it stands.
         si.addUser(sessionUser,true);
      }

      getBean().fireEventWithData(CollaborationEvent.ONUSERLOGEDON, sessionUser);
   }

   /**
    * Matching entries are marked logged off rather than removed, so a later join for the same user
    * finds the entry and keeps its stored layer. ONUSERLOGEDOFF fires with the event's user even
    * if nothing matched.
    */
   private void handleUserLeave(RemoteStateEvent se) {
      Object[] params = (Object[])se.getParameter();
      User user = (User)params[1];

      CollaborationSessionInfo si = getBean().getSessionInfo();
      User[] sessionUsers = si.getUsers();

      for ( int i=0; i<sessionUsers.length; ++i ) {
         if ( user.equals(sessionUsers[i]) ) {
            sessionUsers[i].setLoggedOn(false);
         }
      }

      getBean().fireEventWithData(CollaborationEvent.ONUSERLOGEDOFF, user);
   }

   /**
    * Only a CollaborationSessionInfo parameter is passed to addUserSession and announced with
    * ONUSERINVITED; any other parameter is ignored without a specific notification.
    */
   private void handleSessionInfo(RemoteStateEvent se) {
      Object param = se.getParameter();
      if ( param instanceof CollaborationSessionInfo ) {
         getBean().addUserSession((CollaborationSessionInfo)param);
         getBean().fireEventWithData(CollaborationEvent.ONUSERINVITED, param);
      }
   }

   /**
    * Control request, grant and host events follow one pattern: the parameter must be a UserID
    * naming a user in the current session, otherwise nothing changes and no specific event fires.
    */
   private void handleControlRequest(RemoteStateEvent se) {
      Object param = se.getParameter();
      if ( param instanceof UserID ) {
         UserID uid = (UserID)param;
         User user = getBean().getUserInSession(uid.getID());
         if ( user != null ) {
            getBean().fireEventWithData(CollaborationEvent.ONREQUESTCONTROL, user);
         }
      }
   }

   /**
    * applyController runs before ONGRANTCONTROL fires, so listeners are called after the bean has
    * taken the new controller.
    */
   private void handleControllerChange(RemoteStateEvent se) {
      Object param = se.getParameter();
      if (param instanceof UserID) {
         UserID uid = (UserID)param;
         User user = getBean().getUserInSession(uid.getID());
         if (user != null) {
            getBean().applyController(user);
            getBean().fireEventWithData(CollaborationEvent.ONGRANTCONTROL, user);
        }
     }
   }

   /**
    * Only the participant whose own ID equals the denied UserID fires ONDENYCONTROL; everyone else
    * gets just the generic ONREMOTESTATEEVENT.
    */
   private void handleDenyControl(RemoteStateEvent se) {
      Object param = se.getParameter();
      if (param instanceof UserID) {
         UserID uid = (UserID)param;

         User localUser  = getBean().getUser();
         if ( localUser.getID().equals( uid ) ) {
           User user = getBean().getUserInSession(uid.getID());
           if (user != null) {
             getBean().fireEventWithData(CollaborationEvent.ONDENYCONTROL, user);
           }
         }
     }
   }

   private void handleAssignHost(RemoteStateEvent se) {
      Object param = se.getParameter();
      if (param instanceof UserID) {
         UserID uid = (UserID)param;
         User user = getBean().getUserInSession(uid.getID());
         if (user != null) {
            // The host is replaced before ONASSIGNHOST fires.
            getBean().setHostUser(user);
            getBean().fireEventWithData(CollaborationEvent.ONASSIGNHOST, user);
        }
     }
   }

   private void handleSessionClosed(RemoteStateEvent se) {
      // The array holds the session ID at index 0 and a description string at index 1; the session
      // is removed before ONSESSIONCLOSED fires with the whole array.
      Object[] params =  (Object[])se.getParameter();
      String desc =  (String)params[1];
      CollaborationSessionID sessId = ( CollaborationSessionID )params[0];
      getBean().removeUserSession( sessId );
      getBean().fireEventWithData(CollaborationEvent.ONSESSIONCLOSED, params );
   }

   /**
    * Set-file requests and denials change no state; their parameter is passed to listeners
    * unchanged.
    */
   private void relaySetFileRequest(RemoteStateEvent se) {
      getBean().fireEventWithData(CollaborationEvent.ONREQUESTSETFILE, se.getParameter());
   }

   private void relaySetFileDenial(RemoteStateEvent se) {
      getBean().fireEventWithData(CollaborationEvent.ONDENYSETFILE, se.getParameter());
   }

   /**
    * Only the controller switches document on a grant; other participants just fire ONGRANTSETFILE
    * with the DocID.
    */
   private void handleDocChange(RemoteStateEvent se) {
      DocID docID = (DocID)se.getParameter();
      if ( getBean().isController() )
         getBean().switchFile(docID);
      getBean().fireEventWithData( CollaborationEvent.ONGRANTSETFILE, docID );
   }

   /**
    * The array holds the DocID at index 0. A non-controller accepts the change only from a session
    * user who is the controller, and otherwise returns without firing ONSETFILE. An accepted
    * change switches the file at once when the view is locked, else the event is passed to
    * recordEvent. On the controller nothing changes and only ONSETFILE fires.
    */
   private void handleSetFile(RemoteStateEvent se) {
      Object[] params = (Object[])se.getParameter();
      DocID docID = (DocID)params[0];
      if ( !getBean().isController() ) {
         // check source.
         User user = getBean().getUserInSession(se.getSourceID());
         if ( user == null || !user.isController() )
            return;
      }
      if ( !getBean().isController() ) {
         if ( getBean().isViewLocked() ) {
            getBean().switchFile(docID);
         }
         else {
            getBean().recordEvent(se);
         }
      }
      getBean().fireEventWithData(CollaborationEvent.ONSETFILE, docID);
   }


   private void handleUsersBatch(RemoteStateEvent se) {
      // add users
      CollaborationSessionInfo si = getBean().getSessionInfo();
      // The parameter must be a User array; its users are appended and the same array is passed to
      // listeners.
      User[] usersBatch = (User[])se.getParameter();
      for ( int i=0; i<usersBatch.length; ++i ) {
         // add without duplication checking.
         si.addUser(usersBatch[i], false);
      }

      // notify
      getBean().fireEventWithData(CollaborationEvent.ONINVITEUSERS, usersBatch);
   }

   public void processPendingEvents() {
   }

   public void processCheckPoint(CheckPoint cp) {
   }

    // Replays the checkpoint's state events for every difference
    // between the local session info and the new one.
    public void onSessionUpdate(CollaborationSessionInfo newInfo) {

        // Both search helpers scan this list from its end, so each replay uses the latest matching
        // event in the checkpoint.
        RemoteEvent[] events = newInfo.getCheckPoint().getSessionRemoteEvents();
        CollaborationSessionInfo oldInfo = getBean().getSessionInfo();

        // check if the host has changed
        if (!oldInfo.getHost().equals(newInfo.getHost()) ) {
            RemoteEvent event = findEvent(events, RemoteStateEvent.ASSIGN_HOST);
            if (event != null )
                onRemoteEvent(event);
        }

        // check if the controller has changed
        if ( !oldInfo.getController().equals(newInfo.getController()))        {
            RemoteEvent event = findEvent(events, RemoteStateEvent.GRANT_CONTROL);
            if (event != null)
                onRemoteEvent(event);
        }

        // go through the two lists of Users:
        // 1. Find out who has left
        // 2. Find out who has joined

        User[] newUsers = newInfo.getUsers();
        User[] oldUsers = oldInfo.getUsers();


        for (int i = 0; i < newUsers.length; i++) {
            User sessionUser = null;
            // Starts true so a user missing from the old list counts as changed; it becomes false
            // only when a matching old entry has the same logged-on flag. Users found only in the
            // old list are never visited by this loop.
            boolean loggedOnChanged = true;
            for (int j = 0; j < oldUsers.length; j++) {
                if (newUsers[i].equals(oldUsers[j])) {
                    sessionUser = oldUsers[j];
                    if( newUsers[i].isLoggedOn()==oldUsers[j].isLoggedOn()  )
                        loggedOnChanged = false; // Check if active participant sets to on /off line!
                    break;
                }
            }

            RemoteEvent event = null;

            // A user absent before who is now logged on has the join event replayed here and again
            // in the block below, where absorbNewUser finds the entry added by the first pass.
            if (sessionUser==null ) {       // not in the local session
                // Add user,
                event = findUserEvent(newUsers[i], events, RemoteStateEvent.USER_LOG_ON_SESSION);
                if (event != null)
                    onRemoteEvent(event);
            }

            if( loggedOnChanged==true ) {

               // A user now logged on replays their latest type 0 event, and one now logged off
               // replays their latest type 1 event if an old entry exists. Users who were absent
               // before had type 0 replayed just above.
               if( newUsers[i].isLoggedOn() ) {
                  event = findUserEvent(newUsers[i], events, RemoteStateEvent.USER_LOG_ON_SESSION);
                  if (event != null)
                     onRemoteEvent(event);

               } else {
                  if( sessionUser!=null ) {
                    event = findUserEvent(newUsers[i], events, RemoteStateEvent.USER_LOG_OFF_SESSION);
                    if (event != null)
                        onRemoteEvent(event);
                  }
               }
            }
        }

        // check if the document has changed
        if ( !oldInfo.getDocID().getRemoteName().equals(newInfo.getDocID().getRemoteName()) ) {

            RemoteEvent event = findEvent(events, RemoteStateEvent.SET_FILE);
            if (event != null)
                onRemoteEvent(event);
        }
    }

   // Returns the latest state event of the given type sent by the user.
   private RemoteEvent findUserEvent(User user, RemoteEvent[] events, int userEventType) {
      // Events are matched on source ID equal to this numeric user ID and on event type; null
      // comes back when nothing matches.
      long sessionUserID = user.getID().getID();
      RemoteEvent foundEvent = null;
      for (int i = events.length - 1; i >= 0; i--) {
         if (events[i] instanceof RemoteStateEvent &&
             (events[i].getSourceID() == sessionUserID)) {
            if (( (RemoteStateEvent) events[i]).getEvent() == userEventType) {
               foundEvent = events[i];
               break;
            }

         }
      }

      return foundEvent;
   }

   // Returns the latest state event of the given type.
   private RemoteEvent findEvent(RemoteEvent[] events, int eventType) {
      // Stays null when no event matches, including for an empty list, and callers then skip the
      // replay.
      RemoteEvent foundEvent = null;
      for (int i = events.length - 1; i >= 0; i--)
         if (events[i] instanceof RemoteStateEvent &&
             ( (RemoteStateEvent) events[i]).getEvent() == eventType) {
            foundEvent = events[i];
            break;
         }
      return foundEvent;
   }

}
