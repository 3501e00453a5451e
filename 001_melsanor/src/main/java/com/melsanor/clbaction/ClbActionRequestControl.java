/*
 * Lets a participant ask for control of the collaboration session and lets the current controller
 * answer such requests. choiceAction sends the request, while onCollaborationEvent reacts to
 * request, grant and deny events. When this user is the controller, each incoming request opens a
 * countdown dialog whose answer grants or denies control. A pending flag guarded by lockMonitor
 * makes a request that arrives while a dialog is still open get denied at once.
 */
package com.melsanor.clbaction;

import com.melsanor.clbaction.dialogs.CountdownDialog;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.User;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueEvent;

public class ClbActionRequestControl extends CollaborationAction {

  private final static String VIEW_NAME = "CLBVIEW_REQUESTCONTROL";

  private boolean requestPending = false;
  private Object lockMonitor = new Object();

  public ClbActionRequestControl() {
    super(VIEW_NAME);
  }

  public void addViewToContext(Object context, String label) {
    super.addViewToContext(context, label);
    // Only a participant who is neither an observer nor already the controller may ask for
    // control.
    boolean enable = !getCollaborationBean().isObserver() && !getCollaborationBean().isController();
    setEnabled(enable);
  }

  public void choiceAction(int choice) {
    if (choice != 0) {
      return;
    }

    try {
      if (!getCollaborationBean().isController()) {
        getCollaborationBean().requestControl();
      }

    } catch (Exception ex) {
      Messages.error("Error while requesting control", ex);
    }
  }

  private Object getLockMonitor() {
    return lockMonitor;
  }

  /**
   * With busyUser true, this returns false if a request is already pending and otherwise marks one
   * as pending. With false, it clears the flag and returns true. For example, a first request sets
   * the flag and a second one arriving meanwhile gets false.
   */
  private boolean tryBeginRequest(boolean busyUser) {
    synchronized (getLockMonitor()) {
      if (requestPending && busyUser) {
        return false;
      }
      requestPending = busyUser;
      return true;
    }
  }

  public void onCollaborationEvent(CollaborationEvent collaborationevent) {

    if (collaborationevent.getEvent() == CollaborationEvent.ONREQUESTCONTROL) {
      User user = (User) collaborationevent.getParameter();
      // The requester's own action stays disabled until a grant or deny event enables it again.
      if (user.equals(getCollaborationBean().getUser())) {
        setEnabled(false);
      }
      if (getCollaborationBean().isController()) {

        if (tryBeginRequest(true)) {
          try {
            CountdownDialog cd = new CountdownDialog(getFrame());
            cd.setTargetUser(user);
            cd.setHeaderPattern(loadResourceString("CLB_REQUESTCONTROLMSG"));
            cd.setCountdownPattern(loadResourceString("CLB_REQUESTCONTROLMSG2"));
            cd.setDialogTitle(loadResourceString("JVUE_SHORTNAME"));
            cd.show();
            if (cd.isConfirmed()) {
              getCollaborationBean().grantControl(user);
            } else {
              getCollaborationBean().denyControl(user);
            }

            // The flag is cleared on both the normal and the failing path, so later requests are
            // not denied for good.
            tryBeginRequest(false);
          } catch (Exception ex) {
            tryBeginRequest(false);
            ex.printStackTrace();
            Messages.error("Error while request control", ex);
          }
        } else {
          // A dialog for another request is still open, so this one is refused without asking.
          try {
            getCollaborationBean().denyControl(user);
          } catch (Exception e) {
            e.printStackTrace();
            Messages.error("Error while request control", e);
          }
        }

      }
    } else if (collaborationevent.getEvent() == CollaborationEvent.ONGRANTCONTROL
        || collaborationevent.getEvent() == CollaborationEvent.ONDENYCONTROL) {
      boolean enable = !getCollaborationBean().isObserver() && !getCollaborationBean().isController();
      setEnabled(enable);
    }

  }

  public void onFileEvent(VueEvent fileevent) {

  }

}
