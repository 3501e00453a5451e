/*
 * Lets the session host invite more users into the current collaboration session. choiceAction
 * first builds a candidate list: either the user names in the markup's Invitation property,
 * matched against the active users, or all active users when there is no markup property. It then
 * drops anyone already in the session by display name and shows InviteUsersDialog with a rotated
 * layer-color palette. Confirmed invitees are queued as an InviteUsersJob on the performer's root
 * job group. The action's enabled state follows host status, both when a view is registered and on
 * host reassignment.
 */
package com.melsanor.clbaction;

import com.melsanor.clbaction.dialogs.InviteUsersDialog;
import com.melsanor.collaboration.CollaborationProperties;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.GUIElementList;
import com.melsanor.core.Property;
import com.melsanor.core.User;
import com.melsanor.mrkaction.MarkupColors;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Color;
import java.util.StringTokenizer;
import java.util.Vector;

public class ClbActionInviteUsers extends CollaborationAction {
  private static final String VIEW_NAME = "CLBVIEW_INVITE";
  private static final String LAYER_COLOR_KEY = "LAYERCOLOR";

  /**
   * firstUnusedColor scans these 16 colors in this order to pad the layer palette.
   */
  private Color[] DEFAULT_COLORS =
   {
     Color.red, Color.blue, Color.cyan, Color.green, 
     Color.magenta, Color.yellow, Color.orange,
     Color.pink, new Color(0, 0, 128), 
     new Color(229, 125, 237), 
     new Color(185, 59, 143), 
     new Color(141, 56, 201), 
     new Color(216, 175, 121),
     new Color(239, 255, 255), 
     new Color(0, 128, 0), 
     new Color(246, 56, 23),
   };

  /**
   * These names are joined into the default profile value, and their count (16) is the minimum
   * palette length; the names are resolved through MarkupColors, not through DEFAULT_COLORS.
   */
  private String[] COLOR_NAMES =
   {
     "RED", "BLUE", "CYAN", "GREEN", 
     "MAGENTA", "YELLOW", "ORANGE",
     "PINK", "DARKBLUE" , "ORCHID",
     "PLUM", "VIOLET", "TAN", "AZURE",
     "DARKGREEN", "ORANGERED",
   };


  public ClbActionInviteUsers() {
    super(VIEW_NAME);
    setCheckboxes(false);
    setExclusion(false);
  }

  public void addViewToContext(Object context, String viewName) {
    super.addViewToContext(context, viewName);
    
    // Only the host can invite, so a participant's item starts disabled.
    setEnabled(getCollaborationBean().isHost());
  }

