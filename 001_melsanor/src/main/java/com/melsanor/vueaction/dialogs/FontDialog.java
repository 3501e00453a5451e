/*
 * Lets the user choose a font family, size and bold or italic style, and shows a sample label
 * drawn in the current choice. The constructor seeds a 12-point plain Dialog font. initComponents
 * then creates the widgets, and buildDialog registers this dialog as their listener and lays them
 * out. Each combo or checkbox change arrives in dialogAction, which rebuilds the shared font from
 * the cached name, style and size fields and reapplies it to the sample. setCFont pushes an
 * outside font into those same fields and widgets, and getFont or getCFont return the current
 * font.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.StringUtil;
import com.melsanor.vueframe.VueFrame;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;

/**
 * Represents the dialog in which the user picks
 * a font name, size and style.
 * 
 */
public class FontDialog extends VueBasicDialog {
    
    /**
     * Read by buildDialog to disable the second dialog button, so it only has that effect if it is
     * set before buildDialog runs.
     */
    private boolean readOnly = false;
    
    /**
     * Kept in ascending order because selectSize takes the first entry that is not smaller than
     * the wanted size.
     */
    String[] sizeNames = { "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72"};
    
    String[] fontNames;
    /**
     * fontName, fontStyle and fontSize are the parts that dialogAction recombines on each change,
     * so they must stay in step with font.
     */
    int fontSize;
    String fontName;
    int fontStyle;
    CFont font;
    
    CComboBox fontCombo;
    CComboBox sizeCombo;
    CLabel fontLabel, sizeLabel;
    CCheckBox boldBox, italicBox;
    CPanel samplePanel;
    CLabel sampleLabel;
    CPanel stylePanel;
    CPanel sampleBorderPanel;
    
    public FontDialog(VueFrame parent) {
        super(parent, "FONT", false);
        fontNames = Graphics2DFactory.getFontList();

        fontSize = 12;
        fontName = "Dialog";
        fontStyle = Font.PLAIN;
        // The font is created before initComponents because that method applies it to the sample
        // label.
        font = Graphics2DFactory.createFont(fontName, fontStyle, fontSize);
        initComponents();
        center();
    }
    
    protected void initComponents() {
        samplePanel = GUIFactory.createPanel();
        Dimension preferred = new Dimension(200, 80);
        samplePanel.setPreferredSize(preferred);
        samplePanel.setMaximumSize(preferred);
        stylePanel = GUIFactory.createPanel(new StackLayout(2));
        sampleBorderPanel = GUIFactory.createPanel(new StackLayout(1));
        
        fontCombo = GUIFactory.createComboBox(fontNames);
        fontCombo.setMaximumRowCount(8);
        sizeCombo = GUIFactory.createComboBox(sizeNames);
        sizeCombo.setMaximumRowCount(6);
        
        fontLabel = createLabel("FONT");
        sizeLabel = createLabel("SIZE");
        boldBox = GUIFactory.createCheckBox();
        boldBox.setText(getBundleString("BOLD"));
        boldBox.setActionCommand(getBundleString("BOLD"));
        italicBox = GUIFactory.createCheckBox();
        italicBox.setText(getBundleString("ITALIC"));
        italicBox.setActionCommand(getBundleString("ITALIC"));
        sampleLabel = createLabel("SMPLTEXT");
        // The cast relies on the CFont objects made by the factory also being java.awt.Font
        // instances.
        sampleLabel.setFont((Font) font);
    }
    
