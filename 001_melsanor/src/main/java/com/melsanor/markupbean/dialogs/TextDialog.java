package com.melsanor.markupbean.dialogs;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/**
 * Standard dialog for entering text.
 */
public class TextDialog extends MarkupDialog implements ActionListener, TextListener {
   
   /**
    * Order matters: getAlignment and setAlignment use the index into this list, 0 to 8, row by row
    * from top-left. The entries are overwritten with localized text on first use, so after that
    * they no longer hold the keys.
    */
   private static final String[] ALIGNMENT_KEYS = {
      "ALIGN_TOPLEFT",
      "ALIGN_TOPCENTER",
      "ALIGN_TOPRIGHT",
      "ALIGN_CENTERLEFT",
      "ALIGN_CENTERCENTER",
      "ALIGN_CENTERRIGHT",
      "ALIGN_BOTTOMLEFT",
      "ALIGN_BOTTOMCENTER",
      "ALIGN_BOTTOMRIGHT"
   };
   
   /**
    * Static flag so the shared ALIGNMENT_KEYS array is localized only once per class load; a
    * second pass would look up text that is already localized.
    */
   private static boolean labelsLocalized = false;
   private CTextArea textArea = null;
   private String label; 
   private CButton ok = GUIFactory.createButton();
   private CButton cancel = GUIFactory.createButton();
   private CButton font = GUIFactory.createButton();
   private String alignmentLabel;
   private CComboBox alignmentCombo = null;
   private MarkupFontDialog fontDialog;
   
   private CFont selectedFont = null;
   /**
    * Fallback used by setSelectedFont when it is given null.
    */
   private final CFont plainFont = Graphics2DFactory.getDefaultFont();

   /**
    * Stays "" unless OK is pressed; cancel never updates it.
    */
   private String enteredText = "";
   static final long serialVersionUID = -9166595741812491669L;
   
   /**
    * initializes TextDialog
    */
   public TextDialog(Frame parent) {
      this(parent, false);
   }
   
   /**
    * Creates the TextDialog.
    * 
    * @param parent
    * @param includeAlignment
    */
   public TextDialog(Frame parent, boolean includeAlignment) {
      this(parent, includeAlignment, false);
   }
   
   /**
    * Creates a TextDialog
    *  
    * @param parent parent frame
    * @param includeAlignment true if we should ask for alignment as well
    * @param readOnly true if the OK button should not depend on entered text
    */
   public TextDialog(Frame parent, boolean includeAlignment, boolean readOnly) {
      super(parent, "Text");

      // Called before the title border is built, because the border takes the label it sets.
      loadStrings(includeAlignment);
      setFont((Font) plainFont);
      
      getContentPane().setLayout(new BorderLayout());
      CPanel centerPanel = GUIFactory.createPanel();
      centerPanel.setLayout(new BorderLayout(10, 10));
      centerPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
      getContentPane().add((Component) centerPanel);
      
      CPanel textPanel = GUIFactory.createPanel();
      textPanel.setBorder(GUIFactory.createTitledBorder(label));
      textPanel.setLayout(new BorderLayout());
      
      textArea = GUIFactory.createTextArea();
      textArea.setAlignment(0);
      
      // If we're not getting read-only input (i.e, we're trying to provide text), 
      // then add a listener to test for null text so we can keep the OK button disabled.
      if(!readOnly) {
         // In input mode OK starts disabled and is enabled only by non-empty text from the text
         // listener or setText.
         ok.setEnabled(false);
         textArea.addTextListener(this);
      }
      
      // selectedFont is always null during construction, so this branch only matters if the field
      // gets an initial value.
      if (selectedFont != null) {
         textArea.setFont((Font) selectedFont);
      }
      
      CScrollPane scrollPane = GUIFactory.createScrollPane(textArea);
      scrollPane.setPreferredSize(new Dimension(400, 200));
      textPanel.add((Component) scrollPane, BorderLayout.CENTER);
      centerPanel.add((Component) textPanel, BorderLayout.CENTER);

   
      CPanel buttonPanel = GUIFactory.createPanel();
      buttonPanel.setLayout(new StackLayout(1, 5, 10, 10));
      buttonPanel.add((Component) ok);
      buttonPanel.add((Component) cancel);
      buttonPanel.add((Component) font);
      centerPanel.add((Component) buttonPanel, BorderLayout.EAST);
      
      pack();
      ok.addActionListener(this);
      cancel.addActionListener(this);
      font.addActionListener(this);
      
      // The alignment controls are added after pack, so the caller's later pack or show decides
      // how they fit.
      if (includeAlignment) {
         alignmentCombo = GUIFactory.createComboBox(ALIGNMENT_KEYS);
         buttonPanel.add((Component) GUIFactory.createLabel(alignmentLabel));
         buttonPanel.add((Component) alignmentCombo);
      }

      setLocationRelativeTo(parent);
   }

