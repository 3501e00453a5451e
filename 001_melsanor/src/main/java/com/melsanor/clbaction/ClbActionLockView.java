package com.melsanor.clbaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Lock/Unlock view toggle shown as a checkbox menu entry and, on a status bar, as a button whose
 * icon follows the lock state.
 */
public class ClbActionLockView extends CollaborationAction {
  private final static String VIEW_NAME = "CLB_LOCKVIEW";

  private CButton lockButton = null;
  /**
   * Index 0 holds the unlock resource and index 1 the lock resource, for both icons and tool tips.
   */
  private CIcon[] icons = new CIcon[2];
  private String[] toolTips = new String[2];

  /**
   * <code>ClbActionLockView</code>, constructor.
   */
  public ClbActionLockView() {
    super(VIEW_NAME);
    setCheckboxes(true);
    setExclusion(false);
  }

  /**
   * Adds the Lock/Unlock view action into the specified context.
   * 
   * @param context
   *          Abstract interface object for the view specified.
   * @param label
   *          The String definition for the view being added.
   */
  public void addViewToContext(Object context, String label) {
    if (context instanceof CStatusBar) {
      // status icon
      if (lockButton == null) {
        // The button is created once and reused, so adding the view to several status bars shares
        // one button and one listener.
        lockButton = GUIFactory.createButton();

        icons[0] = loadIcon("CLB_UNLOCKVIEW");
        toolTips[0] = loadToolTip("CLB_UNLOCKVIEW");
        icons[1] = loadIcon(VIEW_NAME);
        toolTips[1] = loadToolTip(VIEW_NAME);
        // The icon shows the current state while the tool tip names the opposite action, so a
        // locked view shows icons[1] with toolTips[0].
        if (getCollaborationBean().isViewLocked()) {
          lockButton.setIcon(icons[1]);
          lockButton.setToolTipText(toolTips[0]);

        } else {
          lockButton.setIcon(icons[0]);
          lockButton.setToolTipText(toolTips[1]);
        }
        lockButton.addActionListener(this);
      }
      ((CStatusBar) context).add(lockButton);
    } else {
      super.addViewToContext(context, label);
    }

    // Exceptions are swallowed here so a missing or unready collaboration bean still leaves the
    // view added to its context.
    try {
      // The controller cannot lock its own view, so the action is disabled for it.
      boolean enable = !getCollaborationBean().isController();
      setEnabled(enable);
      setChoice(0, getCollaborationBean().isViewLocked());
    } catch (Exception e) {
    }
  }

  /**
   * This method sets the enabled property of the action specified.
   * 
   * @param enabled value of the enable property for the action.
   */
  protected void setEnabled(boolean enabled) {
    // Keeps the status button's enabled state in step with the menu action.
    super.setEnabled(enabled);
    if (lockButton != null) {
      lockButton.setEnabled(enabled);
    }
  }

  /**
   * This method performs the action of the Lock/Unlock view button and menu items being pressed.
   * 
   * @param choice The choice of the action being performed.
   */
  public void choiceAction(int choice) {

    // Only choice 0 exists; other choices are ignored.
    if (choice == 0) {
      if (getCollaborationBean().isViewLocked()) {
        getCollaborationBean().unlockView();
        lockFramesInSession(false);

      } else {

        // check for changes
        boolean addChanges = false;
        // Only asks the user when markups changed since the rollback point; otherwise the lock is
        // taken without adding changes.
        if (getMarkupBean().isModifiedAfterRollbackPoint()) {
          addChanges = askAddChanges((Component) null);
        }

        getCollaborationBean().lockView(addChanges);
        // The own view is locked first, then every child frame that is in a session follows the
        // same state.
        lockFramesInSession(true);
      }
    }
  }

  private void lockFramesInSession(boolean lock) {

    VueFrame frame = getFrame();
    VueFrame[] frameArray = collectFrames(frame);
    // A frame with no child frames has nothing more to lock.
    if (frameArray == null || frameArray.length <= 0) {
      return;
    }

    for (int i = 0; i < frameArray.length; i++) {
      VueBean vueBean = frameArray[i].getActiveView().getVueBean();
      CollaborationBean collabBean = null;

      if (vueBean != null) {
        collabBean = vueBean.getCollaborationBean();
      }

      // Frames without a view bean or not in a collaboration session are left untouched.
      if (collabBean == null || !collabBean.isInSession()) {
        continue;
      }

      if (lock) {

        boolean addChanges = false;
        // check for changes
        if (vueBean.getMarkupBean().isModifiedAfterRollbackPoint()) {
          // The question is shown over that frame's client area so the user can tell which frame
          // is being asked about.
          addChanges = askAddChanges(vueBean.getClientArea());
        }

        collabBean.lockView(addChanges);
      } else {
        collabBean.unlockView();
      }
    }

  }

  /**
   * Depth-first walk: each child is added before its own descendants. The starting frame itself is
   * never included, and the result is an empty array, not null, when there are no children.
   */
  private VueFrame[] collectFrames(VueFrame frame) {
    Vector buffer = new Vector();
    VueFrame[] childFrames = frame.getChildFrames();

    if (childFrames != null) {
      for (int i = 0; i < childFrames.length; i++) {
        buffer.addElement(childFrames[i]);
        VueFrame[] children = collectFrames(childFrames[i]);
        if (children != null && children.length > 0) {
          for (int j = 0; j < children.length; j++) {
            buffer.addElement(children[j]);
          }
        }
      }
    }
    VueFrame[] result = new VueFrame[buffer.size()];
    buffer.copyInto(result);
    return result;
  }

