/*
 * Asks the user where a missing resource lives. The prompt names the resource, a text field takes
 * the new path, and a Browse button fills that field from a file chooser opened in the folder of
 * the old path. The checkbox writes the opposite of its state to the frame profile as soon as it
 * is toggled, so the choice is stored whether or not the dialog is confirmed. Callers read the
 * answer through getPath, which works only after buildDialog has created the field.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.MessageFormat;

public class MissingResourceDialog extends VueBasicDialog {

    private PAN_RESOURCEINFO resourceInfo;
    private String resourcePath;
    
    /** The resource path. */
    private CTextField pathField = null;
    
    /** The "Browse" button. */
    private CButton browseButton = null;
    
    /** The "Don't ask me again" checkbox. */
    private CCheckBox dontAskAgainCheckBox = null;
    
    public MissingResourceDialog(VueFrame owner, PAN_RESOURCEINFO resourceInfo, String resourcePath) {
        super(owner, "MISSING_RESOURCE");
        this.resourceInfo = resourceInfo;
        this.resourcePath = resourcePath;
    } //end constructor
    
    protected void buildDialog() {
        super.buildDialog();

        CPanel mainPanel = GUIFactory.createPanel(new GridBagLayout());

        // Show the message
        String missingResourceMessage = getBundleString("RESOURCE_ASKING_MSG");
        // The bundle text is treated as a MessageFormat pattern with the resource name as argument
        // 0, so quotes and braces in it follow MessageFormat rules.
        missingResourceMessage = new MessageFormat(missingResourceMessage).format(new Object[] { resourceInfo.getName() });
        CLabel messageLabel = GUIFactory.createLabel(missingResourceMessage);

        pathField = GUIFactory.createTextField();
        pathField.setPreferredSize(new Dimension(450, 25));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.right = 5;
        gbc.insets.left = 5;
        gbc.insets.top = 5;
        // The label and path field get a 10-pixel bottom gap; the checkbox row resets it to 0
        // further down.
        gbc.insets.bottom = 10;
        gbc.weightx = 1;
        gbc.gridy = 0;
        mainPanel.add((Component) messageLabel, gbc);
        
        gbc.gridy = 1;
        mainPanel.add((Component) pathField, gbc);

        // Create component
        dontAskAgainCheckBox = createCheckBox("DONOT_ASK_AGAIN");
        dontAskAgainCheckBox.addActionListener(this);
        gbc.gridy = 2;
        gbc.insets.bottom = 0;
        mainPanel.add((Component) dontAskAgainCheckBox, gbc);

        addCenterComponent(mainPanel);
        
        // Create the "Browse" button and add it to the primary panel
        browseButton = createButton("BROWSE");
        browseButton.addActionListener(this);
        getPrimaryPanel().add((Component) browseButton);
        
        applyLayout();
    } //end buildDialog
    
    protected void dialogAction(ActionEvent ae) {
        Object source = ae.getSource();
        if (source == browseButton) { // Browse
            // resourcePath must be non-null here; an empty result from parentDirectory means no
            // parent folder was found.
            String curLink = parentDirectory(resourcePath);
            
            CFileChooser fileChooser = GUIFactory.createFileChooser(new File(curLink));
            // Only a return of 0 copies the chosen file into the field; any other result leaves
            // the typed path unchanged.
            if (fileChooser.showOpenDialog(getFrame().getOwnerFrame(), getBundleString("OPEN")) == 0) {
                File newFile = fileChooser.getSelectedFile();
                pathField.setText(newFile.getAbsolutePath());
            }
        } else if (source == dontAskAgainCheckBox) {
            // Reverse selection state
            boolean prompt = !dontAskAgainCheckBox.isSelected();
            // Save in general settings
            getFrame().getProfile().addBoolean("Options", "PROMPT_MISSING_RESOURCE", prompt);
        }
    } //end dialogAction

    public String getPath() {
        // pathField exists only after buildDialog; the returned text is trimmed but may be empty.
        String path = pathField.getText();
        if (path != null) {
            path = path.trim();
        }
        
        return path; 
    } //end getPath
    
    private String parentDirectory(String path) {
        // A backslash wins, and a forward slash is searched only when no backslash exists. For
        // example "C:\res\a.dat" gives "C:\res\", "lib/a.dat" gives "lib/", and "/a.dat" or
        // "a.dat" give "" because the index is not above 0.
        int index = path.lastIndexOf("\\");
        if (index < 0) {
            index = path.lastIndexOf("/");
        }
        
        if (index > 0) {
            // Move the index past the '\' or '/' character
            index++;
            // Strip off the last portion of the path
            path = path.substring(0, index);
        } else {
            // Path without a parent directory
            path = "";
        }
        
        return path;
    } //end parentDirectory
    
} //end class file
