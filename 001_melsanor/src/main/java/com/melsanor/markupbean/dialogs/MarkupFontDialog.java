/*
 * Lets the user pick a font family, size and bold, italic and underline flags, and previews the
 * result in a sample panel. The constructor fills the size list and labels, applies a plain
 * 12-point font to the controls, and then builds the layout and registers listeners. Every change
 * to a control rebuilds m_font through updateCurrentFont and refreshes the sample. OK rebuilds
 * m_font one last time and closes with a true result. Callers preset the controls with applyFont
 * before showing the dialog and read getCurrentFont after it closes.
 */
package com.melsanor.markupbean.dialogs;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;
import com.melsanor.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class MarkupFontDialog extends MarkupDialog implements ActionListener {
		
	/**
	 * Upper clamp for a typed size in updateCurrentFont; for example, typing 5000 gives a
	 * 1000-point font.
	 */
	private static final int MAX_FONT_SIZE = 1000;	

    private static final Dimension SIZE_BOX_DIMENSION = new Dimension(60, 20);

    /**
     * Fallback entries for the size combo, used only when the FONT_SIZE_LIST resource is missing.
     */
    private static final String [] DEFAULT_FONT_SIZES = {"8", "9", "10", "11", "12", 
                                                         "14", "16", "18", "20", "22", 
                                                         "24", "26", "28", "36", "48", "72"};
    private final String [] fontNames;   //The list of font names
    /**
     * plainFont only seeds the controls in the constructor; m_font is what the dialog reports, and
     * updateCurrentFont replaces it as a whole rather than changing it in place.
     */
    private final CFont plainFont;
    private CFont m_font;
       
    
    private CComboBox namesChoice;
    private CComboBox sizeChoice;

    private String fontLabel;
    private String sizeLabel;

    private CCheckBox boldCB;
    private CCheckBox italicCB;
    private CCheckBox underlineCB;

    private Component sampleLabel;

    private CButton okButton;
    private CButton cancelButton;

    static final long serialVersionUID = 7001136076329355438L;

    
    public MarkupFontDialog(Frame owner) {
        super(owner);
        fontNames    = Graphics2DFactory.getFontList();
        plainFont    = Graphics2DFactory.createFont("Dialog", 0, 12);
        m_font       = Graphics2DFactory.createFont("Dialog", 0, 12);

        namesChoice  = GUIFactory.createComboBox();
        sizeChoice   = GUIFactory.createComboBox();
        fontLabel    = "Font :";
        sizeLabel    = "Size :"; 
        boldCB       = GUIFactory.createCheckBox();
        italicCB     = GUIFactory.createCheckBox();
        underlineCB  = GUIFactory.createCheckBox();
        // The sample panel gets a reference to this dialog; actionPerformed invalidates and
        // repaints it after each control change.
        sampleLabel  = new FontSamplePanel(this);
        okButton     = GUIFactory.createButton("Ok");
        cancelButton = GUIFactory.createButton("Cancel");


        // Labels and sizes must load first, because applyFont's selectFontSize searches sizeChoice
        // for a matching entry.
        loadLabels();
        applyFont(plainFont);
        setSize(300, 350);
        // Listeners are attached at the end of buildLayout, so filling the combos and the
        // applyFont call above cannot yet reach actionPerformed.
        buildLayout();
        setLocationRelativeTo(owner);
        pack();
    }
    
    /**
     * Each resource string replaces a default only when it is found. The title, list labels and
     * buttons otherwise keep their earlier values, while the check boxes get English fallbacks
     * here.
     */
    private void loadLabels() {
        String s = Resources.loadMrkDialogString("FONT");
        if (s != null) {
            setTitle(s); 
        }
        s = Resources.loadMrkDialogString("FONT_LIST");
        if (s != null) {
            fontLabel = s;
        }
        s = Resources.loadMrkDialogString("SIZE_LIST");
        if (s != null) {
            sizeLabel = s;
        }
        s = Resources.loadMrkDialogString("BOLD");
        if (s != null) {
            boldCB.setText(s);
        }
        else {
            boldCB.setText("Bold");
        }
        s = Resources.loadMrkDialogString("ITALIC");
        if (s != null) {
            italicCB.setText(s);
        }
        else {
            italicCB.setText("Italic");
        }
        s = Resources.loadMrkDialogString("UNDERLINE");
        if (s != null) {
            underlineCB.setText(s);
        }
        else {
            underlineCB.setText("Underline");
        }
        s = Resources.loadMrkDialogString("OK");
        if (s != null) {
            okButton.setText(s);
        }        
        s = Resources.loadMrkDialogString("CANCEL");
        if (s != null)
            cancelButton.setText(s);
        
        // The size list resource is split with nextPart until it returns null, and each part
        // becomes one combo entry in order.
        StringBuffer sb = Resources.loadMrkDialogStringBuffer("FONT_SIZE_LIST");
        if (sb != null) {
            s = Resources.nextPart(sb);
            for (int i = 0; s != null; i++) {
                sizeChoice.addItem(s);
                s = Resources.nextPart(sb);
            }
        }
        else {
            for (int i = 0; i < DEFAULT_FONT_SIZES.length; i++) {
                sizeChoice.addItem(DEFAULT_FONT_SIZES[i]);
            }
        }
    }
    
    
    /**
     * The font and size pickers sit on top with the style boxes under them, the scrollable sample
     * fills the centre, and OK and Cancel are at the bottom.
     */
    private void buildLayout() {
        getContentPane().setLayout(new BorderLayout());
        CPanel main = GUIFactory.createPanel();
        main.setLayout(new BorderLayout(10, 10));
        main.setBorder(GUIFactory.createEmptyBorder(new Insets(10,10,10,10)));
        getContentPane().add((Component) main, BorderLayout.CENTER);

        CPanel first = GUIFactory.createPanel();
        first.setLayout(new BorderLayout(10, 10));

        CPanel fontListP = GUIFactory.createPanel();
        fontListP.setBorder(GUIFactory.createTitledBorder(fontLabel));
        fontListP.add((Component) namesChoice);

        first.add((Component) fontListP, BorderLayout.CENTER);
        
        
        CPanel sizeListP = GUIFactory.createPanel();
        sizeListP.setBorder(GUIFactory.createTitledBorder(sizeLabel));
        
        // The size combo is editable, so any text can arrive in updateCurrentFont, which parses it
        // and clamps it.
        sizeChoice.setEditable(true);
        sizeChoice.setPreferredSize(SIZE_BOX_DIMENSION);
        
        sizeListP.add((Component) sizeChoice);
        first.add((Component) sizeListP, BorderLayout.EAST);
        
        
        CPanel boxes = GUIFactory.createPanel();
        boxes.setLayout(new StackLayout(3, 5, 10, 10));
        
        boxes.add((Component) boldCB);
        boxes.add((Component) italicCB);
        boxes.add((Component) underlineCB);
        
        first.add((Component) boxes, BorderLayout.SOUTH);

        CScrollPane sampleScroll = GUIFactory.createScrollPane();
        sampleScroll.setViewportView(sampleLabel);
        sampleScroll.setPreferredSize(new Dimension(100, 110));
        
        CPanel bb = GUIFactory.createPanel();
        bb.setLayout(new StackLayout(2, 5, 20, 10, true));
        bb.add((Component) okButton);
        bb.add((Component) cancelButton);

        main.add((Component) first, BorderLayout.NORTH);
        main.add((Component) sampleScroll, BorderLayout.CENTER);
        main.add((Component) bb, BorderLayout.SOUTH);
        
        // Font names are added only here, after the constructor's applyFont call, so that call's
        // selectFontName runs against an empty list.
        for(int f = 0; f < fontNames.length; f++) {
            namesChoice.addItem(fontNames[f]);
        }

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        italicCB.addActionListener(this);
        boldCB.addActionListener(this);
        underlineCB.addActionListener(this);
        namesChoice.addActionListener(this);
        sizeChoice.addActionListener(this);
    }


    
    public CFont getCurrentFont() {
        return m_font;
    }

    /**
     * Selects the entry equal to fontName in the font name list.
     */
    public void selectFontName(String fontName) {
        namesChoice.setSelectedItem(fontName);
    }

    /**
     * Sizes below 1 are raised to 1. A size already in the list is selected and the method
     * returns. Otherwise, for example 13 against the default list, the entry is selected and then
     * appended at the end.
     */
    public void selectFontSize(int fontSize) {
        if (fontSize < 1) {
            fontSize = 1;
        }
        String size_str = "" + fontSize;
        int size_index = 0;
        for (int i = 0; i < sizeChoice.getItemCount(); i++) {
            if (size_str.equals(sizeChoice.getItemAt(i))) {
                size_index = i;
                sizeChoice.setSelectedItem(size_str);
                return;
            }
        }
        sizeChoice.setSelectedItem(size_str);
        sizeChoice.addItem(size_str);
    }
    
    /**
     * Copies the style flags, name and size of font into the controls. It does not assign m_font
     * itself.
     */
    public void applyFont(CFont font) {
        boldCB.setSelected(font.isBold());
        italicCB.setSelected(font.isItalic());
        underlineCB.setSelected(font.isUnderline());
        selectFontName(font.getName());
        selectFontSize(font.getSize());
    }

    /**
     * The sources are tested one after another rather than with else-if. OK computes the font
     * before setting a true result, and Cancel leaves m_font as it stood after the last control
     * change.
     */
    public void actionPerformed(ActionEvent event) {
        Object object = event.getSource();
        if (object == okButton) {
            updateCurrentFont();
            setResult(true);
            close();
        }
        if (object == cancelButton) {
            setResult(false);
            close();
        }
        if ((object == italicCB)  || 
            (object == boldCB)    ||
            (object == underlineCB) ||
            (object == namesChoice) ||
            (object == sizeChoice)) {
            updateCurrentFont();
            sampleLabel.invalidate();
            // The sample was set as the viewport view of sampleScroll, so the component two levels
            // above it is validated to lay out the sample's new size.
            sampleLabel.getParent().getParent().validate(); 
            
            sampleLabel.repaint();
        }
    }
    
    /**
     * Builds a new font from the selected name, the style bits and the parsed size. A parsed size
     * of zero or below keeps the current size, so typing 0 over a 12-point font stays at 12.
     */
    private void updateCurrentFont() {
        String fontName = (String)namesChoice.getCSelectedItem();
        // style bits: 1 = bold, 2 = italic, 4 = underline
        int fontStyle = (boldCB.isSelected() ? 1 : 0) |
                        (italicCB.isSelected() ? 2  : 0 ) |
                        (underlineCB.isSelected() ? 4 : 0) ;
        String size_str = (String) sizeChoice.getCSelectedItem();
        int fontSize = StringUtil.safeParseInt(size_str.trim());
        if (fontSize <= 0) {
            fontSize = m_font.getSize();
        }
        else if (fontSize > MAX_FONT_SIZE) {
            fontSize = MAX_FONT_SIZE;
        }
        m_font = Graphics2DFactory.createFont(fontName, fontStyle, fontSize);
    }
    
    /**
     * Package-level access to the same font that getCurrentFont returns.
     */
    static CFont getDialogFont(MarkupFontDialog dialog) {
        return dialog.m_font;
    }
}
