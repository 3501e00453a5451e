/*
 * Adapts a Swing JToolBar to the CToolBar interface: CComponent and CBorder arguments are cast
 * directly to their Swing types, the permanent orientation and preferred location are kept in
 * fields, and the UI class ID switches to a Windows-specific one only on older Java under the
 * Windows look and feel.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.border.CBorder;
import com.melsanor.util.JavaVendor;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JToolBar;
import javax.swing.border.Border;

class WindowsToolBar extends JToolBar
implements CToolBar {
  /**
   * setPermanentOrientation keeps this field and the toolbar's own orientation in step; before it
   * is called they may differ.
   */
  private int orientation = 1; /* 0=horizontal, 1=vertical */

  private char location;
  
  private static final String WINDOWS_UI_ID = "SWindowsToolBarUI";  
  
  WindowsToolBar(Frame frame) {
  }
  
  public void setBorder(CBorder border) {
      super.setBorder((Border)border);
  }
  
  public Component add(CComponent c) {
      return super.add((Component)c);
  }
  
  public void remove(CComponent c) {
    super.remove((Component)c);
  }
  
  public int getPermanentOrientation() {
    return this.orientation;
  }

  public void setPermanentOrientation(int orientation) {
    this.orientation = orientation;
    setOrientation(orientation);
  }
  
  public void setPreferredLocation(char location) {
    this.location = location;
  }
  
  public char getPreferredLocation() {
    return this.location;
  }
  
  public int getToolbarComponentCount() {
    return getComponentCount();
  }
  
  public void setFrame(Frame frame) {
  }
  
  /**
   * Returns the UI class ID used for this toolbar on Windows.
   *
   * @return String "SWindowsToolBarUI"
   */
  static String getWindowsUIClassID() {
      return WINDOWS_UI_ID;
  }

  public String getUIClassID() {
      String id = null;
      // Both tests must hold; otherwise the standard toolbar UI ID is used.
      if (JavaVendor.getMajorVersion() < 9 && WindowsPlatform.isWindowsLookAndFeel()) {
          id = getWindowsUIClassID();
      } else {
          id = super.getUIClassID();
      }
      return id;
  }
}
