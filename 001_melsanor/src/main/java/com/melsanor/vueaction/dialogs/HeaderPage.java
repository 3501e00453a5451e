/*
 * Property page that edits the header and footer texts, font and align-to-margins flag of a print
 * job's PrintHeaders. setProperties copies a PrintProperties' headers into six text fields, the
 * remembered focus position, the font and the check box, and updateProperties writes the same
 * values back into that same headers object. Because of that, setProperties must run before
 * updateProperties or saveHeaders. The two combo boxes append print-field codes or
 * environment-variable references to whichever text field last gained focus, which the focus
 * listener tracks. The font button opens a FontDialog and keeps the chosen font until the next
 * save.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintHeaders;
import com.melsanor.common.PrintProperties;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.graphics2d.CFont;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/** 
 * Property page used to show and help edit the Header/Footer/Print Fields properties of a Print.
 */

class HeaderPage extends PropertyPage implements ActionListener, FocusListener {

    private CCheckBox      alignToMarginsBox;
    /**
     * Set by loadHeaders and written by saveHeaders; it stays null until a PrintProperties has
     * been loaded.
     */
    private PrintHeaders   headers          = null;    
    private CComboBox      fieldCodeCombo;
    private CComboBox      envVariableCombo;
    private CTextField     topLeftField;
    private CTextField     topCenterField;
    private CTextField     topRightField;
    private CTextField     bottomLeftField;
    private CTextField     bottomCenterField;
    private CTextField     bottomRightField;
    private CLabel         topLeftLabel;
    private CLabel         topCenterLabel;
    private CLabel         topRightLabel;
    private CLabel         bottomLeftLabel;
    private CLabel         bottomCenterLabel;
    private CLabel         bottomRightLabel;
    private CButton        setFontButton;
    private CPanel         headerPanel;
    private CPanel         footerPanel;
    /**
     * Font for the header texts, taken from the loaded headers and replaced only when the font
     * dialog is confirmed.
     */
    private CFont          font                   = null;
    /**
     * Text field that receives inserted codes; focusGained updates it, and the constructor starts
     * it at topLeftField so an insertion works before any field has had focus.
     */
    CTextField             focusedField           = null;

    HeaderPage(VueBasicDialog owner) {
        super(owner);
        getPanel().setLayout(new StackLayout(1, 5, 10, 10));

        // Create the panel with the Font Choose button
        CPanel miscStuffPanel = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
        miscStuffPanel.setBorder(null);

        headerPanel = GUIFactory.createPanel(new StackLayout(2, 0, 10, 10));
        footerPanel = GUIFactory.createPanel(new StackLayout(2, 0, 10, 10));

        // The owning dialog must be a PrintDialog for this cast to succeed. Index 0 acts as a
        // neutral entry: actionPerformed ignores it and resets the combo to it after every
        // insertion.
        fieldCodeCombo = GUIFactory.createComboBox(((PrintDialog)getDialog()).getPlaceholders());
        fieldCodeCombo.addItem(getString("NATIVEPRINTSETTINGS"));

        fieldCodeCombo.addActionListener(this);
        fieldCodeCombo.setEditable(false);

        // Follows the same index-0 convention as the field-code combo.
        envVariableCombo = GUIFactory.createComboBox(getEnvironmentVariables());
        envVariableCombo.addActionListener(this);
        envVariableCombo.setEditable(false);


        // Create the Fields
        topLeftField = GUIFactory.createTextField();
        topLeftField.setText("");
        topLeftField.addActionListener(this);
        topLeftField.setColumns(24);

        topCenterField = GUIFactory.createTextField();
        // These initial texts last only until setProperties loads real headers.
        topCenterField.setText("%f");
        topCenterField.addActionListener(this);
        topCenterField.setColumns(24);


        topRightField = GUIFactory.createTextField();
        topRightField.setText("");
        topRightField.addActionListener(this);
        topRightField.setColumns(24);

        bottomLeftField = GUIFactory.createTextField();
        bottomLeftField.setText("");
        bottomLeftField.addActionListener(this);
        bottomLeftField.setColumns(24);

        bottomCenterField = GUIFactory.createTextField();
        bottomCenterField.setText("");
        bottomCenterField.addActionListener(this);
        bottomCenterField.setColumns(24);

        bottomRightField = GUIFactory.createTextField();
        bottomRightField.setText(getString("POFN"));
        bottomRightField.addActionListener(this);
        bottomRightField.setColumns(24);

        // Create the Labels
        topLeftLabel = getDialog().createLabel("LEFT");
        topCenterLabel = getDialog().createLabel("CENTER");
        topRightLabel = getDialog().createLabel("RIGHT");
        bottomLeftLabel = getDialog().createLabel("LEFT");
        bottomCenterLabel = getDialog().createLabel("CENTER");
        bottomRightLabel = getDialog().createLabel("RIGHT");

        // Create the Font Choose Button
        setFontButton = getDialog().createButton("SETFONT");
        setFontButton.addActionListener(this);

        CTitledBorder headerTitleBorder = GUIFactory.createTitledBorder(" " + getString("HEADERS") + " ");
        CTitledBorder footerTitleBorder = GUIFactory.createTitledBorder(" " + getString("FOOTERS") + " ");
        headerPanel.setBorder(headerTitleBorder);
        footerPanel.setBorder(footerTitleBorder);
        headerPanel.add((Component) topLeftLabel);              
        headerPanel.add((Component) topLeftField);
        headerPanel.add((Component) topCenterLabel);
        headerPanel.add((Component) topCenterField);
        headerPanel.add((Component) topRightLabel);
        headerPanel.add((Component) topRightField);
        footerPanel.add((Component) bottomLeftLabel);
        footerPanel.add((Component) bottomLeftField);
        footerPanel.add((Component) bottomCenterLabel);
        footerPanel.add((Component) bottomCenterField);
        footerPanel.add((Component) bottomRightLabel);
        footerPanel.add((Component) bottomRightField);
        miscStuffPanel.add((Component) setFontButton);

        alignToMarginsBox = GUIFactory.createCheckBox();
        alignToMarginsBox.setText(getString("ALIGN_TO_MARGINS"));
        alignToMarginsBox.setActionCommand(getString("ALIGN_TO_MARGINS")); 

        // Place the combo boxes, headers, footers, font button and checkbox
        // in the main panel
        getPanel().add((Component) fieldCodeCombo);
        getPanel().add((Component) envVariableCombo);
        getPanel().add((Component) headerPanel);
        getPanel().add((Component) footerPanel);
        getPanel().add((Component) miscStuffPanel);
        getPanel().add((Component) alignToMarginsBox);

        // Set the caret position to the beginning
        topLeftField.setCaretPosition(0);

        envVariableCombo.setMaximumRowCount(5);
        fieldCodeCombo.setMaximumRowCount(5);        
        
        // The same listener is added to all six fields so focusGained can record which one the
        // next inserted code goes into.
        topLeftField.addFocusListener(this);
        topCenterField.addFocusListener(this);
        topRightField.addFocusListener(this);
        bottomLeftField.addFocusListener(this);
        bottomCenterField.addFocusListener(this);
        bottomRightField.addFocusListener(this);
        
        setFocusedField(topLeftField);
    }    