   /**
    * Sets the strings for the GUI
    */
   private void loadStrings(boolean includeAlignment) {

      String txt;
      txt = Resources.loadMrkDialogString("TEXT");
      if (txt != null) {
         setTitle(txt);
      }
      
      txt = Resources.loadMrkDialogString("TEXT_LABEL");
      if (txt != null) {
         label = txt;
      }
      
      txt = Resources.loadMrkDialogString("OK");
      if (txt != null) {
         ok.setText(txt);
      }
      
      txt = Resources.loadMrkDialogString("CANCEL");
      if (txt != null) {
         cancel.setText(txt);
      }
      
      txt = Resources.loadMrkDialogString("FONT_LABEL");
      if (txt != null) {
         font.setText(txt);
      }
      
      txt = Resources.loadMrkDialogString("TEXT_ALIGNMENT");
      if (txt != null) {
         alignmentLabel = txt;
      }
      
      if(includeAlignment && !labelsLocalized){
         for ( int i = 0; i< ALIGNMENT_KEYS.length; i++) {
            txt = Resources.loadMrkDialogString(ALIGNMENT_KEYS[i]);
            if (txt != null) {
               ALIGNMENT_KEYS[i] = txt;
            }
            // Set inside the loop, but every entry is still processed in this pass.
            labelsLocalized = true;
         }
      }
   }

   /**
    * (non-Javadoc)
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
   public void actionPerformed(ActionEvent ev) {
      if (ev.getSource() == cancel) {
         // Cancel and OK both close; getResult tells the caller which one was pressed.
         setResult(false);
         close();
      }
      
      if (ev.getSource() == ok) {
         setResult(true);
         enteredText = textArea.getText();
         close();
      }
      
      if (ev.getSource() == font) {
         // The font dialog is created once and reused, so it keeps its last choice between
         // openings.
         if (fontDialog == null) {
            fontDialog = new MarkupFontDialog(m_frame);
         }
         if (selectedFont != null) {
            fontDialog.applyFont(selectedFont);
         }
         fontDialog.setOwner(this);
         fontDialog.centerOnOwner();
         fontDialog.show();
         // Only a confirmed font dialog changes the selected font; cancelling leaves it as it was.
         if (fontDialog.getResult()) {
            setSelectedFont(fontDialog.getCurrentFont());
         }
      }
   }

   /**
    * Locks the text area down, and disables the cancel button, the font button and
    * the alignment combo.
    * used if we already have text to display which shouldn't be editted.
    * 
    * @param readOnly should we disable the text area?
    */
   public void setReadOnly(boolean readOnly) {
      // One-way: passing false does not re-enable anything already locked.
      if(readOnly) {
         textArea.setEditable(false);
         cancel.setEnabled(false);
         font.setEnabled(false);
         if(alignmentCombo != null)
            alignmentCombo.setEnabled(false);
      }
   }
   
   /**
    * returns the Text we have just entered
    * 
    * @return The entered text
    */
   public String getEnteredText() {
      return enteredText;
   }
   
   /**
    * Sets the initial text in the text area.
    * 
    * @param text
    */
   public void setText(String text) {
      // Null or empty text is ignored and leaves OK in its current state.
      if(text != null && text.length() > 0){
         textArea.setText(text);
         textArea.setAlignment(0);
         ok.setEnabled(true);
      }
   }
   
   /**
    * Get the font that was selected
    * 
    * @return the font
    */
   public CFont getSelectedFont() {
      return selectedFont;
   }
   
   /**
    * Set the font to start with
    * 
    * @param font font to use
    */
   public void setSelectedFont(CFont font) {
      if (font == null) {
         font = plainFont;
      }
      this.selectedFont = font;
      // Keeps the name and style but always shows it at size 14 in the editor; getSelectedFont
      // returns the unscaled font.
      CFont f = Graphics2DFactory.createFont(font.getName(), font.getStyle(), 14);
      textArea.setFont((Font) f);
   }
   
   /**
    * Get the currently selected alignment - the index into the
    * alignment list.
    * 
    * @return the alignment
    */
   public int getAlignment() {
      if (alignmentCombo != null) {
         return alignmentCombo.getSelectedIndex();
      }
      // Without the alignment combo the alignment is always 0, the top-left entry.
      return 0;
   }
   
   /**
    * Set the alignment - the index into the alignment list
    * @param alignment
    */
   public void setAlignment(int alignment) {
      // Ignored without the combo; the caller must keep the index within 0..8.
      if (alignmentCombo != null) {
         alignmentCombo.setSelectedIndex(alignment);
      }
   }

   /**
    * Called any time text is entered into the text area.
    * This will enable the OK button when text exists, and disable it if the text
    * box is empty.
    * 
    * @param e the TextEvent
    */
   public void textValueChanged(TextEvent e) {
      if(textArea.getText() != null && textArea.getText().length() != 0)
         ok.setEnabled(true);
      else
         ok.setEnabled(false);
   }
}
