package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.SDialog;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CBevelBorder;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Modal find dialog that searches the given text component and selects each match found.
 */
public class TextSearchDialog extends SDialog implements ActionListener {

   private CLabel fieldLabel = GUIFactory.createLabel();
   private CPanel centerPanel;
   private CTextField textField;
   private CCheckBox matchWholeCheckBox, matchCaseCheckBox;
   private CRadioButton upRadioButton, downRadioButton;
   private CButton nextButton, cancelButton;
   
   private CTextComponent m_textComp;
   
   private boolean m_constructed = false;
   static final long serialVersionUID = 9064392811609295628L;
   
   /**
    * Create the search dialog
    * 
    * @param parent
    */
   public TextSearchDialog(Frame parent, CTextComponent textComp) {
      super(parent);
      // 2 is the value WindowConstants uses for dispose-on-close.
      setDefaultCloseOperation(2);
      setResizable(false);
      setVisible(false);
      setModal(true);      
      m_textComp = textComp;
   }
      
   public void show() {
      // Building on first show keeps construction cheap; m_constructed makes the build happen only
      // once.
      if ( !m_constructed ) {
         buildDialog();
      }
      super.show();   
   }

   private void buildDialog() {
      if ( m_constructed ) {
         return;
      }
      m_constructed = true;
      
      setTitle(localize("FIND"));
      // If building fails the error is reported, but the dialog is still packed and shown,
      // possibly incomplete.
      try {
         buildPanels();
      } catch (Exception e) {
         Messages.msg("Unable to build text search dialog", e);
      }
      pack();
      setLocationRelativeTo((Component) m_textComp);
   }
   
