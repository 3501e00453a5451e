/*
 * Searches the text of a CTextComponent and selects the next match in either direction.
 * buildDialog creates the search field, the whole-word and case check boxes, and the up/down radio
 * pair. The NEXT button runs findNext, which reads those controls and passes them to
 * findAndSelect. findAndSelect starts from the caret, or from the edge of the current selection,
 * calls Util.find, and selects any hit so that the next press continues beyond it.
 */
package com.melsanor.clbaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CBevelBorder;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

public class FindDialog extends VueBasicDialog {
   private CLabel whatLabel = GUIFactory.createLabel();
   private CTextField searchField;
   private CCheckBox wholeWordCheck;
   private CCheckBox caseCheck;
   private CRadioButton upRadio;
   private CRadioButton downRadio;
   private CTextComponent textComponent;

   /**
    * The array order fixes the button indexes used in buttonAction: 0 is NEXT and 1 is CLOSE.
    */
   private static final String[] buttonLabels = { "NEXT", "CLOSE" };

   //=======================Type Constructor================//
   public FindDialog(VueFrame parent, CTextComponent text) {
      super(parent, "FIND", buttonLabels, null, false);
      // Closing the window frame disposes the dialog, so each search session needs a new instance.
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      // The target text component is stored after the superclass constructor; buildDialog never
      // uses it, and only findAndSelect reads it.
      textComponent = text;
   }

   //=======================Type Initialize components================//
   protected void buildDialog() {
      super.buildDialog();
      //create all  components
      CPanel lastPanel = GUIFactory.createPanel();
      lastPanel.setLayout(new BorderLayout(10, 10));

      whatLabel = createLabel("WHAT");
      lastPanel.add((Component) whatLabel, BorderLayout.WEST);

      searchField = addTextField(null, null, 0, 0, 0, 0, this);
      searchField.setPreferredSize(new Dimension(100, 25));

      lastPanel.add((Component) searchField, BorderLayout.CENTER);

      CPanel firstPanel = GUIFactory.createPanel();
      firstPanel.setLayout(new StackLayout(1, 0, 10, 10));

      wholeWordCheck = createCheckBox("WHOLE");
      caseCheck = createCheckBox("CASE");
      firstPanel.add((Component) wholeWordCheck);
      firstPanel.add((Component) caseCheck);

      wholeWordCheck.addActionListener(this);
      caseCheck.addActionListener(this);

      CPanel upDownPanel = createTitledPanel("DIRECTION");
      upDownPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 0));

      CButtonGroup grp = GUIFactory.createButtonGroup();
      String temp = getBundleString("UP");
      upRadio = addRadioButton(null, Resources.getText(temp), Resources.getMnemonic(temp), 0, 0, 0, 0, grp, null);
      upDownPanel.add((Component) upRadio);
      temp = getBundleString("DOWN");
      downRadio = addRadioButton(null, Resources.getText(temp), Resources.getMnemonic(temp), 0, 0, 0, 0, grp, null);
      upDownPanel.add((Component) downRadio);
      // Down is the default, so isSearchDown is true until the user picks Up; the shared button
      // group keeps only one of the two selected.
      downRadio.setSelected(true);

      CPanel directionPanel = GUIFactory.createPanel();
      directionPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
      directionPanel.add((Component) firstPanel, BorderLayout.EAST);
      directionPanel.add((Component) upDownPanel, BorderLayout.WEST);

      CPanel clientPanel = GUIFactory.createPanel();
      clientPanel.setLayout(new BorderLayout(10, 10));
      clientPanel.add((Component) lastPanel, BorderLayout.NORTH);
      clientPanel.add((Component) directionPanel, BorderLayout.CENTER);
      CBevelBorder loweredBorder = GUIFactory.createBevelBorder(BevelBorder.LOWERED, Color.lightGray, Color.darkGray);
      wholeWordCheck.setBorder(loweredBorder);
      caseCheck.setBorder(loweredBorder);
      addCenterComponent(clientPanel);
   }

   //=======================Service Methods================//
   private String getSearchText() {
      return searchField.getText();
   }

   private boolean isWholeWord() {
      return wholeWordCheck.isSelected();
   }

   private boolean isIgnoreCase() {
      // The check box means "match case", so ignore-case is its negation: when it is cleared, the
      // search is case-insensitive.
      return !caseCheck.isSelected();
   }

   private boolean isSearchDown() {
      return downRadio.isSelected();
   }

   private void findNext() {
      String searchTxt = getSearchText();
      // Empty or whitespace-only search text does nothing and shows no message.
      if (searchTxt != null && !searchTxt.trim().equals("")) {
         if ( !findAndSelect(getSearchText(), isWholeWord(), isIgnoreCase(), isSearchDown())) {
            showMessage("STRNOTFOUND");
         }
      }
   }

   private boolean findAndSelect(String key, boolean wholeWord, boolean ignoreCase, boolean highlightNext) {
      String mainText = textComponent.getText();
      if (key != null && !key.trim().equals("")) {
         // With no selection, the search starts at the caret.
         int startIndex = textComponent.getCaretPosition();
         String selectedText = textComponent.getSelectedText();
         if (selectedText != null && !selectedText.trim().equals("")) {
            // Example: with a selection from 10 to 15, searching down starts at 15 so the current
            // match is skipped, and searching up starts at 9 so the backward search begins before
            // it.
            startIndex = highlightNext ? textComponent.getSelectionEnd() : textComponent.getSelectionStart() - 1;
         }
         
         // A result of -1 means no match, and the method then returns false so that findNext
         // reports it.
         int position = Util.find(mainText, startIndex, key, wholeWord, ignoreCase, highlightNext);
         boolean search = false;
         if (position != -1) {
            search = true;
            // The selection spans key.length() characters from the hit, which also fits
            // case-insensitive matches; the selection's end becomes the start of the next downward
            // search.
            textComponent.select(position, position + key.length());
         }
         return search;
      }
      
      return false;
   }

   //=======================Event methods================//
   public void buttonAction(int index) {
      // Only these two indexes are handled, and any other index is ignored.
      switch (index) {
         case 0: {
            findNext();
            break;
         }
         case 1: {
            close();
         }
      }
   }
}
