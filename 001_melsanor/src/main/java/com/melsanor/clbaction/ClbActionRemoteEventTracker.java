package com.melsanor.clbaction;

import com.melsanor.clbaction.dialogs.ClbViewDialog;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.collaboration.event.CollaborationEventListener;
import com.melsanor.core.RemoteMarkupEvent;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.core.RemoteStateEvent;
import com.melsanor.core.RemoteViewEvent;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.event.VueEvent;

/**
 * implementation class for Remote Event Tracker
 */
public class ClbActionRemoteEventTracker extends CollaborationAction implements CollaborationEventListener {

  /**
   * Toggles a dialog that replays remote view, model, markup and state events.
   */
  private static final String VIEW_NAME = "CLB_REMOTE_EVENT_TRACKER";
  private ClbViewDialog trackerDialog = null;

  /**
   * Constructs the Remote Event Tracker and sets the view.
   */
  public ClbActionRemoteEventTracker() {
    super(VIEW_NAME);
    setItemView((byte) 0, 1);
    setCheckboxes(true);
    setExclusion(false);
    setMarkupListener(true);
  }

  /**
   * Adds the view to the context and updates its enabled state.
   * 
   * @param context
   *          A context Object for the string to be loaded.
   * @param label
   *          A String definition for the menu.
   */
  public void addViewToContext(Object context, String label) {
    super.addViewToContext(context, label);
    // Tracking is offered only to a non-controller whose view is not locked.
    boolean enable = !getCollaborationBean().isController() && !getCollaborationBean().isViewLocked();
    setEnabled(enable);
  }

  /**
   * A non specific boolean method indicating that no dialog is open.
   * 
   * @return Returns true.
   */
  protected boolean isNoDialogOpen() {
    return true;
  }

  /**
   * This method performs the action of the Remote Event Tracker menu items being pressed.
   * 
   * @param choice
   *          The choice of the action being performed.
   */
  public void choiceAction(int choice) {
    if (choice == 0) {
      try {
        // The dialog is created on first use and then only shown or hidden; refresh is deferred
        // until after it is visible.
        if (trackerDialog == null) {
          String title = Resources.loadFrameString("CLB_TRACKERTITILE");
          trackerDialog = new ClbViewDialog(getFrame(), title, getPerformer());

          addDialogListener(trackerDialog);
          trackerDialog.setVisible(true);
          GUIFactory.createUtilities().invokeLater(new TrackerRefreshTask(this));
        } else {
          trackerDialog.setVisible(!trackerDialog.isVisible());
          if (trackerDialog.isVisible()) {
            // Reopening a hidden dialog restores its check point instead of creating a new dialog.
            trackerDialog.restoreCheckPoint(false);
          }
        }
      } catch (Exception ex) {
        Messages.error("Error while initiating The remote event tracker!", ex);
      }
    }
  }

  /**
   * This method is called when a dialog completes its task.
   */
  protected void onDialogClosing() {
    // Clears the dialog's markup and the checkbox, and drops the dialog so the next choice builds
    // a fresh one.
    trackerDialog.clearMarkup();
    setChoice(0, false);
    trackerDialog = null;
  }

  /**
   * This method terminates the Remote Event Tracker.
   */
  public void close() {
    if (trackerDialog != null) {
      trackerDialog.close();
    }
  }

  /**
   * This method tells the event tracker what to do when closing a file.
   * 
   * @param fileevent the file event that is given by the file.
   */
  public void onFileEvent(VueEvent fileevent) {
    if (fileevent.getEvent() == VueEvent.ONSETTINGFILE) {
      close();
    }
  }

  /*
   * CollaborationEventListener implementation.
   */
  public void onCollaborationEvent(CollaborationEvent collaborationevent) {
    switch (collaborationevent.getEvent()) {

      // Events 7, 14 and 21 and file event 6 close the tracker.
      case CollaborationEvent.ONLEAVESESSION:
      case CollaborationEvent.ONSESSIONCLOSED:
      case CollaborationEvent.ONSETFILE:
        close();
        break;

      case CollaborationEvent.ONREMOTEVUEEVENT:
        // Remote events are forwarded only while a dialog exists; a failure on one event is
        // reported and does not stop later ones.
        if (trackerDialog != null) {
          try {
            trackerDialog.onViewEvent((RemoteViewEvent) collaborationevent.getParameter());
          } catch (Exception e) {

            Messages.error("Tracker: Error while proceeding remote view event...", e);
          }
        }
        break;

      case CollaborationEvent.ONREMOTEMODELEVENT:
        if (trackerDialog != null) {
          try {
            trackerDialog.onModelEvent((RemoteModelEvent) collaborationevent.getParameter());
          } catch (Exception e) {
            Messages.error("Tracker: Error while proceeding remote model events...", e);
          }
        }
        break;

      case CollaborationEvent.ONREMOTEMARKUPEVENT:
        if (trackerDialog != null) {
          try {
            trackerDialog.onMarkupEvent((RemoteMarkupEvent) collaborationevent.getParameter());
          } catch (Exception e) {
            Messages.error("Tracker: Error while proceeding remote markup events...", e);
          }
        }
        break;

      case CollaborationEvent.ONREMOTESTATEEVENT:
        if (trackerDialog != null) {
          try {
            trackerDialog.onStateEvent((RemoteStateEvent) collaborationevent.getParameter());
          } catch (Exception e) {
            Messages.error("Tracker: Error while proceeding remote markup events...", e);
          }
        }
        break;

      case CollaborationEvent.ONLOCKUNLOCKVIEW:
        // When event 13 makes tracking unavailable, a visible dialog is hidden and cleared, but
        // kept for reuse.
        boolean enable = !getCollaborationBean().isController() && !getCollaborationBean().isViewLocked();
        if (trackerDialog != null && trackerDialog.isVisible() && !enable) {
          trackerDialog.setVisible(false);
          trackerDialog.clearMarkup();
          setChoice(0, false);
        }
        setEnabled(enable);
        break;
        
      default:
        break;
    }
  }

  /** Accessor for TrackerRefreshTask. */
  static ClbViewDialog getTrackerDialog(ClbActionRemoteEventTracker tracker) {
    return tracker.trackerDialog;
  }
}
