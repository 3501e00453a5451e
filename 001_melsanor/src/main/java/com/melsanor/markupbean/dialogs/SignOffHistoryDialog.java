/*
 * Displays a sign-off history string read-only in a scrolling text area, with one OK button that
 * closes the dialog. The constructor builds the whole layout at once and copies the history into
 * the text area then. Because of that, calling setHistory afterwards changes only the stored
 * field, not what is shown.
 */
package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class SignOffHistoryDialog extends MarkupDialog implements ActionListener {
   
   // Components
   private CTextArea m_textArea = GUIFactory.createTextArea();
   private CButton m_closeButton = GUIFactory.createButton();

   private String m_history = "";
   static final long serialVersionUID = 3410580292327058417L;

   /**
    * Creates a new SignOffHistory dialog.
    * 
    * @param parent frame that owns the dialog
    * @param title the dialog title
    * @param history the history string to display
    */
   public SignOffHistoryDialog(Frame parent, String title, String history) {
      super(parent, title);
      // Must be stored before buildLayout, which copies it into the text area.
      m_history = history;
      buildLayout();
      setLocationRelativeTo(parent);
   }
   
   protected void buildLayout() {
      CPanel textPanel = GUIFactory.createPanel(new BorderLayout(10, 10));
      textPanel.setBorder(null);
      
      m_textArea.setText(m_history);
      m_textArea.setAlignment(0);
      m_textArea.setEditable(false);
      
      CScrollPane area = GUIFactory.createScrollPane(m_textArea);
      // Fixes the viewport at 400 by 200 pixels for pack(), so long histories scroll instead of
      // growing the dialog.
      area.setPreferredSize(new Dimension(400, 200));
      
      textPanel.add((Component) area, "Center");
      
      CPanel buttonPanel = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
      buttonPanel.setBorder(null);
      m_closeButton.setText(localize("OK"));
      buttonPanel.add((Component) m_closeButton);
      
      CPanel contentPanel = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
      contentPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
      contentPanel.add((Component) textPanel);
      contentPanel.add((Component) buttonPanel);
      
      getContentPane().add((Component) contentPanel, BorderLayout.CENTER);

      pack();
      // The only listener here. Closing via the OK button is the sole action the dialog handles.
      m_closeButton.addActionListener(this);
   }

   public void actionPerformed(ActionEvent evt) {
      Object source = evt.getSource();
      
      if(source == m_closeButton) {
         close();
      }
   }
   
   public void setHistory(String history) {
      // Has no visible effect once the constructor has run, since the text area was filled in
      // buildLayout.
      m_history = history;
   }

   private String localize(String key) {
      // A missing resource falls back to the key, so the close button reads "OK" either way.
      String str = Resources.loadMrkDialogString(key);
      if(str == null)
         str = key;
      return str;
   }
}