   /**
    * Constructs the dialog.
    *
    */
   protected void buildPanels() {
      // Main Panel
      CPanel findPanel = GUIFactory.createPanel();
      
      // Text Field Panel
      findPanel.setLayout(new BorderLayout(10, 10));
      
      fieldLabel = createLabel("FINDWHAT_");
      findPanel.add((Component) fieldLabel, BorderLayout.WEST);
      
      textField = createTextField();
      textField.setPreferredSize(new Dimension(100, 25));
      findPanel.add((Component) textField, BorderLayout.CENTER);

      // CheckBox Panel
      CPanel checkBoxPanel = GUIFactory.createPanel();
      checkBoxPanel.setLayout(new StackLayout(1, 0, 10, 10));
      matchWholeCheckBox = createCheckBox("MATCHWHOLE");
      matchCaseCheckBox = createCheckBox("MATCHCASE");
      checkBoxPanel.add((Component) matchWholeCheckBox);
      checkBoxPanel.add((Component) matchCaseCheckBox);
      
      // Create a border shared by the check boxes
      CBevelBorder checkBoxBorder = GUIFactory.createBevelBorder(1, 
            Color.lightGray, Color.darkGray);	 
      matchWholeCheckBox.setBorder(checkBoxBorder);
      matchCaseCheckBox.setBorder(checkBoxBorder);

      // Direction Panel
      CPanel dirPanel = GUIFactory.createPanel();
      dirPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 0));
      dirPanel.setBorder(GUIFactory.createTitledBorder(localize("DIRECTION")));
      
      CButtonGroup radioButtonGroup = GUIFactory.createButtonGroup();
  
      upRadioButton = createRadioButton("UP", radioButtonGroup);
      dirPanel.add((Component) upRadioButton);
      
      downRadioButton = createRadioButton("DOWN", radioButtonGroup);
      dirPanel.add((Component) downRadioButton);
      downRadioButton.setSelected(true);
      
      // Check boxes and direction panels
      CPanel middlePanel = GUIFactory.createPanel();
      middlePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
      // FlowLayout ignores these BorderLayout constraints; the order of addition decides
      // placement, so the check boxes come first.
      middlePanel.add((Component) checkBoxPanel, BorderLayout.EAST);
      middlePanel.add((Component) dirPanel, BorderLayout.WEST);
      
      // Create a sub panel, in which put all the components.
      CPanel subPanel = GUIFactory.createPanel();
      subPanel.setLayout(new BorderLayout(10, 10));
      subPanel.add((Component) findPanel, BorderLayout.NORTH);
      subPanel.add((Component) middlePanel, BorderLayout.CENTER);

      CPanel dlgPanel = getCenterPanel();
      
      dlgPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
      dlgPanel.setLayout(new BorderLayout(10, 10));
      dlgPanel.add((Component) subPanel, BorderLayout.CENTER);
      
      buildButtons();
   }

   /**
    * creates the Next/Cancel buttons for the dialog
    *
    */   
   private void buildButtons() 
   {
      CPanel buttonPanel = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
      buttonPanel.setBorder(null);
      nextButton = createButton("NEXT");
      buttonPanel.add((Component) nextButton);
      cancelButton = createButton("CANCEL");
      buttonPanel.add((Component) cancelButton);
   
      // Add the button panel to the center panel
      getCenterPanel().add((Component) buttonPanel, BorderLayout.EAST);
   }   

   /**
    * private helper function to simplify the creation of labels
    * @param txt  suffix of the identifying string from the Resources
    * @return The created label
    */   
   private CLabel createLabel(String txt)
   {
      CLabel lab = GUIFactory.createLabel();
      lab.setText(localize(txt));
      return lab;
   }
   
   /**
    * private helper function to simplify the creation of text fields
    * @return The created text field
    */   
   private CTextField createTextField()
   {
      CTextField tf = GUIFactory.createTextField();
      tf.addActionListener(this);
      return tf;      
   }
   
   /**
    * private helper function to simplify the creation of buttons
    * @param txt  suffix of the identifying string from the Resources
    * @return The created button
    */   
   private CButton createButton(String txt)
   {
      CButton b = GUIFactory.createButton();
      setButtonText(b, txt);
      b.addActionListener(this);
      return b;      
   }

   /**
    * private helper function to simplify the creation of check boxes
    * @param txt  suffix of the identifying string from the Resources
    * @return The created check box
    */   
   private CCheckBox createCheckBox(String txt)
   {
      CCheckBox cb = GUIFactory.createCheckBox();
      setButtonText(cb, txt);
      return cb;      
   }
   
   /**
    * private helper function to simplify the creation of radio buttons.
    * it automatically adds the created radio button to an existing button group.
    * Instead of having to add the radio buttons separately.
    * @param txt  suffix of the identifying string from the Resources
    * @param radioButtonGroup the button group to add the button to.
    * @return The created radio button
    */   
   private CRadioButton createRadioButton(String txt, CButtonGroup radioButtonGroup)
   {
      CRadioButton rb = GUIFactory.createRadioButton();
      setButtonText(rb, txt);
      radioButtonGroup.add(rb);
      return rb;      
   }

   /**
    * Sets the text and mnemonic for a button - or checkbox or radio button
    * @param b The button to set text and mnemonic on
    * @param txt The suffix for the string in the resource bundle
    */
   private void setButtonText(CAbstractButton b, String txt) {
      String[] strs = getTextAndMnemonic(txt);
      b.setText(strs[0]);
      // Takes the first character of the mnemonic string; String concatenation turns even a null
      // result into "null", so there is always at least one character.
      b.setMnemonic(strs[1].charAt(0));
   }
   
   /**
    * gets the text and mnemonic strings for the specified suffix
    * from the resource bundle.
    * 
    * @param txt the suffix 
    * @return an array of strings - first is text, second is mnemonic.
    */
   private String[] getTextAndMnemonic(String txt) {
      String loctxt = localize(txt);
      // The localized string is split by Resources into a label and a mnemonic; if no label comes
      // back, the raw key is shown.
      String text = Resources.getText(loctxt);
      if (text == null) {
         text = txt;
      }
      String mnemonic = Resources.getMnemonic(loctxt) + "";
      String[] strs = new String[2];
      strs[0] = text;
      strs[1] = mnemonic;
      return strs;
   }
   
   private CPanel getCenterPanel() {
      // Created once and shared by buildPanels and buildButtons; the layout of the content pane is
      // set only at that time.
      if(centerPanel == null) {
         centerPanel = GUIFactory.createPanel();
         centerPanel.setLayout(new BorderLayout(10, 10));
        
         getContentPane().setLayout(new BorderLayout(0, 0));
         getContentPane().add((Component) centerPanel, BorderLayout.CENTER);
      }
      return centerPanel;
   }
   
   private String localize(String str) {
      String localized = Resources.loadMrkDialogString(str);
      if(localized == null)
         localized = str;
      return localized;
   }
   
   private String getSearchText() {
      return textField.getText();
   }
   
   private boolean isMatchWhole() {
      return matchWholeCheckBox.isSelected();
   }
   
   private boolean isIgnoreCase() {
      // The check box asks to match case, so its value is inverted for the search.
      return !matchCaseCheckBox.isSelected();
   }
   
   private boolean isSearchDown() {
      return downRadioButton.isSelected();
   }
   
   private void doSearch() {
      String searchText = getSearchText();
      // Empty or blank input does nothing and shows no "not found" message.
      if ((searchText == null) || (searchText.trim().equals(""))) {
         return;
      }
      boolean found = findText(getSearchText(), isMatchWhole(), isIgnoreCase(), isSearchDown() );
      
      if (!found) {
         showError("STRNOTFOUND");
      }
   }

   private void showError(String localKeyStr){
      if(localKeyStr != null) {
         String text = localize(localKeyStr);
         GUIFactory.createOptionPane().showMessageDialog(this, text, Resources.loadFrameString("JVUE_SHORTNAME"), 2);
      }
   }
   
   /**
    * Find text in the text component.
    * 
    * @param text
    * @param matchWhole
    * @param ignoreCase
    * @param forward
    */
   private boolean findText(String text, 
                           boolean    matchWhole, 
                           boolean    ignoreCase, 
                           boolean    forward) {
      String entireText = m_textComp.getText();

      if ((text == null) || text.trim().equals("")) {
         return false;
      }
      // Without a selection the search starts at the caret.
      int startPosition = m_textComp.getCaretPosition();
      String selText = m_textComp.getSelectedText();
      if ((selText != null) && !selText.trim().equals("")) {
         if (forward) {
            // With a selection, a forward search starts after it, so pressing Next again finds the
            // following match instead of the same one.
            startPosition = m_textComp.getSelectionEnd();
         } else {
            // A backward search starts one before the selection; a selection at 0 gives -1, and
            // Util.find receives that value.
            startPosition = m_textComp.getSelectionStart() - 1;
         }
      }
      int pos = Util.find(entireText, startPosition, text, matchWhole, ignoreCase, forward);
      boolean found = false;
      if (pos != -1) {
         found = true;
         // Selects the match so the next search continues from it; the length is that of the
         // search text as entered.
         m_textComp.select(pos, pos+text.length());
      }
      return found;
   }   
   
   /**
    * Event handler for button clicks
    */
   public final void actionPerformed(ActionEvent ev) {
      Object source = ev.getSource();
      // Enter in the text field also fires an action event, but it comes from the field, not from
      // a button, so it matches neither branch.
      if ( source == nextButton ) {
         doSearch();
      } else if ( source == cancelButton ) {
         close();
      }
   }
}
