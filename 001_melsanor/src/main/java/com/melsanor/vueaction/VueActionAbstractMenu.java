package com.melsanor.vueaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.collaboration.event.CollaborationEventListener;
import com.melsanor.dialogs.VueDialog;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueMarkupListener;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * VueActionAbstractMenu serves as the abstract class that is typically inherited by other actions that perform menu operations.
 * 
 */
public abstract class VueActionAbstractMenu extends AbstractVueAction implements ActionListener, VueFileListener,
    VueViewListener, VueModelListener, VueMarkupListener, CollaborationEventListener
{
  /**
   * The four flags below choose which broadcasters register() subscribes to; subclasses set them
   * before register() runs, since addEventListeners and removeEventListeners read them at call
   * time.
   */
  private boolean markupListenerEnabled = false;

  private boolean viewListenerEnabled = false;

  private boolean modelListenerEnabled = false;

  /**
   * Unlike the other three flags, this one has no getter; it is read only by addEventListeners and
   * removeEventListeners.
   */
  private boolean collaborationListenerEnabled = false;

  /**
   * {@inheritDoc}
   */
  @Override
  public abstract void actionPerformed(ActionEvent event);

  /**
   * Returns true if a listener has been enabled for view events.
   */
  final protected boolean isViewListener()
  {
    return viewListenerEnabled;
  }

  /**
   * Returns true if a listener has been enabled for markup events.
   */
  final protected boolean isMarkupListener()
  {
    return markupListenerEnabled;
  }

  /**
   * Returns true if a listener has been enabled for model events.
   */
  final protected boolean isModelListener()
  {
    return modelListenerEnabled;
  }

  /**
   * Sets the current view listener status.
   * 
   * @param enabled
   *          the new view listener status.
   */
  final protected void setViewListener(boolean enabled)
  {
    // Changing a flag after register() leaves the subscriptions as they were, and unregister()
    // then removes according to the new value, so set flags only while unregistered.
    viewListenerEnabled = enabled;
  }

  /**
   * Sets the current markup listener status.
   * 
   * @param enabled
   *          the new markup listener status.
   */
  final protected void setMarkupListener(boolean enabled)
  {
    markupListenerEnabled = enabled;
  }

  /**
   * Sets the current model listener status.
   * 
   * @param enabled
   *          the new model listener status.
   */
  final protected void setModelListener(boolean enabled)
  {
    modelListenerEnabled = enabled;
  }

  /**
   * Sets the current collaboration event listener status.
   * 
   * @param enabled
   *          the new collaboration event listener status.
   */
  final protected void setCollaborationEventListener(boolean enabled)
  {
    collaborationListenerEnabled = enabled;
  }

  /**
   * Enables this event's menu item if the event is active and disables it if the event is no longer active.
   * 
   * @param enabled
   *          Enables this item if it is active or disables it if it is no longer active.
   */
  abstract protected void setEnabled(boolean enabled);

  /**
   * Handles file events. Using this method and the <code>viewActivated</code> method forces actions to not be enabled
   * until a file is being browsed.
   * 
   * @param event
   *          a non-null object of event activity.
   * @see #viewActivated()
   */
  public void onFileEvent(VueEvent event)
  {
    // Only file event 1 enables the action; until it arrives, menu items stay disabled.
    if (event.getEvent() == VueEvent.ONACTIVEVIEW)
    {
      viewActivated();
    }
  };

  /**
   * This method is automatically invoked when the view is activated.
   */
  public void viewActivated()
  {
    setEnabled(true);
  }

  /**
   * This handles view events. Operation changes are passed on to <code>onOperationChanged</code>.
   */
  public void onViewEvent(VueEvent event)
  {
    switch (event.getEvent())
    {
      // Event 4000 is the operation-change event this class itself broadcasts from
      // notifyOperationChanged, so every registered view listener hears the other actions'
      // operations.
      case VueEvent.ONOPERATIONCHANGED:
        onOperationChanged(event);
        break;

      default:
        break; //no need to handle other events
    }
  }

  /**
   * Handles markup events.
   * 
   * @param event
   */
  public void onMarkupEvent(VueEvent event) {}

  /**
   * This method handles model events and is invoked when a change is detected in the model.
   */
  public void onModelEvent(VueModelEvent event) {}

  /**
   * This handles changes to collaboration.
   */
  public void onCollaborationEvent(CollaborationEvent event)
  {
    switch (event.getEvent())
    {
      // These collaboration events all lead back to setEnabledByCurrentState; any other event id
      // is ignored.
      case CollaborationEvent.ONJOINSESSION:
      case CollaborationEvent.ONLEAVESESSION:
      case CollaborationEvent.ONGRANTCONTROL:
      case CollaborationEvent.ONLOCKUNLOCKVIEW:
        setEnabledByCurrentState();
        break;
    }
  }

  /**
   * Enables or disables the item based on the current state of the system. This may need to be overridden in some cases. The
   * default implementation is to see if the viewer is locked and if it is, the user should not be able to do anything. If the
   * viewer is not locked (not in a session or the controller in a session) or this user is the controller, then this user can
   * enable the function for their view.
   */
  protected void setEnabledByCurrentState()
  {
    // A locked view disables the item only for a participant who is not the controller; outside a
    // session the item is always enabled.
    if (isInClbModeAndViewLocked())
    {
      setEnabled(false);
    }
    else
    {
      enableAll();
    }
  }

  /**
   * Enables all menu items associated with this object.
   */
  protected void enableAll()
  {
    setEnabled(true);
  }

  /**
   * Returns whether the user is in a collaboration session and the viewer is locked.
   * 
   * @return True if the user is in a session and the viewer is locked, False otherwise.
   */
  protected boolean isInClbModeAndViewLocked()
  {
    // A null performer or collaboration bean counts as not locked, so the item stays enabled.
    VueBean performer = getPerformer();
    if (performer != null)
    {
      CollaborationBean collaborationBean = performer.getCollaborationBean();
      if (collaborationBean != null && collaborationBean.isInSession())
      {
        boolean isController = collaborationBean.isController();
        boolean isViewLocked = collaborationBean.isViewLocked();
        if (!isController && isViewLocked)
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns whether or not the user is in a collaboration session and is the controller.
   */
  protected boolean isInClbModeAndController()
  {
    // Returns false whenever there is no performer, no collaboration bean, or no session, even if
    // the bean reports controller status.
    VueBean performer = getPerformer();
    if (performer != null)
    {
      CollaborationBean collaborationBean = performer.getCollaborationBean();
      if (collaborationBean != null && collaborationBean.isInSession())
      {
        boolean isController = collaborationBean.isController();
        if (isController)
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns whether or not the user is in a collaboration session.
   */
  protected boolean isInClbSession()
  {
    VueBean performer = getPerformer();
    if (performer != null)
    {
      CollaborationBean collaborationBean = performer.getCollaborationBean();
      if (collaborationBean != null)
      {
        return (collaborationBean.isInSession());
      }
    }
    return false;
  }

  /**
   * Returns the feature id for this class. Children may override this.
   * 
   * @return the feature id used to identify this class or -1 if it is not used.
   */
  protected int getFeature()
  {
    // -1 is passed to FeatureChecker.matches as this action's feature when a subclass does not
    // override it.
    return -1;
  }

  /**
   * Notify that an operational change has occurred. This will likely be followed by an actual operation.
   * 
   * @param operation
   *          the operational state of this object: 0 invoked, 1 canceled, 2 performing, 3 performed
   */
  public void notifyOperationChanged(int operation)
  {
    notifyOperationChanged(operation, getFeature());
  }

  /**
   * Notify that an operational change has occurred. This will likely be followed by an actual operation.
   * 
   * @param operation
   *          the operational state of this object: 0 invoked, 1 canceled, 2 performing, 3 performed
   * @param featureId
   *          the featureId associated with this operation
   */
  public void notifyOperationChanged(int operation, int featureId)
  {
    // The parameter array is read back by onOperationChanged as {operation, featureId}; the two
    // must keep this order and length.
    VueEvent event = new VueEvent(VueEvent.VIEWEVENT, VueEvent.ONOPERATIONCHANGED, this, new int[] { operation,
        featureId });
    // getPerformer() must be non-null here, unlike in the isInClb helpers, which check for null.
    getPerformer().getVueEventBroadcaster().notifyListeners(event);
  }

  /**
   * Handles the associated operation that this menu performs.
   * 
   * @param event
   *          the event that has occurred
   */
  protected void onOperationChanged(VueEvent event)
  {
    // Assumes the event was built by notifyOperationChanged; any other parameter type throws
    // ClassCastException.
    int[] parameter = (int[]) event.getParameter();
    int operation = parameter[0];
    int featureId = parameter[1];
    // Operations whose feature does not match are ignored, as are operation codes outside 0 to 3.
    if (FeatureChecker.matches(featureId, getFeature()))
    {
      switch (operation)
      {
        case 0:
          this.onConflictOpInvoked(featureId);
          break;
        case 1:
          this.onConflictOpCanceled(featureId);
          break;
        case 2:
          this.onConflictOpPerforming(featureId);
          break;
        case 3:
          this.onConflictOpPerformed(featureId);
          break;
      }
    }
  }

  /**
   * Handles the invoked case for any objects that may conflict with this object. These objects may or may not need to be
   * disabled.
   */
  protected void onConflictOpInvoked(int featureId) {}

  /**
   * Handles the canceled case for any objects that may conflict with this object. These objects may or may not need to be
   * enabled.
   * 
   * @param featureId
   */
  protected void onConflictOpCanceled(int featureId) {}

  /**
   * Sets this object to be disabled.
   * 
   * @param featureId
   *          the featureId associated with this operation
   */
  protected void onConflictOpPerforming(int featureId)
  {
    // Disabling while another operation runs keeps two conflicting operations from running at the
    // same time.
    setEnabled(false);
  }

  /**
   * Sets this object to be enabled if it should be enabled.
   * 
   * @param featureId
   *          the featureId associated with this operation
   */
  protected void onConflictOpPerformed(int featureId)
  {
    // Re-enabling goes through the current collaboration state rather than plain setEnabled(true),
    // so a locked viewer stays disabled.
    setEnabledByCurrentState();
  }

  /**
   * Adds the listener which will handle events.
   */
  public void register()
  {
    // The file listener is always added; the other listeners depend on the flags.
    getFrame().getVueBroadcaster().addFileListener(this);
    addEventListeners();
  }

  /**
   * Removes the listener which will handle events.
   */
  public void unregister()
  {
    getFrame().getVueBroadcaster().removeFileListener(this);
    removeEventListeners();

    // Icon resources are released on unregister, so a later register() is not expected to restore
    // them.
    releaseIconResources();
  }

  protected void addDialogListener(VueDialog dialog)
  {
    // The dialog reports its closing through this adapter, which is expected to call
    // onDialogClosing.
    MenuDialogCloseListener selectorImpl = new MenuDialogCloseListener(this);
    dialog.addDialogListener(selectorImpl);
  }

  protected void onDialogClosing() {}

  /**
   * Adds any of the additional listeners that may be registered for this action. These may or may not be used depending on the
   * action.
   */
  protected void addEventListeners()
  {
    if (markupListenerEnabled)
    {
      getFrame().getVueBroadcaster().addMarkupListener(this);
    }
    if (viewListenerEnabled)
    {
      getFrame().getVueBroadcaster().addViewListener(this);
    }
    if (modelListenerEnabled)
    {
      getFrame().getVueBroadcaster().addModelListener(this);
    }
    if (collaborationListenerEnabled)
    {
      getFrame().getCollaborationBroadcaster().addCollaborationEventListener(this);
    }
  }

  /**
   * Removes any of the additional listeners that may be registered for this action. These may or may not be used depending on
   * the action.
   */
  protected void removeEventListeners()
  {
    if (markupListenerEnabled)
    {
      getFrame().getVueBroadcaster().removeMarkupListener(this);
    }
    if (viewListenerEnabled)
    {
      getFrame().getVueBroadcaster().removeViewListener(this);
    }
    if (modelListenerEnabled)
    {
      getFrame().getVueBroadcaster().removeModelListener(this);
    }
    if (collaborationListenerEnabled)
    {
      getFrame().getCollaborationBroadcaster().removeCollaborationEventListener(this);
    }
  }

  /**
   * Displays a message message for a particular performer.
   * 
   * @param message
   *          the message being displayed
   * @param title
   *          the title of the dialog box
   * @param messageType
   *          the type of message to be displayed
   */
  public void showMessageDialog(Object message, String title, int messageType)
  {
    GUIFactory.createOptionPane().showMessageDialog(getPerformersGraphicSource(), message, title, messageType);
  }

  /**
   * Shows an input dialog box.
   * 
   * @param title
   *          the tile of the dialog box
   * @param message
   *          the message being displayed
   * @return the selection
   */
  public String showInputDialog(String title, String message)
  {
    // The fixed 3 is passed as the message type of the input dialog.
    return GUIFactory.createOptionPane().showInputDialog(getPerformersGraphicSource(), message, title, 3);
  }

  /**
   * Shows a question dialog box.
   * 
   * @param parent
   *          the parent of this dialog
   * @param msg
   *          the message being displayed
   * @param title
   *          the tile of the dialog box
   * @param optionType
   *          the type of option choice of the dialog box
   * @param messageType
   *          the type of message of the dialog box
   * @param icon
   *          the icon associated with this dialog
   * @param values
   *          the possible values in a list form
   * @param initialSelection
   *          the initial selection in the list
   * @return the integer associated with the selection
   */
  public static int showOptionDialog(Component parent, Object msg, String title, int optionType, int messageType,
      CIcon icon, Object[] values, Object initialSelection)
  {
    return GUIFactory.createOptionPane().showOptionDialog(parent, msg, title, optionType, messageType, icon, values, initialSelection);
  }

  /**
   * Shows a question dialog box.
   * 
   * @param msg
   *          the message being displayed
   * @param title
   *          the tile of the dialog box
   * @param optionType
   *          the type of option choice of the dialog box
   * @param messageType
   *          the type of message of the dialog box
   * @param icon
   *          the icon associated with this dialog
   * @param values
   *          the possible values in a list form
   * @param initialSelection
   *          the initial selection in the list
   * @return the integer associated with the selection
   */
  public int showOptionDialog(Object msg, String title, int optionType, int messageType, CIcon icon, Object[] values,
      Object initialSelection)
  {
    return showOptionDialog(getPerformersGraphicSource(), msg, title, optionType, messageType, icon, values, initialSelection);
  }

}
