package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.GridLayout;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

/**
 * This is the edition step offset in a vue frame to set steps options.
 */
public class SMVueOptionsStepDialog extends VueBasicDialog {

    /*
     * Define the static constants for the minimum and maximum values allowed
     * for the step translate
     */
    private static final int COLUMNS = 8;
    
    
    /**
     * MIN_TRANSLATE is an exclusive lower bound. MAX_TRANSLATE is not checked by validateInputs.
     */
    private static final double MIN_TRANSLATE = 0.0;
    private static final double MAX_TRANSLATE = 50.0;
    
    /*
     * Define the static constants for the minimum and maximum values allowed
     * for the step rotation
     */
    private static final double MIN_ROTATE = 0.0;
    /**
     * Rotation must be greater than 0 and at most 180 degrees.
     */
    private static final double MAX_ROTATE = 180.0;
    
    /*
     * Define the static constants for the minimum and maximum values allowed
     * for the step scale
     */
    private static final double MIN_SCALE = 0.0;
    /**
     * Scale must be greater than 0 and at most 0.999, so a step of 1 or more is rejected.
     */
    private static final double MAX_SCALE = 0.999;
    
    /*
     * the label for the step translate: increment_translate
     */
    private CLabel translateLabel;
    
    /*
     * the label for the step rotate: increment_rotate
     */
    private CLabel rotateLabel;
    
    /*
     * the label for the step scale  increment_scale
     */
    private CLabel scaleLabel;
    
    /*
     * The field for the step translate
     */
    private CTextField translateField;
    
    /*
     * The field for the step rotate
     */
    private CTextField rotateField;
    
    /*
     * The field for the step scale
     */
    private CTextField scaleField;
    
    /*
     * the variable for the translate offset
     */
    private double initialTranslate = 0.0;
    
    /*
     * The variable for the rotate offset
     */
    private double initialRotate = 0.0;
    
    /*
     * the variable for the scale offset
     */
    private double initialScale = 0.0;
    
    /*
     * The lable for the translate offset
     */
    private CLabel translateUnitLabel;
    
    /*
     * The label for the rotate offset
     */
    private CLabel rotateUnitLabel;
    
    /*
     * The string sufix for define which unit will be used
     */
    private String unitSuffix;
    
    /**
     * Constructs a new instance of the options step dialog box.
     *
     * @param frame The frame that owns the options step dialog.
     * @param translate The step translate.
     * @param rotate The step rotate.
     * @param scale The step scale.
     * @param suffix The suffix of the translate unit key.
     *
     * @see com.melsanor.dialogs.VueBasicDialog
     */
    public SMVueOptionsStepDialog(VueFrame frame, double translate,
        double rotate, double scale, String suffix  ) {
    	super(frame, "OPTIONS");
        // The initial values are both shown in the fields and used to restore a field whose text
        // fails to parse.
        this.initialTranslate = translate;
        this.initialRotate = rotate;
        this.initialScale   = scale;
        this.unitSuffix = suffix;
    }
    
    /**
     * Construct the dialog box.
     *
     * @see com.melsanor.dialogs.VueBasicDialog
     */
    protected void buildDialog() {
        super.buildDialog();
        
        CPanel leftpanel = GUIFactory.createPanel(new GridLayout(3, 2, 10, 10));
        leftpanel.setBorder(null);
        // Step translate
        translateLabel = createLabel("INCREMENT_TRANSLATE");
        leftpanel.add(translateLabel);
        translateField = GUIFactory.createTextField(formatNumber(initialTranslate));
        translateField.setColumns(COLUMNS);
        
        leftpanel.add(translateField);
        // Step rotate
        rotateLabel = createLabel("INCREMENT_ROTATE");
       
        leftpanel.add(rotateLabel);
        rotateField = GUIFactory.createTextField(formatNumber(initialRotate));
        rotateField.setColumns(COLUMNS);
        
        leftpanel.add(rotateField);
        // step scale 
        scaleLabel = createLabel("INCREMENT_SCALE");
       
        leftpanel.add(scaleLabel);
        scaleField = GUIFactory.createTextField(formatNumber(initialScale));
        scaleField.setColumns(COLUMNS);
        
        leftpanel.add(scaleField);
        
        // Units panel
        CPanel rightPanel = GUIFactory.createPanel(new GridLayout(3, 1, 10, 10));
        rightPanel.setBorder(null);
        // translate unit        
        translateUnitLabel = createLabel("UNIT_" + unitSuffix);
        translateUnitLabel.setText("(" + translateUnitLabel.getText() + ")");
        // A horizontal alignment of 1 is passed the same way for both unit labels, so they line
        // up.
        translateUnitLabel.setCHorizontalAlignment(1);
        rightPanel.add(translateUnitLabel);
        
        // rotate unit
        rotateUnitLabel = createLabel("UNIT_DEG");
        rotateUnitLabel.setText("(" + rotateUnitLabel.getText() + ")");
        rotateUnitLabel.setCHorizontalAlignment(1);
        rightPanel.add(rotateUnitLabel);
   
        addCenterComponent(leftpanel);
        addEastComponent(rightPanel);
        
    }
    