  public void onFileEvent(VueEvent fileevent) {

  }

  /**
   * Performs the action enable/disable for the Lock/Unlock view menu bar and button.
   * 
   * @param collaborationevent Collaboration event to be processed.
   */
  public void onCollaborationEvent(CollaborationEvent collaborationevent) {
    switch (collaborationevent.getEvent()) {
      case CollaborationEvent.ONJOINSESSION:
      case CollaborationEvent.ONLOCKUNLOCKVIEW: {
        // Events 6 and 13 resync the checkbox, icon and tool tip with the bean's actual lock
        // state, following the same icon/tool tip pairing as addViewToContext.
        boolean locked = getCollaborationBean().isViewLocked();
        setChoice(0, locked);
        if (lockButton != null) {
          if (locked) {
            lockButton.setIcon(icons[1]);
            lockButton.setToolTipText(toolTips[0]);
          } else {
            lockButton.setIcon(icons[0]);
            lockButton.setToolTipText(toolTips[1]);
          }
        }
      }
        break;

      // Event 11 changes who is controller, so enablement is recomputed.
      case CollaborationEvent.ONGRANTCONTROL:
        boolean enable = !getCollaborationBean().isController();
        setEnabled(enable);
        break;

      case CollaborationEvent.ONSETFILE:
        // Event 21 locks the view on a separate thread, only when it is not already locked.
        if (!getCollaborationBean().isViewLocked()) {
          LockViewThread lockViewThread = new LockViewThread(this);
          lockViewThread.start();
        }
        break;

    }
  }

  /**
   * This method implements the actionListener interface and listens for the Lock/Unlock view menu bar and button for actions performed.
   * 
   * @param actionevent The performed action event.
   */
  public void actionPerformed(ActionEvent actionevent) {
    // Clicks on the status button go through the same toggle as the menu choice.
    if (actionevent.getSource() == lockButton) {
      choiceAction(0);
    } else {
      super.actionPerformed(actionevent);
    }
  }
  /**
   * Load the tool tip from the frame resources.
   * 
   * @param viewName
   *          A String definition for the tool tip to be loaded.
   * @return Returns the String definition of the tool tip specified.
   */
  private final String loadToolTip(String viewName) {
    // On any resource failure the tool tip falls back to an empty string rather than failing.
    String toolTip = "";
    try {
      StringBuffer viewSpec = Resources.loadFrameStringBuffer(viewName);
      // The frame resource is a sequence of parts: view name, icon path, tool tip, read in that
      // order.
      Resources.nextPart(viewSpec); // skip view name
      Resources.nextPart(viewSpec); // skip icon path
      toolTip = Resources.nextPart(viewSpec); // get tool tip
    } catch (Exception ex) {
      toolTip = "";
    }
    return toolTip;
  }

  /**
   * Load the Icon from the frame resources.
   * 
   * @param viewName
   *          A String definition for the icon to be loaded.
   * @return Returns the CIcon representing the loaded view.
   */
  private final CIcon loadIcon(String viewName) {
    // Returns null when the resource or icon cannot be loaded, leaving the button without an icon.
    CIcon icon = null;
    String iconPath = null;
    try {
      StringBuffer viewSpec = Resources.loadFrameStringBuffer(viewName);
      Resources.nextPart(viewSpec); // skip view name
      iconPath = Resources.nextPart(viewSpec);
      icon = getIconFromPath(iconPath);
    } catch (Exception ex) {
      icon = null;
    }
    return icon;
  }

  /**
   * Asks whether the modified markups should be added when the view is locked.
   */
  private boolean askAddChanges(Component calledfromLockViewThread) {
    String YES = loadDialogString("YES");
    String NO = loadDialogString("NO");

    int res;
    String question = loadResourceString("CLB_ADDCHANGES");
    String TITLE = loadResourceString("JVUE_SHORTNAME");
    Object[] options = new Object[] {YES, NO};
    Object display = options[0];

    // With a component the dialog is placed over it; with null the action's default dialog owner
    // is used.
    if (calledfromLockViewThread != null) {
      int MESSAGE = JOptionPane.QUESTION_MESSAGE;
      res = showOptionDialog(calledfromLockViewThread, question, TITLE, JOptionPane.YES_NO_OPTION, MESSAGE, null, options, display);
    } else {
      res = showOptionDialog(question, TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, display);
    }
    // True only when the first option (YES) is chosen; closing the dialog counts as no.
    return res == 0;

  }

  /**
   * Loads the String representing the reply from the dialog resources.
   * 
   * @param label
   *          A String definition representing the label for the reply.
   * @return Returns the String representing the specified label.
   */
  private static String loadDialogString(String label) {

    // Falls back to the key itself when the dialog resource has no entry.
    String buffer = Resources.loadDialogString(label);
    if (buffer == null) {
      buffer = label;
    }
    return buffer;

  }


  /** Accessor for LockViewThread. */
  static String resourceStringOf(ClbActionLockView action, String key) {
    return action.loadResourceString(key);
  }

  static void showWarningOf(ClbActionLockView action, String message) {
    action.showWarningMessage(message);
  }
}
