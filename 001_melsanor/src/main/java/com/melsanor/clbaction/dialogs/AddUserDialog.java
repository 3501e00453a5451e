/*
 * Collects the name, observer flag and layer color for one new collaboration user, and turns them
 * into a User that carries a PAN_LAYER as its user data. buildDialog stacks a user panel and a
 * color panel. The color combo is filled by a palette helper, which also maps between a Color and
 * a combo index in setColor and getColor. The "choose color" check box disables the combo through
 * dialogAction and makes createUser store -1 instead of a palette color. createUser is meant to be
 * read after OK, which buttonAction only accepts once a non-blank name is typed.
 */
package com.melsanor.clbaction.dialogs;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.User;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.mrkaction.dialogs.ColorPaletteMenu;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class AddUserDialog extends VueBasicDialog implements ActionListener {

    /**
     * Palette helper behind colorCombo, translating a Color to a combo index and back; it stays
     * null until buildColorPanel runs.
     */
    private ColorPaletteMenu colorHelper = null;
    private CComboBox colorCombo = null;
    private CCheckBox chooseColorCheck = null;
    private CCheckBox observerCheck = null;
    private CTextField nameField = null;
    
    public AddUserDialog(VueFrame frame) {
        super(frame, "CLB_ADD_USER");
    }
    
    public void setColor(Color color) {
        // colorCombo and colorHelper are only assigned in buildColorPanel, so construct() runs
        // before either is touched.
        construct();
        colorCombo.setSelectedIndex(colorHelper.indexOfColor(color));
    }
    
    public Color getColor() {
        // There is no construct() call here, so this only works once the dialog has been built.
        return colorHelper.colorAt(colorCombo.getSelectedIndex());
    }
    
    protected void buildDialog() {
        super.buildDialog();
        CPanel clientPanel = GUIFactory.createPanel(new StackLayout(1));
        clientPanel.add((Component) buildUserPanel());
        clientPanel.add((Component) buildColorPanel());
        addCenterComponent(clientPanel);
    }
    
    private CPanel buildUserPanel() {
        CPanel userPanel = createTitledPanel("USER");
        userPanel.setLayout(new GridBagLayout());
        
        CLabel userLabel = GUIFactory.createLabel(getBundleString("USER_NAME"));
        nameField = GUIFactory.createTextField();
        nameField.setPreferredSize(new Dimension(120, 25));
        
        observerCheck = createCheckBox("CLB_OBSERVER");
        
        // One constraints object is reused for all three cells; only gridx, gridy and anchor
        // change between adds, and the 5-pixel insets carry over to every cell.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        userPanel.add((Component) userLabel, gbc);
        
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.EAST;
        userPanel.add((Component) nameField, gbc);
        
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.WEST;
        userPanel.add((Component) observerCheck, gbc);
        
        return userPanel;
    }
    
    private CPanel buildColorPanel() {
        CPanel colorPanel = createTitledPanel("LAYER_COLOR");
        colorPanel.setLayout(new GridBagLayout());
        
        colorCombo = GUIFactory.createComboBox();
        colorHelper = new ClbResourceDialog(this);
        colorHelper.setFrame(getFrame());
        colorCombo.setMaximumRowCount(5);
        colorHelper.addViewToContext(colorCombo);
        colorHelper.viewActivated();
       
        chooseColorCheck = createCheckBox("CLB_COLOR_USER_CHOOSE");
        // The dialog listens to this check box so that dialogAction can enable or disable the
        // combo.
        chooseColorCheck.addActionListener(this);
    
        colorPanel.add((Component) GUIFactory.createPanel());
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        // weightx 1 with horizontal fill lets the combo and the check box stretch across the
        // panel's width.
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        colorPanel.add((Component) colorCombo, gbc);
        
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.WEST;
        colorPanel.add((Component) chooseColorCheck, gbc);
                
        return colorPanel;
    }
    
    public User createUser() {
        // The text is trimmed, so a name made only of spaces counts as empty and the method
        // returns null.
        String name = nameField.getText().trim();
        if (name != null && !name.equals("")) {
            User user = new User();
            user.setName(name);
            // The layer starts with zero values and a null name, and then takes the user's name.
            PAN_LAYER layer = new PAN_LAYER(0, null, 0, 0, 0);
            layer.setName(name);
            if (chooseColorCheck.isSelected()) {
                // no fixed layer color; the user chooses one
                layer.setColor(-1L);
            }
            else {
                // The palette color is stored through Util.jToWinRGB; InviteUsersDialog.nextColor
                // reverses this with Util.winToJRGB when it reads a layer color back.
                layer.setColor(Util.jToWinRGB(getColor()));
            }
            // With user data already set, InviteUsersDialog.addUser keeps this layer and its color
            // instead of assigning a new one.
            user.setUserData(layer);
            user.setObserver(observerCheck.isSelected());
            return user;
        }
        return null;
    }
    
    public void dialogAction(ActionEvent e) {
        if (e.getSource() == chooseColorCheck) {
            // The combo is usable only while the check box is cleared.
            colorCombo.setEnabled(!chooseColorCheck.isSelected());
        }
    }
    
    /**
     * Index 0 accepts and index 1 cancels; a blank or whitespace-only name shows an error and
     * leaves the dialog open with no result set.
     */
    public void buttonAction(int buttonIndex) {
        switch (buttonIndex) {
            case 0:
                if (nameField.getText().trim().equals("")) {
                    showError(getBundleString("ERROR_ENTERUSERNAME"));
                    return;
                }
                setResult(true);
                close();
                break;
            case 1:
                setResult(false);
                close();
                break;
        }
    }
    
    private void showError(String message) {
        GUIFactory.createOptionPane().showMessageDialog(getClientArea(), message, Resources.loadFrameString("JVUE_SHORTNAME"), 2);
    }
    
}
