package com.melsanor.gui.swing;

import com.melsanor.gui.CSeparator;
import com.melsanor.gui.border.CBorder;

import javax.swing.JSeparator;
import javax.swing.border.Border;

/*

The purpose of this class is to provide a separator that will 
align itself centered vertically within the component that includes it
to make it useful within a tool bar 

*/
class CenteredSeparator extends JSeparator implements CSeparator {
  /**
   * Separator that centers itself vertically so it lines up with the buttons when placed in a tool
   * bar.
   */
  CenteredSeparator() {
    super();
    /* center ourselves vertically to make it useful within tool bar */
    setAlignmentY(CENTER_ALIGNMENT);
  }

  public void setBorder(CBorder border) {
    // The cast throws ClassCastException for a CBorder that is not a Swing Border.
    super.setBorder((Border)border);
  }
}
