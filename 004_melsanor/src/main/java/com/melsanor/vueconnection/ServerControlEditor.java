/*
 * Converts a ServerControl property value to and from "user@host" text, and to Java source. Text
 * is split on "@": the first token becomes the user, the second the host, and any further tokens
 * are ignored, so "u@box@x" sets user "u" and host "box".
 */
package com.melsanor.vueconnection;

import java.beans.PropertyEditorSupport;
import java.util.StringTokenizer;

/**
 * Used to handle editing of the user-name and host name
 * of the server to connect to.
 */

public class ServerControlEditor extends PropertyEditorSupport {
  public ServerControlEditor() {
  }

  @Override
  public void setAsText(String text) {
    ServerControl serverControl = new ServerControl();
    StringTokenizer st = new StringTokenizer(text, "@");

    if (st.hasMoreTokens()) {
      serverControl.setUser(st.nextToken());
    } else {
      setValue(serverControl);
      return;
    }

    if (st.hasMoreTokens()) {
      serverControl.setHost(st.nextToken());
    } else {
      setValue(serverControl);
      return;
    }

    setValue(serverControl);
  }

  @Override
  public String getAsText() {
    if ((getValue()) instanceof ServerControl) {
      ServerControl servCon = (ServerControl) getValue();

      return (servCon.getUser() + "@" + servCon.getHost());
    }

    return "";
  }

  /**
   * Emits source that rebuilds the value through ServerControl's two-string constructor, or
   * through the no-argument one when the value is not a ServerControl.
   */
  @Override
  public String getJavaInitializationString() {
    if ((getValue()) instanceof ServerControl) {
      ServerControl servCon = (ServerControl) getValue();
      return ("new ServerControl(\"" + servCon.getUser() + "\",\"" +
          servCon.getHost() + "\")");
    } else {
      return "new ServerControl()";
    }
  }
}
