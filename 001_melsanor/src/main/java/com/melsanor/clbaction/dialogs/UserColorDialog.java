package com.melsanor.clbaction.dialogs;

import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Dialog to select a color with a check box for user choice.
 */
public class UserColorDialog extends com.melsanor.mrkaction.dialogs.LayerColorDialog 
    implements ActionListener {
  
	private CCheckBox userColorCheckBox = null;
  private boolean userChosen = false;
  private boolean userChoiceEnabled = true;

  public UserColorDialog(VueFrame frame) {
    super(frame);
  }

  @Override
  protected void buildDialog() {
  	super.buildDialog();
    this.userColorCheckBox = GUIFactory.createCheckBox();
    this.userColorCheckBox.setText(getString("CLB_COLOR_USER_CHOOSE"));
    
    // userChosen and userChoiceEnabled are read only here, so setWinColor and setUserChoiceEnabled
    // must be called before the dialog is built to take effect.
    if (this.userChoiceEnabled) {
      this.userColorCheckBox.addActionListener(this);
      this.userColorCheckBox.setSelected(this.userChosen);
      // While the check box is selected the combo is disabled, so the combo never changes the
      // color of a user-choice layer.
      colorCombo.setEnabled(! this.userChosen);
    }
    else {
    	// With user choice disabled, the box stays unselected, so getWinColor always returns the
    	// combo color.
    	this.userColorCheckBox.setEnabled(false);
    }
    
    this.addCenterComponentAt((CComponent) this.userColorCheckBox, (Object) "South");
  }
  
  /**
   * Set the initial Layer Color.  -1 indicates user choice.
   * @param winColor
   */
  public void setWinColor(int winColor) {
    // -1 is the user-choice marker; the current combo color is left as it was.
    if (winColor == -1) {
      this.userChosen = true;
    }
    else {
      setColor(new Color(Util.winToJRGB(winColor)));
    }
  }

  /**
   * Enables or disables the user choice check box.
   * @param enabled
   */
  public void setUserChoiceEnabled(boolean enabled) {
    this.userChoiceEnabled = enabled;
  }

  /**
   * Make the final color selection.
   * @return Value corresponding to the Win32 color selected, or -1
   * for user choice
   */
  public int getWinColor() {
    // Valid only after buildDialog has created the check box; a selected box returns -1 instead of
    // a color.
    return this.userColorCheckBox.isSelected() ? -1 :
    	Util.jToWinRGB(this.getColor());
  }
  
  /** 
   * Enable or disable the combo box based on the User Choice
   * checkbox value.
   */
  public void dialogAction(ActionEvent se) {
    // Only the check box is handled here; other sources are ignored.
    if (se.getSource() == this.userColorCheckBox) {
      this.userChosen = this.userColorCheckBox.isSelected();
      colorCombo.setEnabled(! this.userChosen);
    }
  }
}
