/*
 * Lets the user set the scale and offset that a compare view applies to its second document,
 * either automatically or from typed values. Every read and write goes through the frame's active
 * view, which must be a CompareInternalFrame. The automatic flag lives in the first bean's
 * profile, the shown values come from the second bean's user transform, and the compare bean's
 * unit scale converts between stored and displayed units. unitScale is set by updateFields and
 * reused by getScale and getOffset. OK and Apply validate custom input, save the mode and apply
 * it; Cancel only closes.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueframe.CompareInternalFrame;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.text.ParseException;

public final class ScaleOffsetDialog extends VueBasicDialog {
    private static final String COMPARE_SECTION = "COMPARE";
    private static final String AUTO_SCALE_KEY = "AUTO_SCALEOFFSET";

    private CRadioButton automaticRadio = null;
    private CRadioButton customRadio = null;

    private CTextField scaleField = null;
    private CTextField xOffsetField = null;
    private CTextField yOffsetField = null;

    /**
     * The compare bean's unit scale, captured by updateFields. Displayed values are stored values
     * divided by it, and typed values are multiplied by it.
     */
    private double unitScale;

    public ScaleOffsetDialog(VueFrame owner) {
        super(owner, "SCALEOFFSET", new String[] { "OK", "APPLY", "CANCEL" }, null, true);
        setDefaultCloseOperation(2);
        setModal(false);
    }

    protected void buildDialog() {
        super.buildDialog();

        CButtonGroup group = GUIFactory.createButtonGroup();
        automaticRadio = addRadioButton("SCALEOFFSET_AUTOMATIC", group, this);
        customRadio = addRadioButton("SCALEOFFSET_CUSTOM", group, this);

        CPanel offsetPanel = createOffsetPanel();

        CPanel mainPanel = GUIFactory.createPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.right = 5;
        gbc.insets.top = 5;
        mainPanel.add((Component) automaticRadio, gbc);
        gbc.gridy = 1;
        mainPanel.add((Component) customRadio, gbc);
        gbc.gridy = 2;
        mainPanel.add((Component) offsetPanel, gbc);

        addCenterComponent(mainPanel);

        // Loading here fills the fields and sets unitScale before any button can be pressed.
        loadSettings();
    } //end buildDialog

    private CPanel createOffsetPanel() {
        CPanel panel = GUIFactory.createPanel();
        panel.setBorder(null);
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        Dimension labelDimension = new Dimension(150, 25);
        CLabel scaleLabel = GUIFactory.createLabel(getBundleString("SCALE_"));
        scaleField = GUIFactory.createTextField();
        scaleField.setPreferredSize(labelDimension);
        CLabel xOffsetLabel = GUIFactory.createLabel(getBundleString("XOFFSET_"));
        xOffsetField = GUIFactory.createTextField();
        xOffsetField.setPreferredSize(labelDimension);
        CLabel yOffsetLabel = GUIFactory.createLabel(getBundleString("YOFFSET_"));
        yOffsetField = GUIFactory.createTextField();
        yOffsetField.setPreferredSize(labelDimension);
        
        gbc.insets.top = 2;
        gbc.insets.left = 20;
        gbc.insets.bottom = 2;
        gbc.insets.right = 5;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;

        gbc.gridx = 0;
        gbc.gridy = 0;
        panel.add((Component) scaleLabel, gbc);
        gbc.insets.left = 5;
        gbc.gridx = 1;
        panel.add((Component) scaleField, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.insets.left = 20;
        panel.add((Component) xOffsetLabel, gbc);
        gbc.insets.left = 5;
        gbc.gridx = 1;
        panel.add((Component) xOffsetField, gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.insets.left = 20;
        panel.add((Component) yOffsetLabel, gbc);
        gbc.insets.left = 5;
        gbc.gridx = 1;
        gbc.insets.bottom = 5;
        panel.add((Component) yOffsetField, gbc);

        return panel;
    } //end createOffsetPanel

    private void loadSettings() {
        CompareInternalFrame cif = (CompareInternalFrame) getFrame().getActiveView();
        // The mode defaults to automatic when the profile holds no entry.
        boolean automatic = cif.getFirstVueBean().getProfile().getBoolean(
                COMPARE_SECTION, AUTO_SCALE_KEY, true);
        automaticRadio.setSelected(automatic);
        customRadio.setSelected(!automatic);
        
        // The fields are filled in both modes, so switching to custom starts from the current
        // transform.
        updateFields();
        scaleField.setEnabled(!automatic);
        xOffsetField.setEnabled(!automatic);
        yOffsetField.setEnabled(!automatic);
    } //end loadSettings
    
    private void updateFields() {
        CompareInternalFrame cif = (CompareInternalFrame) getFrame().getActiveView();
        HMatrix transform = cif.getSecondVueBean().getUserTransform();
        unitScale = cif.getCompareVueBean().getUnitScale();
        if (transform == null) {
            // With no user transform the scale shows 1 / unitScale, for example 0.5 for a unit
            // scale of 2, and both offsets show 0.
            scaleField.setText(formatNumber(1 / unitScale));
            xOffsetField.setText("0");
            yOffsetField.setText("0");
        } else {
            PAN_CtlPoint offset = transform.getTranslation(null);
            // Only the x scale is shown. With unitScale 2, an x scale of 4 and an offset of (10,
            // -6) display as 2, 5 and -3.
            scaleField.setText(formatNumber(transform.getScales().x / unitScale));
            xOffsetField.setText(formatNumber(offset.x / unitScale));
            yOffsetField.setText(formatNumber(offset.y / unitScale));
        } //end if
    } //end updateFields

    public void dialogAction(ActionEvent ae) {
        // Both radio buttons report here, so the fields become editable only while custom is
        // selected.
        boolean custom = customRadio.isSelected();
        scaleField.setEnabled(custom);
        xOffsetField.setEnabled(custom);
        yOffsetField.setEnabled(custom);
    } //end dialogAction
    
    private boolean isAutomatic() {
        return automaticRadio.isSelected();
    } //end isAutomatic
    
    private double getScale() {
        // On a parse error the result stays 1 with no unit conversion; buttonAction reaches this
        // only after custom input has passed validateInputs. For example "3" with unitScale 2
        // yields 6.
        double scale = 1;
        try {
            scale =  Util.parseDouble(scaleField.getText());
            scale *= unitScale;
        } catch (ParseException pe) {
            // do nothing
        } //end catch
        
        return scale;
    } //end getScale
    
    private PAN_CtlPoint getOffset() {
        PAN_CtlPoint offset = new PAN_CtlPoint(0.0, 0.0);
        try {
            // If either parse fails, the point keeps whatever was assigned so far and the scaling
            // step is skipped; otherwise both parts are multiplied by unitScale.
            offset.x = Util.parseDouble(xOffsetField.getText());
            offset.y = Util.parseDouble(yOffsetField.getText());
            offset.scale(unitScale);
        } catch (ParseException pe) {
            // do nothing
        } //end catch
        
        return offset;
    } //end getOffset
    
    private void saveAutomaticSetting() {
        CompareInternalFrame ciFrame = (CompareInternalFrame) getFrame().getActiveView();
        // This is saved on OK and Apply only, so Cancel leaves the stored mode untouched.
        ciFrame.getFirstVueBean().getProfile()
                .addBoolean(COMPARE_SECTION, AUTO_SCALE_KEY, automaticRadio.isSelected());
    } //end saveAutomaticSetting

    protected void buttonAction(int action) {
        switch (action) {
            case 0:
                if (!isAutomatic()) {
                    // A failed check breaks out with the dialog still open and the bad field
                    // focused; automatic mode skips validation entirely.
                    if (!validateInputs()) break;
                } //end if
                saveAutomaticSetting();
                setResult(true);
                // The dialog closes before the transform is applied, and applyTransform still
                // reads the frame's active view.
                close();
                applyTransform();
                break;
                
            case 1:
                if (!isAutomatic()) {
                    if (!validateInputs()) break;
                } //end if
                saveAutomaticSetting();
                applyTransform();
                // Apply keeps the dialog open and re-reads the transform, so the fields show what
                // the view now holds, including results computed in automatic mode.
                updateFields();
                break;
                
            case 2:
                // Cancel applies nothing and keeps any transform that an earlier Apply set.
                setResult(false);
                close();
                break;
        } //end switch
    } //end buttonAction
    
    private void applyTransform() {
        CompareInternalFrame cif = (CompareInternalFrame) getFrame().getActiveView();
        
        if (isAutomatic()) {
            // Automatic mode ignores the typed fields.
            cif.refreshAutoScale();
        } else {
            double scale = getScale();
            PAN_CtlPoint offset = getOffset();
            // The values reach the view already converted by unitScale.
            cif.applyTransform(scale, offset.x, offset.y);
        } //end if
    } //end applyTransform

    /** Validate the dialog input. */
    private boolean validateInputs() {
        boolean valid = true;

        try {
            // The scale must parse and be strictly positive, so "0" or "-1" fails with
            // ASKPOSITIVEVALUE; the offsets may be any parseable number, negative values included.
            if (Util.parseDouble(scaleField.getText()) <= 0) {
                valid = false;
            }
        } catch (ParseException pe) {
            valid = false;
        }

        // Checks stop at the first invalid field, so only one warning is shown at a time.
        if (!valid) {
            showValidationError("ASKPOSITIVEVALUE", null, scaleField);
            return valid;
        } //end if
        
        try {
            Util.parseDouble(xOffsetField.getText());
        } catch (ParseException pe) {
            valid = false;
        } //end try-catch
        if (!valid) {
            showValidationError("ASKDOUBLE", null, xOffsetField);
            return valid;
        } //end if
        
        try {
            Util.parseDouble(yOffsetField.getText());
        } catch (ParseException pe) {
            valid = false;
        } //end try-catch
        if (!valid) {
            showValidationError("ASKDOUBLE", null, yOffsetField);
        } //end if

        return valid;
    } //end validateInputs

    /** Shows a warning when validation error occurs. */
    private void showValidationError(String key, Object[] arguments, CTextField field) {
        // A null key shows nothing; without arguments the bundle text is used as-is rather than
        // passed through MessageFormat.
        if (key != null) {
            String message = getBundleString(key);

            if (arguments != null) {
                message = new MessageFormat(message).format(arguments);
            } //endif arguments available

            GUIFactory.createOptionPane().showMessageDialog(getClientArea(),
                    message, Resources.loadFrameString("JVUE_SHORTNAME"), 2);

            if (field != null) {
                // highlight the text field
                field.requestFocus();
                // Selecting the text lets the user overwrite the rejected value directly.
                field.selectAll();
            } //endif textfield given
        } //endif key valid
    } //end showValidationError
} //end class file