  public void choiceAction(int choice) {
    if (choice == 0) {
      try {
        User[] invitedUsers = null;
        Property markup = CollaborationProperties.findCollaborationProperty(getPerformer());
        if (markup != null) {
          try {
            // If the Invitation child or its first child is missing, the index access throws, the
            // catch below prints it, and invitedUsers stays null, so the dialog gets no
            // candidates.
            Property[] collaborations = CollaborationProperties.findChildren(markup, "Invitation");
            Property[] children = collaborations[0].getChildren();
            if (children[0] instanceof GUIElementList) {
              GUIElementList userList = (GUIElementList)children[0];
              String[] users = userList.getValues();
              if (users != null) {
                
                /*
                * The <Invitation> property list holds only user names.
                * Each name is replaced with the matching active user,
                * if found; otherwise a new User with that name is used.
                */
                invitedUsers = new User[users.length];
                User[] active = this.getCollaborationBean().getActiveUsers();
                // Matching is by exact name and the first active match wins; an unmatched name
                // becomes a new User that carries only the name.
                for (int i = 0; i < users.length; ++i) {
                  boolean found = false;
                  for (int j = 0; j < active.length; ++j) {
                    if (active[j].getName().equals(users[i])) {
                      invitedUsers[i] = active[j];
                      found = true;
                      break;
                    }
                  }
                  if (!found) {
                    invitedUsers[i] = new User();
                    invitedUsers[i].setName(users[i]);
                  }
                }
              }
            }
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
        else {
          invitedUsers = this.getCollaborationBean().getActiveUsers();
        }
        
        /* list of users who are already in the session */
        User[] sessionUsers = this.getCollaborationBean().getSessionInfo().getUsers();
        
        // Candidates are filtered by display name against the session members, e.g. candidates A,
        // B, C with A already in the session leave B, C.
        if (invitedUsers != null) {
          Vector v = new Vector();
          for (int i = 0; i < invitedUsers.length; ++i) {
            boolean notFound = true;
            for (int j = 0; j < sessionUsers.length; ++j) {
              if (sessionUsers[j].getDisplayName()
               .equals(invitedUsers[i].getDisplayName()))
              {
                notFound = false;
                break;
              }
            }
            
            if (notFound) {
              v.addElement(invitedUsers[i]);
            }
          }
          
          // The filtered Vector is copied back into an array of exactly its size.
          invitedUsers = new User[v.size()];
          for (int i = 0; i < v.size(); ++i) {
            invitedUsers[i] = (User)v.elementAt(i);
            
            /*
             * clear user data, if any
             */
            invitedUsers[i].setUserData(null);
          }
        }
        
        /*
         * Display invite users dialog
         */
        InviteUsersDialog dialog = new InviteUsersDialog(this.getFrame());
        Color[] existingColors = this.getLayerColors();
        Color[] colors = new Color[existingColors.length];
        int numSessionUsers = sessionUsers.length;
        // Rotates the palette by the session size so the next free colors come first: with 16
        // colors and 3 session users, colors[0] is existingColors[3] and colors[13] wraps to
        // existingColors[0].
        for (int i = 0; i < existingColors.length; ++i) {
          colors[i] = existingColors[(numSessionUsers + i) % colors.length];
        }
        dialog.setColors(colors);
        dialog.setExistingUsers(sessionUsers);
        
        // getListUsers is compared as the string "false"; any other value shows the candidate
        // list.
        if (this.getFrame().getApplet().getListUsers().equals("false")) {
          /*
           * if list user features is off in the collaboration preference, make
           * list of users empty.
           */
          dialog.setUsers((User[])null);
        }
        else {
          dialog.setUsers(invitedUsers);
        }
        
        if (markup != null) {
          // Assumes a DisplayOptions child exists; if it does not, the index error reaches the
          // outer catch and the dialog is never shown.
          dialog.setDisplayOptions(CollaborationProperties.findChildren(markup, "DisplayOptions")[0]);
        }
        dialog.show();
        // A cancelled dialog or an empty selection ends without queuing a job.
        if (!dialog.isConfirmed()) {
          return;
        }
        
        invitedUsers = dialog.getInvitedUsers();
        if (invitedUsers == null || invitedUsers.length == 0) {
          return;
        }
        
        this.getPerformer().getRootJobGroup().add(
         new InviteUsersJob(this, "Invite users", invitedUsers));
      }
      catch (Exception e) {
        Messages.error("Error while inviting users", e);
      }
    }
  }

  public void onFileEvent(VueEvent event) {
  }

  public void onCollaborationEvent(CollaborationEvent event) {
    switch (event.getEvent()) {
    case CollaborationEvent.ONASSIGNHOST:
      /*
       * refresh the enabled state from the current host status
       */
      this.setEnabled(this.getCollaborationBean().isHost());
      break;
    }
  }
  
  /**
   * Builds the layer palette from the profile's LAYERCOLOR tokens. Its length is the larger of the
   * token count and 16. Each token is read as an integer RGB value or, failing that, as a color
   * name. For example, a stored value with two tokens fills c[0] and c[1], and c[2] through c[15]
   * each take the first default color not yet in c.
   */
  private Color[] getLayerColors() {
    String defaultColors = "";
    for (int i = 0; i < COLOR_NAMES.length; ++i) {
      defaultColors = defaultColors + " " + COLOR_NAMES[i];
    }
    String colorString = this.getProfile().getString(
      "Collaboration",
      LAYER_COLOR_KEY, defaultColors);
    
    StringTokenizer st = new StringTokenizer(colorString);
    Color[] c = null;
    int i = 0;

    /*
     * Extend the number of default colors if the stored colors exceed them
     */
    if (st.countTokens() >= COLOR_NAMES.length) {
      c = new Color[st.countTokens()];
    }
    else {
      c = new Color[COLOR_NAMES.length];
    }
    
    while (st.hasMoreTokens()) {
      String color = st.nextToken();
      try {
        c[i] = new Color((new Integer(color)).intValue());
      }
      catch (Exception e) {
        c[i] = colorByName(color);
      }
      i++;
    }

    /*
     * Fill the remaining slots with default colors not yet used
     */
    while (i < COLOR_NAMES.length) {
      c[i++] = firstUnusedColor(c);
    }

    return c;
  }


  /**
   * An unknown name falls back to the first MarkupColors entry.
   */
  private Color colorByName(String name) {
    Color[] availableColors = MarkupColors.getColors();
    String[] names = MarkupColors.getColorNames();
    Color color = availableColors[0];
    for (int j = 0; j < names.length; j++) {
      if (name.equals(names[j])) {
        color = availableColors[j];
        break;
      }
    }
    return color;
  }

  /**
   * When every default is already used, DEFAULT_COLORS[0] is returned, so the palette can then
   * repeat colors.
   */
  private Color firstUnusedColor(Color [] usedColors) {
    Color color = DEFAULT_COLORS[0];
    for (int j = 0; j < DEFAULT_COLORS.length; j++) {
       if (!containsColor(DEFAULT_COLORS[j], usedColors)) {
          color = DEFAULT_COLORS[j];
          break;
       }
    }
    return color;
  }

  /**
   * Stops at the first null because c is filled from the front; the unfilled tail never counts as
   * used.
   */
  private boolean containsColor(Color color, Color [] colorArray) {
    for (int i = 0; i < colorArray.length; ++i) {
       if (colorArray[i] == null)
          break;
       if (color.equals(colorArray[i])) {
          return true;
       }
    }
    return false;
  }
}
