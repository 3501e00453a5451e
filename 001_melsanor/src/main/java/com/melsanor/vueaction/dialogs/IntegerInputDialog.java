package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;

/**
 * Presents a dialog which requests an positive integer to be entered by
 * the user.
 */
public class IntegerInputDialog extends VueBasicDialog {
    private static final int PADDING_COLUMNS = 15;
    private String titleKey = null;
    private int maxValue = 0;

    // OK, Cancel buttons
    CButton okButton;
    CButton cancelButton;

    CPanel panel;
    CTextField textField;

    int value = 0;

    /**
     *  Creates an instance of an integer input dialog.
     * 
     *  @param frame  the parent frame.
     *  @param name   the resource key of this dialog.
     *  @param titleKey a resource key used to display a localized
     *                  box title.  The titleKey allows flexibility for the 
     *                  same dialog to be used by multiple callers.
     *  @param maxValue the largest accepted value, or 0 for no upper limit.
     */  
    public IntegerInputDialog(VueFrame frame, String name, String titleKey, int maxValue) {
        super(frame, name, false);
        this.titleKey = titleKey;
	this.maxValue = maxValue;
        // Built in the constructor so setValue can set the text before buildDialog.
        buildControls();
        center();
    }

    /**
     *  Create the widgets used in this dialog.
     */
    protected void buildControls() {
        panel = GUIFactory.createPanel(new StackLayout(1));
        textField = GUIFactory.createTextField();
    }

    /**
     *  Build the entire dialog.
     */
    public void buildDialog(){
        super.buildDialog();

        panel.setBorder(GUIFactory.createTitledBorder(" "+getResourceString(titleKey)+" "));
        textField.setColumns(PADDING_COLUMNS);
        textField.setFont(new Font("SansSerif",Font.PLAIN,12));
        textField.addFocusListener(new FocusSelectAllListener(this));
        textField.addActionListener(this);

        panel.add((Component) textField);
        addCenterComponent(panel);
    }

    /**
     *  Sets the integer value to be displayed on entry into 
     *  this dialog.  The same value will be returned in case 
     *  the user did not make a change.
     */
    public void setValue(int v) {
        value = v;
        textField.setText(new Integer(value).toString());
    }

    /**
     *  Gets the value entered by the user.
     */
    public int getValue() {
        return value;
    }

    /**
     * Handle the OK button
     */
    protected void buttonAction(int id){
        switch(id){
            // OK closes only if the value is accepted. Other buttons go to the superclass.
            case 0:
		commitValue();
                break;
            default:
                super.buttonAction(id);
        }
    }

    protected void dialogAction(ActionEvent ae) {
	// Pressing Enter in the field behaves like OK.
	if (ae.getSource()==textField) {
		commitValue();
	}
    }

    /**
     * Accepts 1 to maxValue, or any value of 1 or more when maxValue is 0. With maxValue 10: "0"
     * asks for a positive number, "11" shows the range message, and "7" closes the dialog. value
     * is overwritten even when the input is rejected.
     */
    private void commitValue() {
	try{
	   // Non-numeric or out-of-int-range text throws and shows ASKINT.
	   value = new Integer(textField.getText());
	   if(value<1) showMessage("ASKPOSITIVEINTEGER");
	   else if(maxValue>0 && value>maxValue) {
	   		showFormattedMessage("ENTERRANGEINT", 
				new String[] {"1", maxValue+""});
	    			}else{
				setResult(true);
				close();
				}
	}catch(Exception e){
	   showMessage("ASKINT");
	}
    }
}
