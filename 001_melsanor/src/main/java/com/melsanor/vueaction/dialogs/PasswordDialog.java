package com.melsanor.vueaction.dialogs;

import com.melsanor.core.Authorization;
import com.melsanor.core.Property;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPasswordField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Base64;
import com.melsanor.util.Crypto;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.text.MessageFormat;

/**
 * Dialog used to enter an authorization password
 *
 */
public final class PasswordDialog extends VueBasicDialog {
  
  //references
  private CPasswordField passwordField=null;
  /**
   * Unused; getPassword reads the field directly.
   */
  private String password=null;
  private String fileName = null; //Used for informative message

  /**
   * Creates dialog
   * @param frame
   */
  public PasswordDialog(VueFrame frame) {
    super(frame,"PASSWORD",null,true);
  }//end constructor

/**
 * Used to set the filename associated with the dialogs password
 * Not required, used just to give informative message to user
 * @param drawingFile
 */
public void setFileName(String drawingFile) {
	fileName  = drawingFile;
}//end setFileName

private String getPromptText() {
	if (fileName != null) {
		String baseText = getResourceString("ASKPASSWORDFORFILE");
		MessageFormat form = new MessageFormat(baseText);
		// The file name replaces the pattern's {0} argument in the resource text.
		return form.format(new String[] {fileName});
	}
	else //use generic message
		return getResourceString("ASKPASSWORD");
}//end getPrompt
  
  /**
   * Builds dialog
   *
   */
  protected void buildDialog(){
    super.buildDialog();
    addCenterComponent(buildPanel());
  }//end buildDialog
  
  /**
   * Builds dialog panel, containing display and password field
   * @return panel
   */
  private CPanel buildPanel() {
    CPanel mainPanel = GUIFactory.createPanel();
    mainPanel.setLayout(new StackLayout(1,
                                        5,10,10,false));
    CLabel label = GUIFactory.createLabel(getPromptText());
    // Sized by a fixed preferred size rather than by columns.
    passwordField = GUIFactory.createPasswordField(""); //$NON-NLS-1$
    passwordField.setPreferredSize(new Dimension(200,25));
    mainPanel.add((Component) label);
    mainPanel.add((Component) passwordField);
    return mainPanel;

  }//end buildPanel
  
  /**
   * Returns password entered
   * @return password
   */
  public String getPassword() {
    // Leading and trailing whitespace is removed, so passwords that differ only in outer spaces
    // are treated as equal. Throws if called before the dialog is built.
    return passwordField.getText().trim();
  }//end getPassword

  /**
   * Returns an authorization holding the encoded password, or null
   * if the dialog was not confirmed.
   */
  public Authorization getAuthorization() {
	// Null unless the dialog was confirmed, so callers must check for null on cancel.
	Authorization auth = null;
	if (isConfirmed()) {
		auth = new Authorization(new Property[]{
				new Property("password", encodePassword())});
	}//end if
	return auth;
  }//end getAuthorzation
  
  /**
   * Digests the password and encodes the digest in Base64
   * @return encoded password
   */
  private String  encodePassword() {
    String password = getPassword();
    // When the digest returns null, the trimmed plain password is returned as it is instead of an
    // encoded digest.
    byte[] entry = Crypto.digest(password.trim());
            if (entry != null) {
        password = Base64.encode(entry, entry.length);
    }//end if
    
      return password;
  }//end encodePassword

  
}//end PasswordDialog
