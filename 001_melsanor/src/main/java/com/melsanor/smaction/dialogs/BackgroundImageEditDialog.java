/*
 * Edits a background image setting, made of a file path, a stretch mode and a position, in a
 * dialog. The constructor stores the starting values. `buildDialog` then fills both combos with
 * localized labels, selects the stored indices and lays out three rows. OK stores the typed path
 * only when it names an existing image file with an accepted extension, then closes with a true
 * result. `getSelectedPath` combines that path with the indices currently selected in the combos.
 * `buildDialog` must run first, because the combos stay empty until then.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Insets;
import java.io.File;

public class BackgroundImageEditDialog extends VueBasicDialog {
    private CTextField pathField = GUIFactory.createTextField();
    private CButton browseButton = GUIFactory.createButton();
    private CComboBox stretchCombo = GUIFactory.createComboBox();
    private CComboBox positionCombo = GUIFactory.createComboBox();
    /**
     * Replaced only when OK accepts the text in the field, so rejected or cancelled text never
     * reaches `getSelectedPath`.
     */
    private String path;
    /**
     * Index into `stretchLabels`; it is applied to the combo only in `populateStretchCombo`.
     */
    private int stretch;
    /**
     * Index into `positionLabels`, applied in `populatePositionCombo`.
     */
    private int position;

    /**
     * Created once by `createFileDialog` and reused after that.
     */
    FileDialog fileDialog = null;
    Profile profile = null;

    /**
     * Resource keys resolved through `getString`. Their order fixes which index each choice stores
     * in the spec.
     */
    private String[] stretchLabels = {
        "3D_BACKGROUND_STRETCH_NONE",
        "3D_BACKGROUND_STRETCH_FILL",
        "3D_BACKGROUND_STRETCH_UNIFORM",
        "3D_BACKGROUND_STRETCH_UNIFORM_TO_FILL"
    };

    private  String[] positionLabels = {
        "3D_BACKGROUND_POS_TOP_LEFT",
        "3D_BACKGROUND_POS_TOP",
        "3D_BACKGROUND_POS_TOP_RIGHT",
        "3D_BACKGROUND_POS_LEFT",
        "3D_BACKGROUND_POS_CENTER",
        "3D_BACKGROUND_POS_RIGHT",
        "3D_BACKGROUND_POS_BOTTOM_LEFT",
        "3D_BACKGROUND_POS_BOTTOM",
        "3D_BACKGROUND_POS_BOTTOM_RIGHT"
    };

    /**
     * Creates a BackgroundImageEditDialog
     *
     * @param frame VueFrame to associate with this dialog
     * @param path path to image
     * @param stretch type
     * @param position of background image
     */
    public BackgroundImageEditDialog(VueFrame frame, String path, int stretch, int position) {
        super(frame, "BACKGROUND_IMAGE");

        profile = frame.getProfile();

        this.path = path;
        pathField.setText(path);
        pathField.setColumns(25);

        browseButton.setText("...");
        // Fixes the width at 30 and keeps whatever height the button reports at this point.
        browseButton.setPreferredSize(new Dimension(30, (int) browseButton.getSize().getHeight()));

        this.stretch = stretch;
        this.position = position;
    }

    /**
     * Fills up the dialog with the appropriate set of labels and buttons.
     *
     */
    @Override
    public void buildDialog() {
        // The superclass builds its part first; the combos are filled before they are added to the
        // panel.
        super.buildDialog();

        populateStretchCombo();
        populatePositionCombo();

        CLabel nameLabel = createLabel("IMAGE_FILE");
        CLabel stretchLabel = createLabel("STRETCH_TYPE");
        CLabel positionLabel = createLabel("POSITION_IN_BACKGROUND");

        browseButton.addActionListener(new BrowseButtonListener(this));

        CPanel centerPanel = GUIFactory.createPanel(new StackLayout(3, 4, 4, 6));
        centerPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 2, 0)));
        centerPanel.add((Component) nameLabel);
        centerPanel.add((Component) pathField);
        centerPanel.add((Component) browseButton);

        centerPanel.add((Component) stretchLabel);
        centerPanel.add((Component) stretchCombo);
        // An invisible, disabled button fills the third slot of the stretch row, where the path
        // row has the browse button.
        CButton emptyButton = GUIFactory.createButton();
        emptyButton.setVisible(false);
        emptyButton.setEnabled(false);
        centerPanel.add((Component) emptyButton);

        centerPanel.add((Component) positionLabel);
        centerPanel.add((Component) positionCombo);

        // Runs after the combos are filled. It forces a height of 22 on each field and keeps the
        // width it prefers.
        layoutFieldHeights();

        addCenterComponent(centerPanel);
    }

    /*
     * layoutFieldHeights
     * <p>
     * Sets the preferred height of the input fields to 22 pixels.
     */
    private void layoutFieldHeights() {
        CComponent[] fields = {pathField, stretchCombo, positionCombo};
        for (int ndx = 0; ndx < fields.length; ndx++) {
            Dimension preferred = fields[ndx].getPreferredSize();
            preferred.height = 22;
            fields[ndx].setPreferredSize(preferred);
        }
    }

    private void populateStretchCombo() {
        for (int i = 0; i < stretchLabels.length; i++) {
            stretchCombo.addItem(getString(stretchLabels[i]));
        }
        // The stored stretch must be 0..3 to select an existing item.
        stretchCombo.setSelectedIndex(stretch);
    }

    private void populatePositionCombo() {
        for (int i = 0; i < positionLabels.length; i++) {
            positionCombo.addItem(getString(positionLabels[i]));
        }
        // Position must be 0..8; for example, 4 selects the label for `3D_BACKGROUND_POS_CENTER`.
        positionCombo.setSelectedIndex(position);
    }

   @Override
    public void buttonAction(int buttonIndex) {
        switch (buttonIndex) {
        case 0:
            // On an invalid path the dialog stays open; the check has already shown the error
            // message.
            if (isValidImagePath(pathField.getText())) {
                path = pathField.getText();
                setResult(true);
                close();
            }
            break;
        // Cancel leaves `path` unchanged and closes with a false result.
        case 1:
            setResult(false);
            close();
            break;
        case 2:
            getFrame().showHelp();
            break;
        default:
            break;
        }
    }

    /**
     * Dispose of the dialog.
     */
    @Override
    public void close() {
        super.close();
    }

    /**
     * Returns the selected backgound image path.
     * @return path to selected background image.
     */
    public BackgroundImageSpec getSelectedPath() {
        // The path comes from the constructor or the last accepted OK, while both indices are read
        // live from the combos.
        return new BackgroundImageSpec(this.path,
                                       stretchCombo.getSelectedIndex(),
                                       positionCombo.getSelectedIndex());
    }

    /**
     * Creates a java.awt.FileDialog for selecting background images.
     */
    private void createFileDialog() {
        if (fileDialog != null) {
            return;
        }
        // The title text comes from the "VueDialog" resources.
        String dialogTitle = Resources.nextPart(Resources.loadStringBuffer("SELECT_BACKGROUND_IMAGE", "VueDialog"));
        fileDialog = new FileDialog(getFrame().getOwnerFrame(), dialogTitle, FileDialog.LOAD);
        fileDialog.setModal(true);
    }

    private boolean isValidImagePath(String path) {
        // A path that does not exist fails without checking its extension. For an existing
        // "Sky.PNG", lowercasing gives "sky.png", which ends with ".png" and so passes.
        boolean isValid = new File(path).exists();
        if (isValid) {
            String ext = path.toLowerCase();
            isValid = ext.endsWith(".bmp");
            isValid = isValid || ext.endsWith(".jpeg");
            isValid = isValid || ext.endsWith(".jpg");
            isValid = isValid || ext.endsWith(".png");
        }
        if (!isValid) {
            String msg = getString("ERROR_INVALID_BACKGROUND_IMAGE");
            GUIFactory.createOptionPane().showMessageDialog(this,
                                        msg,
                                        Resources.loadFrameString("JVUE_SHORTNAME"),
                                        0);
        }
        return isValid;
    }

    /**
     * Only calls `createFileDialog`, which does nothing when the dialog already exists.
     */
    static void showFileDialog(BackgroundImageEditDialog bied) {
        bied.createFileDialog();
        return;
    }

    /**
     * Package-level access to the path field, for code outside this class.
     */
    static CTextField getPathField(BackgroundImageEditDialog bied) {
        return bied.pathField;
    }
}
