/*
 * Shows a dialog with information about the current collaboration session. choiceAction wraps the
 * session info in a one-element array and loads the collaboration settings. For each session,
 * collectSessionDisplay builds a table of display values by matching the session id against the
 * "session" properties in those settings.
 */
package com.melsanor.clbaction;

import com.melsanor.clbaction.dialogs.SessionInfoDialog;
import com.melsanor.collaboration.CollaborationProperties;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.Property;

import java.util.Hashtable;

public class ClbActionSessionInfo extends CollaborationAction {
  private static final String VIEW_NAME = "CLBVIEW_SESSION_INFORMATION";

  public ClbActionSessionInfo() {
    super(VIEW_NAME);
    setItemView((byte) 0, 1);
    setCheckboxes(false);
    setExclusion(false);
  }

  public void addViewToContext(Object context, String label) {
    super.addViewToContext(context, label);
    setEnabled(getPerformer().isCollaborationEnabled());
  }

  public void choiceAction(int choice) {
    if (choice != 0) {
      return;
    }

    CollaborationSessionInfo csi = getCollaborationBean().getSessionInfo();
    if (csi != null) {

      SessionInfoDialog sid = new SessionInfoDialog(getFrame());

      CollaborationSessionInfo[] sessions = new CollaborationSessionInfo[1];
      sessions[0] = csi;

      Property rootProperty = CollaborationProperties.loadSettings(getPerformer());
      // Display tables are attached only when settings load; without them the dialog gets the
      // sessions alone.
      if (rootProperty != null) {
        Hashtable[] allSessionDisplay = new Hashtable[sessions.length];
        Property[] sessionProperties = rootProperty.getChildrenWithName("session");
        for (int i = 0; i < sessions.length; i++) {
          allSessionDisplay[i] = collectSessionDisplay(sessions[i], sessionProperties, rootProperty);
        }
        sid.setSessionProperties(allSessionDisplay);
      }

      sid.setSessions(sessions);
      sid.show();
    }
  }


  /**
   * Returns null when the session has no DMS id or no session property matches. Keys are the child
   * names of the "Display" property, and values come from the matching session's child of the same
   * name. An empty result from getChildrenWithName or findChildren makes the index throw; that
   * exception is printed and whatever was built so far is returned.
   */
  private Hashtable collectSessionDisplay(CollaborationSessionInfo session, Property[] sessions, Property root) {
    Hashtable result = null;
    try {
      String sessionID = session.getSessionID().getDMSSessionID();
      if (sessionID == null) {
        return null;
      }
      for (int i = 0; i < sessions.length; i++) {

        Property idProp = sessions[i].getChildrenWithName("CSI_ClbSessionID")[0];
        if (sessionID.equals(idProp.getValue())) {

          Property display = CollaborationProperties.findChildren(root, "Display")[0];

          Property[] displayProperties = display.getChildren();
          for (int j = 0; j < displayProperties.length; j++) {
            String key = displayProperties[j].getName();
            String value = CollaborationProperties.getChildValue(sessions[i], key);
            // The table is created lazily, so null means no matching entry was found.
            if (result == null) {
              result = new Hashtable();
            }
            result.put(key, value);
          }
        }
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return result;
  }
}
