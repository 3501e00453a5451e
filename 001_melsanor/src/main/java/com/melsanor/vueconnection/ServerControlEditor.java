/*
 * Converts ServerControl values to and from user@host text, and to a Java constructor expression
 * for bean builders.
 */
package com.melsanor.vueconnection;

import java.beans.PropertyEditorSupport;
import java.util.StringTokenizer;

/**
 * <p>Title: VueConnection</p>
 */

public class ServerControlEditor extends PropertyEditorSupport {

  public void setAsText(String s) {
    // Construct the ServerControl from string
    ServerControl serverControl = new ServerControl();
    // Splits on '@', and StringTokenizer drops empty tokens. Examples: "admin@server1" sets user
    // admin and host server1; "admin" sets only the user; "@server1" sets user server1; "" leaves
    // a default ServerControl; any third token is ignored.
    StringTokenizer tokenizer = new StringTokenizer(s, "@");
    if (!tokenizer.hasMoreTokens()) {
      setValue(serverControl);
      return;
    }
    serverControl.setUser(tokenizer.nextToken());
    if (!tokenizer.hasMoreTokens()) {
      setValue(serverControl);
      return;
    }
    serverControl.setHost(tokenizer.nextToken());

    setValue(serverControl);
    return;
  }

  public String getAsText() {
    // Get the string representation of the object
    if (getValue() instanceof ServerControl) {
      ServerControl serverControl = (ServerControl)getValue();
      StringBuffer buf = new StringBuffer();

      buf.append(serverControl.getUser());
      buf.append("@");
      buf.append(serverControl.getHost());
      return buf.toString();
    } else {
      // Values that are not a ServerControl, including null, give an empty string.
      return "";
    }
  }

  public String getJavaInitializationString() {
    // This method should return Java code to construct the object.

    if (getValue() instanceof ServerControl) {
      ServerControl serverControl = (ServerControl)getValue();
      StringBuffer buf = new StringBuffer();
      // Produces for example new ServerControl("admin","server1"); any other value yields the
      // no-argument constructor call.
      buf.append("new ServerControl(\"");
      buf.append(serverControl.getUser() + "\",\"");
      buf.append(serverControl.getHost());
      buf.append("\")");
      return buf.toString();
    } else {
      return "new ServerControl()";
    }
  }
}