    protected void buildDialog() {
        super.buildDialog();
        
        // Only the second button is disabled, and only when the button array and that entry are
        // both non-null.
        if(readOnly)
        	if(getButtons()!=null)
        		if(getButtons()[1]!=null)
        		getButtons()[1].setEnabled(false);
        	
        // Registering this dialog as listener routes every combo and checkbox action into
        // dialogAction.
        fontCombo.addActionListener(this);
        fontCombo.setEditable(false);
        sizeCombo.addActionListener(this);
        sizeCombo.setEditable(false);
        boldBox.addActionListener(this);
        italicBox.addActionListener(this);
        
        stylePanel.setBorder(GUIFactory.createTitledBorder(" " + getBundleString("STYLE") + ": "));
        sampleBorderPanel.setBorder(
        	GUIFactory.createTitledBorder(" " + getBundleString("SAMPLE") + ": "));

        stylePanel.add(boldBox);    
        stylePanel.add(italicBox);
        samplePanel.add(sampleLabel);
        sampleBorderPanel.add(samplePanel);
        
        CPanel holder = 
        	GUIFactory.createPanel(new StackLayout(1, 5, 3, 3));
        holder.add(fontLabel);
        holder.add(fontCombo); 
        holder.add(sizeLabel);
        holder.add(sizeCombo);
        holder.add(stylePanel);
        holder.add(sampleBorderPanel);
        
        addCenterComponent(holder);
    }
   
    public Font getFont() {
        return (Font)font;
    }
    
    public CFont getCFont() {
        return font;
    }
    
    public void setFont(Font nuFont) {
        setCFont(Graphics2DFactory.createFont(nuFont));
    }
    
    /**
     * Size, name and style are copied into the cached fields before the widgets are touched, so
     * any action events the widgets raise rebuild the same font from matching values.
     */
    public void setCFont(CFont nuFont) {
        font = nuFont;
        fontSize = nuFont.getSize();
        fontName = nuFont.getName();
        fontStyle = nuFont.getStyle();
        
        boldBox.setSelected(nuFont.isBold());
        italicBox.setSelected(nuFont.isItalic());
        fontCombo.setSelectedItem(nuFont.getName());
        selectSize(nuFont.getSize());
        sampleLabel.setFont((Font) font);
    }
    
    /**
     * Passing false only stores the flag; widgets that are already disabled stay disabled. The
     * widgets must exist, which the constructor ensures through initComponents.
     */
    public void setReadOnly(boolean readOnly) {
    	this.readOnly=readOnly;
    	if(readOnly) {
    		fontCombo.setEnabled(false);
    		sizeCombo.setEnabled(false);
    		boldBox.setEnabled(false);
    		italicBox.setEnabled(false);
    	}
    }
    
    /**
     * Selects the first listed size at least as large as inSize. For example, 13 selects "14" and
     * 12 selects "12". A size above 72 matches nothing and leaves the combo's selection unchanged.
     */
    private void selectSize(int inSize) {
        for (int loop = 0; loop < sizeNames.length; loop++) {
            if (inSize <= StringUtil.safeParseInt(sizeNames[loop])) {
                sizeCombo.setSelectedItem(sizeNames[loop]);
                break;
            }
        }
    }
    
    /**
     * Every button code falls to the default case, so the parent handles all buttons.
     */
    protected void buttonAction(int buttonCode) {
        switch (buttonCode) {
            default:
                super.buttonAction(buttonCode);
        }
    }
    
    protected void dialogAction(ActionEvent event) {
        Object source = event.getSource();
        
        if (source == sizeCombo) {
            // The combo only holds entries from sizeNames, so the selected text always parses as
            // an integer.
            fontSize = new Integer((String) sizeCombo.getCSelectedItem()).intValue();
            font = Graphics2DFactory.createFont(fontName, fontStyle, fontSize);
            sampleLabel.setFont((Font) font);
        }
        
        if (source == fontCombo) {
            fontName = (String) fontCombo.getCSelectedItem();
            font = Graphics2DFactory.createFont(fontName, fontStyle, fontSize);
            sampleLabel.setFont((Font)font);
        }
        
        // Style is rebuilt from both boxes rather than toggled. It starts at PLAIN (0), then ORs
        // in BOLD (1) and ITALIC (2), so both boxes ticked gives 3.
        if (source == boldBox || source == italicBox) {
            this.fontStyle = Font.PLAIN;
            
            if (boldBox.isSelected()) {
                this.fontStyle = this.fontStyle | Font.BOLD;
            } 
            
            if (italicBox.isSelected()) {
                this.fontStyle = this.fontStyle | Font.ITALIC;
            }

            font = Graphics2DFactory.createFont(fontName, fontStyle, fontSize);
            sampleLabel.setFont((Font)font);
        }
    }
}