    /**
     * Title of this page.
     */
    public String getTitle() {
        return getString("HEADFOOT");
    }

    // ***************************************************************
    // PUBLIC/ABSTRACT METHODS
    // ***************************************************************
    public void setProperties(Object newData) {
        // Any other type of data is ignored, which leaves the previously loaded headers in place.
        if ((newData instanceof PrintProperties)) {
            loadHeaders(((PrintProperties)newData).getHeaders());
        }
    }

    public boolean validateProperties() {
        // No check is made, so every input is accepted.
        return true;
    }

    public void updateProperties() {
        saveHeaders();
    }

    public void selectNotify() {
    }

    // ***************************************************************
    // PRIVATE METHODS
    // ***************************************************************

    // Loads headers/footers into the dialog
    private void loadHeaders(PrintHeaders newHeaders) {
        headers = newHeaders;

        // Headers/Footers
        bottomCenterField.setText(headers.getBottomCenterText());
        bottomLeftField.setText(headers.getBottomLeftText());
        bottomRightField.setText(headers.getBottomRightText());
        topCenterField.setText(headers.getTopCenterText());
        topLeftField.setText(headers.getTopLeftText());
        topRightField.setText(headers.getTopRightText());
        
        // Set focus to field that had focus before
        
        switch (headers.getFocusedField()) {
        // Focus indices run 0 to 5, from top-left through bottom-right, matching the numbers
        // saveHeaders stores; any other value falls back to the top-left field.
        case 0: topLeftField.requestFocus(); break;
        case 1: topCenterField.requestFocus(); break;
        case 2: topRightField.requestFocus(); break;
        case 3: bottomLeftField.requestFocus(); break;
        case 4: bottomCenterField.requestFocus(); break;
        case 5: bottomRightField.requestFocus(); break;
        default: topLeftField.requestFocus();
        }

        // Initialize the "Print Fields" and "Environment Variables" combo's to their defaults
        if (fieldCodeCombo.getSelectedIndex() != 0) fieldCodeCombo.setSelectedIndex(0);
        if (envVariableCombo.getSelectedIndex() != 0) envVariableCombo.setSelectedIndex(0);

        font = headers.getFont();

        alignToMarginsBox.setSelected(headers.isAlignedToMargins());
    }

