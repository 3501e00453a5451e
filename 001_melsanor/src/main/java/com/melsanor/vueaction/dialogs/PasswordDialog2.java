package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPasswordField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;

/**
 * Asks for a new password twice and keeps it only when both entries match and are not blank.
 */
public final class PasswordDialog2 extends VueBasicDialog {

    /** Text field for the password. */
    private CPasswordField passwordField = null;

    /** Text field for the confirm password. */
    private CPasswordField confirmPasswordField = null;

    /** The password. */
    private String password = null;

    
    /** Constructor. */
    public PasswordDialog2(VueFrame owner) {
        super(owner, "SETPASSWORD", null, true);
    } //end constructor

    /** Create some necessarry components. */
    protected void buildDialog() {
        super.buildDialog();
        addCenterComponent(createPasswordPanel());
    } //end buildDialog

    /** Gets the panel with the password components. */
    private CPanel createPasswordPanel() {
        // use a 2 columns stack layout panel
        CPanel panel = GUIFactory.createPanel();
        panel.setLayout(new StackLayout(2, 5, 10, 10, false));
        // password field
        CLabel passwordLabel = GUIFactory.createLabel(getBundleString("PASSWORD_"));
        passwordField = GUIFactory.createPasswordField("");
        passwordField.setPreferredSize(new Dimension(200, 25));
        
        panel.add((Component) passwordLabel);
        panel.add((Component) passwordField);

        CLabel confirmPasswordLabel = GUIFactory.createLabel(getBundleString("CONFIRM_PASSWORD_"));
        confirmPasswordField = GUIFactory.createPasswordField("");
        confirmPasswordField.setPreferredSize(new Dimension(200, 25));

        panel.add((Component) confirmPasswordLabel);
        panel.add((Component) confirmPasswordField);
        
        return panel;
    } //end createPasswordPanel

    /** Gets the password. */
    public String getPassword() {
        // Stays null unless OK was accepted with valid input.
        return password;
    } //end getPassword

    /** Called whenever a button is clicked. */
    protected void buttonAction(int action) {
        switch (action) {
            case 0: {
                if (validatePasswords()) {
                    // The stored password has spaces trimmed. The match check compares the
                    // untrimmed texts, so "a " and "a" are rejected.
                    password = passwordField.getText().trim();
                    // The base handler is called only when validation passes. On failure the
                    // dialog stays open.
                    super.buttonAction(action);
                } //endif passwords valid
                break;
            } //end OK

            default: {
                super.buttonAction(action);
                break;
            } //end default
        } //endswitch
    } //end buttonAction

    /** Validates the entered passwords. */
    private boolean validatePasswords() {
        // password can not be empty
        String enteredPassword = passwordField.getText();
        if ((enteredPassword == null) || (enteredPassword.trim().equals(""))) {
            showMessage("ERROR_NOPASSWORD");
            return false;
        } //endif password not entered

        String confirmPassword = confirmPasswordField.getText();
        // A blank confirm entry gets the same "not the same" message as a mismatch.
        if ((confirmPassword == null) || (confirmPassword.trim().equals(""))
                || (!enteredPassword.equals(confirmPassword))) {
            showMessage("ERROR_PASSEORDNOTSAME");
            return false;
        } //end if passwords don't match

        return true;
    } //end validatePasswords
} //end class file