    /**
     * Called to handle the button action for the options step dialog.
     */
    protected void buttonAction(int id) {
        switch (id) {
            case 0: // OK
                // Invalid input keeps the dialog open, and the result stays unset until every
                // field passes.
                if (validateInputs()) {
                    setResult(true);
                    close();
                }
                break;

            default: super.buttonAction(id); break;
        }
    }

    /**
     * Checks if the given inputs are valid.
     *
     * @return True if the inputs are valid, false otherwise.
     */
    private boolean validateInputs() {
        double value;
        
        // Parse failures come back as -1, which fails every lower bound, so the user sees a range
        // warning rather than a parse error.
        if ((value = getTranslateStep()) <= MIN_TRANSLATE) {
    		showValidationError("ASKPOSITIVEVALUE", "INCREMENT_TRANSLATE", null);
    		return false;
        }
        // The bounds are passed as MessageFormat arguments, filled into the ASKVALUE text as {0}
        // and {1}.
        if ((value = getRotateStep()) <= MIN_ROTATE || value > MAX_ROTATE) {
    		showValidationError("ASKVALUE", "INCREMENT_ROTATE", new String[] {
    		        String.valueOf(MIN_ROTATE), String.valueOf(MAX_ROTATE)});
    		return false;
        }
        if ((value = getScaleStep()) <= MIN_SCALE || value > MAX_SCALE) {
    		showValidationError("ASKVALUE", "INCREMENT_SCALE", new String[] {
    		        String.valueOf(MIN_SCALE), String.valueOf(MAX_SCALE)});
    		return false;
        }
        return true;
    }
    
    /**
     * Return the translate step.
     *
     * @return The translate step.
     */
    public double getTranslateStep() {    	
    	try {    		
    		// If the text does not parse, the field is reset to the initial value as a side
    		// effect, so calling this getter can change what is shown.
    		return Util.parseDouble(this.translateField.getText());
    	}
    	catch (Exception e) {
    		// restore previous step
    		this.translateField.setText(formatNumber(initialTranslate));       		   
    		// -1 is a marker that no valid step can equal, since every range requires a value
    		// above 0.
    		return -1.0;
    	}
    }
    
    /**
     * Return the rotate step.
     *
     * @return The rotate step.
     */
    public double getRotateStep() {
       	try {
       		return Util.parseDouble(this.rotateField.getText());
       	}
       	catch (Exception e) {
       		// restore previous step
       		this.rotateField.setText(formatNumber(initialRotate));
       		return -1.0;
       	}
    }
    
    /**
     * Return the scale step.
     *
     * @return The scale step.
     */
    public double getScaleStep() {
       	try {
       		return Util.parseDouble(this.scaleField.getText());
       	}
       	catch (Exception e) {
       		// restore previous step
       		this.scaleField.setText(formatNumber(initialScale));
       		return -1.0;
       	}
    }
    
    /**
     * Shows the validation error to the user in a dialog.
     *
     * @param sMessageKey The resource bundle key for the message.
     * @param sTitleKey   The resource bundle key for the title.
     * @param params       The optional parameters.
     */
    private void showValidationError(String sMessageKey, String sTitleKey, Object[] params) {
        String sError;
        String sTitle;
                    
        
        // A null message key shows nothing, so that call is silently skipped.
        if (sMessageKey != null) {
        	// Create the error message.
        	sError = Resources.loadDialogString(sMessageKey);
			 if (params != null) {
			 	// Format the message using the given parameter objects.
			 	sError = new MessageFormat(sError).format(params);
			 }
        
			 // Create the error title.
			 sTitle = Resources.loadFrameString("JVUE_SHORTNAME")
			 	+ " - " + Resources.loadDialogString(sTitleKey);
        
			 GUIFactory.createOptionPane().showMessageDialog(this, sError, sTitle, JOptionPane.WARNING_MESSAGE);
        }
    }
}