    void saveHeaders() {
        headers.setBottomCenterText(bottomCenterField.getText());
        headers.setBottomLeftText(bottomLeftField.getText());
        headers.setBottomRightText(bottomRightField.getText());
        headers.setTopCenterText(topCenterField.getText());
        headers.setTopLeftText(topLeftField.getText());
        headers.setTopRightText(topRightField.getText());
        
        // The index is chosen by which field has focus when saving. If none does, for example
        // while a dialog button holds focus, 0 (top-left) is stored.
        if (topCenterField.hasFocus()) {
            headers.setFocusedField(1);
        }
        else if (topRightField.hasFocus()) {
            headers.setFocusedField(2);
        }
        else if (bottomLeftField.hasFocus()) {
            headers.setFocusedField(3);
        }
        else if (bottomCenterField.hasFocus()) {
            headers.setFocusedField(4);
        }
        else if (bottomRightField.hasFocus()) {
            headers.setFocusedField(5);
        }
        else {
            // by default
            headers.setFocusedField(0);
        }
        headers.setFont(font);
        headers.setAlignedToMargins(alignToMarginsBox.isSelected());
    }


    // ***************************************************************
    public void actionPerformed(ActionEvent evt) {

        Object source = evt.getSource();

        // A code is appended to the end of the focused field's text, not at the caret.
        if (source == fieldCodeCombo) {
			// add the item to the focused header field
            if (fieldCodeCombo.getSelectedIndex() != 0) {
                // Example: an item whose second character is p gives "p" from extractFieldName,
                // and "%p" is appended.
                String val =  (String) fieldCodeCombo.getCSelectedItem();

				CTextField temp = getFocusedField();
				temp.setText(temp.getText() + '%' + extractFieldName(val));
				fieldCodeCombo.setSelectedIndex(0);
            }
            // The owning dialog is repainted so the changed field text and the reset combo show at
            // once.
            repaintDialog();
        }
        else if (source == envVariableCombo) {
            if (envVariableCombo.getSelectedIndex() != 0) {
                String val =  (String) envVariableCombo.getCSelectedItem();
				CTextField temp = getFocusedField();
				// A chosen variable such as HOME is appended as "%Env{HOME}".
				temp.setText(temp.getText() + "%Env{" + val + '}');
				envVariableCombo.setSelectedIndex(0);
            }
            repaintDialog();        
        }
        else if (source == setFontButton){
            // Cancelling the dialog leaves the current font untouched.
            FontDialog fontDialog = new FontDialog(getDialog().getFrame());
            fontDialog.setCFont(font);
            fontDialog.center();
            fontDialog.show();
            if (fontDialog.isConfirmed()) {
                font = fontDialog.getCFont();
            }
        }

    }

    // Given a string that has descriptions of the printing
    // codes, extract the codes from that string
    private String extractFieldName(String fieldName) {
        // The item text is expected to start with one character before the code. Example:
        // "%X<name> ..." gives indexOf('<') = 2, so start is 1 and the result is "X<name>", which
        // the caller prefixes with '%'.
        if (fieldName.charAt(1)=='X') {
            int startInd = fieldName.indexOf('<') - 1; // include % sign
            int endInd = fieldName.lastIndexOf('>');
            return fieldName.substring(startInd, endInd+1); 
        }
        else if (fieldName.substring(1, 4).equals("Env")) {
            int startInd = 1;
            int endInd = fieldName.indexOf('}');
            return fieldName.substring(startInd, endInd+1);
        }
        else { // the common case
            // Only the single character at index 1 is kept; for example, "%f ..." yields "f".
            return fieldName.substring(1, 2); 
        }
    }
    

    /**
     * Sets the insertion target directly, as the constructor does; focusGained later overrides it.
     */
    public void setFocusedField(CTextField focusedField) {
		this.focusedField = focusedField;
}

    public CTextField getFocusedField() {
		return focusedField;
}




    /** 
     * Dynamically track the focused field
     */
    public void focusGained(FocusEvent evt) {
    	// Each check compares against one of the six fields; any other source leaves focusedField
    	// as it was.
    	Object source = evt.getSource();
    	
    	if (source == topLeftField) {
    		focusedField = topLeftField;
    	}
    	if (source == topCenterField) {
    		focusedField = topCenterField;
    	}
    	if (source == topRightField) {
    		focusedField = topRightField;
    	}
    	if (source == bottomLeftField) {
    		focusedField = bottomLeftField;
    	}
    	if (source == bottomCenterField) {
    		focusedField = bottomCenterField;
    	}
    	if (source == bottomRightField) {
    		focusedField = bottomRightField;
    	}
        // Move the caret to the end of the selection
        focusedField.setCaretPosition(focusedField.getSelectionEnd());
    }
    
    /**
     * Focus loss is ignored, so the last focused field stays the insertion target even after a
     * combo box takes focus.
     */
    public void focusLost(FocusEvent evt) {
    }
    
    /**
     * The search walks up from the page's panel to the nearest enclosing VueBasicDialog. It paints
     * synchronously when a Graphics is available and otherwise only schedules a repaint; outside
     * such a dialog nothing happens.
     */
    private void repaintDialog() {
        Component c = (Component) this.getPanel();
        // The do-while starts at the panel's parent, so the panel itself is never tested.
        do {
            c = c.getParent();
        } while (c != null && !(c instanceof VueBasicDialog));
        if (c != null) {
            if (c.getGraphics() != null)
                c.paintAll(c.getGraphics());
            else
                c.repaint();
        }
    }
}
