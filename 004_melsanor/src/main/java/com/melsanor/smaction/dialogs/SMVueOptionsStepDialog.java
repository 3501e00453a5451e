/*
 * Lets the user enter the translate, rotate and scale increments, starting from values given to
 * the constructor, and checks them before accepting. buildDialog lays out a label/field grid with
 * unit labels to the east. The first button runs validateSteps, which reads each field through its
 * public getter and stops at the first bad value, showing a formatted message. The getters parse
 * the field text again on every call.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.GridLayout;
import java.text.MessageFormat;

import javax.swing.SwingConstants;

/**
 * Dialog to prompt user for options step values
 */
public class SMVueOptionsStepDialog extends VueBasicDialog {

    private static final int TEXT_COLUMNS = 8;

    private static final double MIN_TRANSLATE = 0;

    private static final double MAX_TRANSLATE = 50d;

    /**
     * The MIN bounds are exclusive and the MAX bounds inclusive in validateSteps; the translate
     * step is checked only against its minimum.
     */
    private static final double MIN_ROTATE = 0;

    private static final double MAX_ROTATE = 180d;

    private static final double MIN_SCALE = 0;

    private static final double MAX_SCALE = 0.999d;

    private CLabel translateLabel;

    private CLabel rotateLabel;

    private CLabel scaleLabel;

    private CTextField translateField;

    private CTextField rotateField;

    private CTextField scaleField;

    private CLabel unitLabel;

    private CLabel degreeLabel;

    /**
     * Initial values; they fill the fields and replace any field text that cannot be parsed.
     */
    private double translateStep = 0;

    private double rotateStep = 0;

    private double scaleStep = 0;

    private String unitName;

    public SMVueOptionsStepDialog(VueFrame frame, double translate,
            double rotate, double scale, String unit) {
        super(frame, "OPTIONS");
        
        
        translateStep = translate;
        rotateStep = rotate;
        scaleStep = scale;
        unitName = unit;
    }

    @Override
    protected void buildDialog() {

        super.buildDialog();

        // Three rows of label and field; the unit panel beside it also has three rows but only two
        // labels, so the scale row has no unit shown.
        CPanel fieldPanel = GUIFactory.createPanel(new GridLayout(3, 2, 10, 10));
        fieldPanel.setBorder(null);

        translateLabel = buildLabel("INCREMENT_TRANSLATE");

        fieldPanel.add(translateLabel);

        translateField = GUIFactory.createTextField(formatDouble(translateStep));
        translateField.setColumns(TEXT_COLUMNS);

        fieldPanel.add(translateField);

        rotateLabel = buildLabel("INCREMENT_ROTATE");

        fieldPanel.add(rotateLabel);

        rotateField = GUIFactory.createTextField(formatDouble(rotateStep));
        rotateField.setColumns(TEXT_COLUMNS);

        fieldPanel.add(rotateField);

        scaleLabel = buildLabel("INCREMENT_SCALE");

        fieldPanel.add(scaleLabel);

        scaleField = GUIFactory.createTextField(formatDouble(scaleStep));
        scaleField.setColumns(TEXT_COLUMNS);

        fieldPanel.add(scaleField);

        CPanel unitPanel = GUIFactory.createPanel(new GridLayout(3, 1, 10, 10));
        unitPanel.setBorder(null);

        // The resource key is built from the unit name passed in, and the text is wrapped in
        // parentheses.
        unitLabel = buildLabel("UNIT_" + unitName);
        unitLabel.setText("(" + unitLabel.getText() + ")");
        unitLabel.setCHorizontalAlignment(SwingConstants.CENTER);
        unitPanel.add(unitLabel);

        degreeLabel = buildLabel("UNIT_DEG");
        degreeLabel.setText("(" + degreeLabel.getText() + ")");
        degreeLabel.setCHorizontalAlignment(SwingConstants.CENTER);
        unitPanel.add(degreeLabel);

        addToCenter(fieldPanel);
        addToEast(unitPanel);

       
    }

    @Override
    protected void buttonAction(int button) {
        switch (button) {

        case 0:
            // The dialog closes with a true result only when all three steps pass.
            if (validateSteps()) {
                setResult(true);
                close();
            }
            break;

        default:
            super.buttonAction(button);
            break;
        }

    }
    
    private boolean validateSteps()
    {
        // An unparsable field returns -1, which fails the minimum test just like a zero or
        // negative entry.
        double value=getTranslateStep();
        if (value <= MIN_TRANSLATE) {
            showValidationError("ASKPOSITIVEVALUE","INCREMENT_TRANSLATE",null);
            return false;
        }

        value = getRotateStep();
        // Rotate must lie in (0, 180]; String.valueOf turns the bounds into the message arguments
        // "0.0" and "180.0".
        if (value <= MIN_ROTATE || value > MAX_ROTATE) {
            showValidationError("ASKVALUE","INCREMENT_ROTATE",new String[]{String.valueOf(MIN_ROTATE),String.valueOf(MAX_ROTATE)});
            return false;
        }

        value = getScaleStep();
        // Scale must lie in (0, 0.999]: 0.5 passes, while 1 and 0 are rejected.
        if (value <= MIN_SCALE || value > MAX_SCALE) {
            showValidationError("ASKVALUE","INCREMENT_SCALE",new String[]{String.valueOf(MIN_SCALE),String.valueOf(MAX_SCALE)});
            return false;
        }
        
        return true;
    }

    /**
     * Returns the value of translate step.
     * 
     * @return the entered value, or -1 if it cannot be parsed
     */
    public double getTranslateStep() {
        try {
            return Util.parseDouble(translateField.getText());
        } catch (Exception e) {
            // Bad text is replaced by the initial step so the field shows a valid value again, and
            // -1 signals the failure to the caller.
            translateField.setText(formatDouble(translateStep));

            return -1;
        }
    }

    /**
     * Returns the value of rotation step.
     * 
     * @return the entered value, or -1 if it cannot be parsed
     */
    public double getRotateStep() {
        try {
            return Util.parseDouble(rotateField.getText());
        } catch (Exception e) {
            rotateField.setText(formatDouble(rotateStep));

            return -1;
        }
    }

    /**
     * Returns the scale step.
     * 
     * @return the entered value, or -1 if it cannot be parsed
     */
    public double getScaleStep() {
        try {
            return Util.parseDouble(scaleField.getText());
        } catch (Exception e) {
            scaleField.setText(formatDouble(scaleStep));

            return -1;
        }
    }
    private void showValidationError(String messagekey, String titlekey, Object[] arguments)
    {
        // A null message key shows nothing.
        if(messagekey!=null)
        {
        String caption = Resources.loadFrameString("JVUE_SHORTNAME");
            
        String text="";
        // The title joins the frame short name and the dialog string for titlekey with " - ".
        String title=caption+" - "+Resources.loadDialogString(titlekey);
        text = Resources.loadDialogString(messagekey);

        if(arguments!=null)
        {
            // With arguments, MessageFormat fills the placeholders in the message text; without
            // them the text is shown as loaded.
            MessageFormat format = new MessageFormat(text);
            text = format.format(arguments);
        }
        GUIFactory.createOptionPane().showMessageDialog(
        this, text,title,
        2);
        }
     }

}
