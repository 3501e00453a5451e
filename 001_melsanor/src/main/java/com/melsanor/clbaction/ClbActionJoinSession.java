/*
 * Offers joining a collaboration session through a menu item and a status-bar invitation button.
 * Both routes fetch the sessions, put the ones the user is invited to first, and show
 * JoinSessionDialog with per-session display fields from the markup property and the last saved
 * user color. On confirmation the chosen color is saved in the profile and a JoinSessionJob is
 * queued. Collaboration events reveal the button and queue a timed invitation message on an
 * invite, hide the message on join, and hide the button when no sessions remain. The static
 * accessors give the jobs the button, resource strings and error display.
 */
package com.melsanor.clbaction;

import com.melsanor.clbaction.dialogs.JoinSessionDialog;
import com.melsanor.collaboration.CollaborationProperties;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.Property;
import com.melsanor.core.UserID;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.SMessageWindow;
import com.melsanor.mrkaction.MarkupColors;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ClbActionJoinSession extends CollaborationAction {
  private static final String USER_COLOR_KEY = "USERCOLOR";
  private static final String VIEW_NAME = "CLBVIEW_JOIN_SESSION";
  
  /**
   * Created on the first status-bar registration and hidden until an invitation arrives; removal
   * sets it back to null.
   */
  private CButton inviteButton = null;
  
  /**
   * Only read in this class; when it is null, the invitation text reaches the user only through
   * the queued ToolTipJob.
   */
  SMessageWindow messageWindow = null;
  
  public ClbActionJoinSession() {
    super(VIEW_NAME);
    setItemView((byte) 0, 1);
    setCheckboxes(false);
    setExclusion(false);
  }
  
  public void addViewToContext(Object context, String viewName) {
    super.addViewToContext(context, viewName);

   // The single button is reused, and each status-bar registration adds it to that bar.
   if (context instanceof CStatusBar) {
      if (this.inviteButton == null) {
        this.registerContext(context);
        String keyBase = VIEW_NAME;
        this.inviteButton = GUIFactory.createButton();
        this.inviteButton.addActionListener(this);
        // The button text is the CLB_INVITATION resource, and loadResourceText supplies the third
        // part of this view's resource.
        this.setupAbstractButton(this.inviteButton, null,
          loadResourceString("CLB_INVITATION"),
          loadResourceText(keyBase, "VueFrame"));
        this.inviteButton.setVisible(false);
      }
      ((CStatusBar)context).add(this.inviteButton);
    }
    
    setEnabled(this.getPerformer().isCollaborationEnabled());
  }

  /**
   * Removes the invitation button from the status bar.
   */
  public void removeViewFromContext(Object context) {
    super.removeViewFromContext(context);

    if (context instanceof CStatusBar) {
      ((CStatusBar)context).remove(this.inviteButton);
      // Clearing the field makes the next status-bar registration create a fresh button.
      this.inviteButton = null;
    }
  }
  
  public void choiceAction(int choice) {
    if (choice == 0) {
      // Join session button clicked.
      try {
        CollaborationSessionInfo[] sessions = this.getCollaborationBean().getSessions();
        sessions = sortSessions(sessions);
        this.showJoinDialog(sessions);
      }
      catch (Exception e) {
        Messages.error("Error while joining collaboration session", e);
      }
    }
  }
  
  /** 
   * Re-arranges CollaborationSessionInfo[] array so that sessions 
   * that the user was invited to displayed first at the open dialog 
   */
  private CollaborationSessionInfo[] sortSessions(CollaborationSessionInfo[] sessions) {
    // Null or empty input is returned unchanged.
    if (sessions == null || sessions.length <= 0) {
      return sessions;
    }
    Vector v = new Vector();
    UserID userId = this.getCollaborationBean().getUser().getID();
    for (int i = 0; i < sessions.length; i++) {
      // Invited sessions are pushed to the front, so they end up in reverse order while the others
      // keep theirs: [S1 invited, S2, S3 invited] becomes [S3, S1, S2].
      if (sessions[i].getUser(userId) != null) {
        // insert session in the beginning of the vector  
        v.insertElementAt(sessions[i], 0);
      }
      else {
        v.addElement(sessions[i]);
      }
    }
    // Every session goes into v, so the result has the same length as the input.
    CollaborationSessionInfo[] sorted = new CollaborationSessionInfo[sessions.length];
    v.copyInto(sorted);
    return sorted;
  }

  private void showJoinDialog(CollaborationSessionInfo[] sessions) {
    JoinSessionDialog dlg = new JoinSessionDialog(this.getFrame());
    
    if (sessions != null) {
      // Display properties are built only when a markup property exists; an entry stays null when
      // its session has no match.
      Property markup = CollaborationProperties.findCollaborationProperty(this.getPerformer());
      if (markup != null) { // markup property exists
        Hashtable[] props = new Hashtable[sessions.length];
        Property[] collaborations = markup.getChildrenWithName("session");
        
        for (int i = 0; i < sessions.length; ++i) {
          props[i] = this.buildSessionDisplay(sessions[i], collaborations, markup);
        }

        dlg.setSessionProperties(props);
      }
    }
    
    dlg.setSessions(sessions);
    dlg.setCurrentUser(this.getCollaborationBean().getUser());
    // With no saved color, getUserColor returns -1, which new Color(int) turns into opaque white.
    dlg.setLayerColor(new Color(this.getUserColor()));
    dlg.show();
    
    if (dlg.isConfirmed()) {
      CollaborationSessionID id = dlg.getSelectedSessionID();
      String password = dlg.getPassword();
      boolean observer = dlg.isObserver();
      Color layerColor = dlg.getLayerColor();
      // A MarkupColors name is stored when there is one; otherwise the decimal getRGB value is
      // stored, which includes alpha, e.g. opaque red is saved as -65536 and parsed back by
      // getUserColor.
      String colorName = this.colorName(layerColor);
      if (colorName == null || colorName.equals("")) {
        colorName = layerColor.getRGB() + "";
      }
      this.getProfile().addString(
        "Collaboration",
        USER_COLOR_KEY, colorName);
      
      // The color has already been saved even if this check stops the join.
      if (this.getPerformer().isMarkupModeEnabled()) {
        if (!this.getFrame().getController().hasUnsavedMarkups()) {
          /* markup mode was not left, so do not join */
          return;
        }
      }
      
      // The join itself runs later as a queued job.
      this.scheduleJoin(id, password, observer, Util.jToWinRGB(layerColor));
    }
  }

  /**
   * Returns null when the session has no DMS session id, no session property matches it, or
   * Display has no children. Otherwise, for each matching property, each Display child name
   * becomes a key mapped to that property's child value, and later matches overwrite earlier ones.
   * If a value is null, Hashtable.put throws; the catch then returns whatever was gathered.
   */
  private Hashtable buildSessionDisplay(CollaborationSessionInfo session, Property[] collaborations, Property markup) {
    Hashtable hashval = null;
    try {
      String clbID = session.getSessionID().getDMSSessionID();
      if (clbID == null) {
        // no markup session info for this session
        return null;
      }
      for (int i = 0; i < collaborations.length; ++i) {
        // Assumes each session property has a CSI_ClbSessionID child; a missing one throws and
        // ends the lookup through the catch.
        Property[] clbSessionID = collaborations[i].getChildrenWithName("CSI_ClbSessionID");
        if (clbID.equals(clbSessionID[0].getValue())) {
          // found matching session id
          Property[] displayOpts = (CollaborationProperties.findChildren(markup, "Display"))[0].getChildren();
          for (int j = 0; j < displayOpts.length; ++j) {
            String key = displayOpts[j].getName();            // label
            String value = CollaborationProperties.getChildValue(collaborations[i], key); // any child string value
            if (hashval == null) {
              hashval = new Hashtable();
            }
            hashval.put(key, value);
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return (hashval);
  }
  
  private void scheduleJoin(CollaborationSessionID id, String password, boolean observer, int userColor) {
    this.getPerformer().getRootJobGroup().add(new JoinSessionJob(this, "Join collaboration session", id, password, observer, userColor));
  }
  
  /**
   * Only the first token of USERCOLOR is used; an empty profile value gives -1.
   */
  private int getUserColor() {
    String colorString = this.getProfile().getString(
      "Collaboration",
      USER_COLOR_KEY, "");
    StringTokenizer st = new StringTokenizer(colorString);
    int color = -1;
    if (st.hasMoreTokens()) {
      String defcol = st.nextToken();
      try {
        color = new Integer(defcol).intValue();
      }
      catch (Exception e) {
        color = this.colorByName(defcol).getRGB();
      }
    }
    return color;
  }

  /**
   * An unknown name falls back to the first MarkupColors entry.
   */
  private Color colorByName(String name) {
    Color[] availableColors = MarkupColors.getColors();
    String[] names = MarkupColors.getColorNames();
    Color color = availableColors[0];
    for (int i = 0; i < names.length; ++i) {
      if (name.equals(names[i])) {
        color = availableColors[i];
        break;
      }
    }
    return color;
  }

  /**
   * Returns "" when the color is not a MarkupColors entry, which sends the caller to the numeric
   * form.
   */
  private String colorName(Color color) {
    Color[] availableColors = MarkupColors.getColors();
    String[] names = MarkupColors.getColorNames();
    String name = "";
    for (int i = 0; i < availableColors.length; ++i) {
      if (color.equals(availableColors[i])) {
        name = names[i];
        break;
      }
    }
    return name;
  }
  
  public void onCollaborationEvent(CollaborationEvent event) {
    switch (event.getEvent()) {
    // Validating the parent makes the layout include the newly visible button. The message pattern
    // receives a newline, the session title, the document name and the host's display name as
    // arguments 0 to 3.
    case CollaborationEvent.ONUSERINVITED:
      try {
        this.inviteButton.setVisible(true);
        Container parent =
          ((Component)this.inviteButton).getParent();
        if (parent != null) {
          parent.validate();
        }
        CollaborationSessionInfo info =
         (CollaborationSessionInfo)event.getParameter();
        String[] args =
         {
           "\n", info.getTitle(),
           info.getDocID().getDocName(),
           info.getHost().getDisplayName()
         };
        
        MessageFormat mf = new MessageFormat(this.loadResourceString("CLB_INVITATIONMSG"));
        String message = mf.format(args);
        this.showInvitationMessage(message, 5000);
      }
      catch (Exception e) {
        Messages.error("Error while joining collaboration session", e);
      }
      break;
    // Joining any session dismisses a pending invitation message.
    case CollaborationEvent.ONJOINSESSION:
      if (this.messageWindow != null) {
        this.messageWindow.setVisible(false);
      }
      break;
    case CollaborationEvent.ONLEAVESESSION:
    // The button is hidden only once no sessions are left to join.
    case CollaborationEvent.ONSESSIONCLOSED:
      try {
        CollaborationSessionInfo[] infos =
          this.getCollaborationBean().getSessions();
        if (infos == null || infos.length < 1) {
            this.inviteButton.setVisible(false);
            Container parent =
                ((Component)this.inviteButton).getParent();
            if (parent != null) {
              parent.validate();
            }
        }
      }
      catch (Exception e) {
          Messages.error("Error while joining collaboration session", e);
      }
      break;
    }
  }
  
  public void onFileEvent(VueEvent event) {
    switch (event.getEvent()) {
    case VueEvent.ONACTIVEVIEW:
      this.setEnabled(this.getPerformer().isCollaborationEnabled());
      break;
    case VueEvent.ONENABLECOLLABORATION:
      this.setEnabled(true);
      break;
    // As the last case, this needs no break.
    case VueEvent.ONDISABLECOLLABORATION:
      this.setEnabled(false);
    }
  }
  
  /**
   * A click on the invitation button hides the message and opens the same dialog as the menu
   * choice; any other source goes to the superclass.
   */
  public void actionPerformed(ActionEvent event) {
    if (event.getSource() == this.inviteButton) {
      try {
        if (this.messageWindow != null) {
          this.messageWindow.setVisible(false);
        }
        CollaborationSessionInfo[] sessions =
          this.getCollaborationBean().getSessions();
        sessions = sortSessions(sessions);
        this.showJoinDialog(sessions);
      }
      catch (Exception e) {
        Messages.error("Error while joining collaboration session", e);
      }
    }
    else {
      super.actionPerformed(event);
    }
  }
  
  /**
   * Skips the first two parts of the resource and returns the third.
   */
  private final String loadResourceText(String name, String cataId) {
    StringBuffer sbuf = Resources.loadStringBuffer(name, cataId);
    Resources.nextPart(sbuf);
    Resources.nextPart(sbuf);
    return Resources.nextPart(sbuf);
  }
  
  /**
   * An existing window gets the new text, but a ToolTipJob is queued in every case.
   */
  private void showInvitationMessage(String text, int timeout) {
    if (this.messageWindow != null) {
      this.messageWindow.setText(text);
      this.messageWindow.repaint();
    }
    this.getPerformer().getRootJobGroup().add(
      new ToolTipJob(this, "Invitation Window", text,
                     timeout));
  }

  /** Accessors for ToolTipJob and JoinSessionJob. */
  static CButton placeHolderOf(ClbActionJoinSession action) {
    // Returns null after the view has been removed from the status bar.
    return action.inviteButton;
  }

  static String resourceStringOf(ClbActionJoinSession action, String key) {
    return action.loadResourceString(key);
  }

  static void showErrorOf(ClbActionJoinSession action, String message) {
    // The second argument is the JVUE_SHORTNAME resource string.
    action.showErrorMessage(message, action.loadResourceString("JVUE_SHORTNAME"));
  }
}
