/*
 * Shows one sign-off record (author, creation date and modification date) with an action button
 * whose label and effect depend on an integer state. The constructor stores the state and labels
 * every component from localized dialog strings. The layout and button listeners are built only
 * when show() runs, so the author, date and history setters can be called between construction and
 * show. Pressing the action button moves the state forward and closes the dialog, and the caller
 * then reads the outcome through getState(). The history button opens a SignOffHistoryDialog on
 * the stored history text.
 */
package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SignOffDialog extends MarkupDialog implements ActionListener {
   /**
    * STATE_NEW is -1, so the stored states run 0 to 2. With any other value, updateLabels matches
    * no case and leaves the author, modification-date and action labels blank, and the action
    * button closes the dialog without changing the state.
    */
   public static final int STATE_NEW = -1;
   public static final int STATE_APPROVED = 0;
   public static final int STATE_RESCINDED = 1;
   public static final int STATE_DROPPED = 2;
   
   /**
    * Both date fields use a 12-hour clock (hh) with an AM/PM marker and a zone name, so hour 14
    * shows as 02 followed by PM.
    */
   private final static String DATE_FORMAT = "yyyy/MM/dd, hh:mm:ss a z";
   
   // Components
   private CLabel m_authorLabel = GUIFactory.createLabel();
   private CLabel m_creationDateLabel = GUIFactory.createLabel();
   private CLabel m_modificationDateLabel = GUIFactory.createLabel();
   private CTextField m_authorTF = GUIFactory.createTextField();
   private CTextField m_creationDateTF = GUIFactory.createTextField();
   private CTextField m_modificationDateTF = GUIFactory.createTextField();
   private CButton m_historyButton = GUIFactory.createButton();
   private CButton m_actionButton = GUIFactory.createButton();
   private CButton m_cancelButton = GUIFactory.createButton();

   /**
    * This is also the value setAuthorName stores for null. The author text field stays empty until
    * setAuthorName is called, even though this default is set.
    */
   private String m_authorName = "Unknown";
   private int m_state;
   private String m_history = "";
   /**
    * Created lazily by getDateFormat and then shared by both date setters.
    */
   private SimpleDateFormat m_df = null;
   static final long serialVersionUID = 4006633250325294675L;

   /**
    * Creates a SignOff dialog of the specified state.
    * 
    * @param parent frame that owns the dialog
    * @param state state of the dialog
    */
   public SignOffDialog(Frame parent, int state) {
      super(parent, "SignOff");
      // The labels come from this constructor state only. A later setState call changes behaviour
      // but never relabels the components.
      setState(state);
      updateLabels(state);
      setLocationRelativeTo(parent);
   }

   /**
    * Builds the layout of the dialog and shows it.
    */
   public void show() {
      // The layout is built here, not in the constructor, so the state at show time decides which
      // buttons are enabled and wired.
      initLayout();
      super.show();
   }
   
   private void initLayout() {
      // Labels and fields are added in pairs, in the order author, creation date, modification
      // date.
      CPanel detailsPanel = GUIFactory.createPanel(
                  new StackLayout(2, 0, 10, 10));
      detailsPanel.setBorder(GUIFactory.createTitledBorder(localize("DETAILS")));
      
      m_authorTF.setEditable(false);
      m_creationDateTF.setEditable(false);
      m_creationDateTF.setColumns(20);
      m_modificationDateTF.setEditable(false);
      
      detailsPanel.add((Component) m_authorLabel);
      detailsPanel.add((Component) m_authorTF);
      detailsPanel.add((Component) m_creationDateLabel);
      detailsPanel.add((Component) m_creationDateTF);
      detailsPanel.add((Component) m_modificationDateLabel);
      detailsPanel.add((Component) m_modificationDateTF);
      
      CPanel buttonPanel = GUIFactory.createPanel(
                  new StackLayout(3, 5, 10, 10));
      buttonPanel.setBorder(null);
      buttonPanel.add((Component) m_historyButton);
      buttonPanel.add((Component) m_actionButton);
      buttonPanel.add((Component) m_cancelButton);
      
      CPanel contentPanel = GUIFactory.createPanel(
                  new StackLayout(1, 5, 10, 10));
      contentPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
      contentPanel.add((Component) detailsPanel);
      contentPanel.add((Component) buttonPanel);
      
      getContentPane().add((Component) contentPanel, "Center");
      pack();
      
      // A new sign-off has no history and cannot be cancelled.
      if(getState() == STATE_NEW) {
         m_historyButton.setEnabled(false);
         m_cancelButton.setEnabled(false);
      }
      else {
         // Listeners are attached only in this branch. In the new state, the history and cancel
         // buttons would stay inert even if enabled later.
         m_historyButton.addActionListener(this);
         m_cancelButton.addActionListener(this);
      }
      // The action button is wired in every state. Callers use setActionEnabled to block it
      // instead.
      m_actionButton.addActionListener(this);
   }

   /**
    * When one of the Buttons is clicked, this will appropriately set results and close the dialog.
    */ 
   public void actionPerformed(ActionEvent evt) {
      Object source = evt.getSource();
      
      if(source == m_historyButton) {
         // Reads m_history at click time, so a setHistory call made after show is still reflected.
         // Each click opens a fresh history dialog.
         SignOffHistoryDialog dlg = new SignOffHistoryDialog(getFrame(), localize("SIGNOFF_HISTORY"), m_history);
         dlg.show();
      }
      else if(source == m_actionButton) {
         switch(getState()) {
            case STATE_NEW:
               // Change to approved.
               setState(STATE_APPROVED);
               break;
            case STATE_APPROVED:
               // Change to rescinded.
               setState(STATE_RESCINDED);
               break;
            case STATE_DROPPED:
            case STATE_RESCINDED:
               // Change to approved.
               setState(STATE_APPROVED);
               break;
         }
         // The dialog closes after every state change, so it never shows the new labels. For
         // example, an approved dialog returns STATE_RESCINDED from getState() after the click.
         close();
      }
      else if(source == m_cancelButton) {
         // Cancel leaves m_state at its constructed value, which is how a caller tells it apart
         // from the action button.
         close();
      }
   }
   
   /**
    * Null becomes "Unknown". The field and the text box are updated together, so getAuthorName
    * always matches what is shown.
    */
   public final void setAuthorName(String authorName) {
      if(authorName == null)
         m_authorName = "Unknown";
      else
         m_authorName = authorName;
      m_authorTF.setText(m_authorName);
   }
   
   public final String getAuthorName() {
      return m_authorName;
   }
   
   public void setCreationDate(long time) {
      // The value is milliseconds since the epoch, as java.util.Date expects, and is rendered with
      // DATE_FORMAT.
      Date date = new Date(time);
      m_creationDateTF.setText(getDateFormat().format(date));
   }
   
   public void setModificationDate(long time) {
      Date date = new Date(time);
      m_modificationDateTF.setText(getDateFormat().format(date));
   }
   
   private DateFormat getDateFormat() {
      if(m_df == null) {
         m_df = new SimpleDateFormat(SignOffDialog.DATE_FORMAT);
      }
      return m_df;
   }
   
   /**
    * @return the state this dialog is in: NEW, APPROVED, RESCINDED, or DROPPED
    */
   public int getState() {
      return m_state;
   }

   /**
    * @param state the state this dialog should be in
    */
   public void setState(int state) {
      // Changes only the stored value. Labels set by updateLabels and the button enabling done in
      // initLayout are not refreshed.
      m_state = state;
   }

   /**
    * @return the m_history String
    */
   public String getHistory() {
      return m_history;
   }

   /**
    * Sets the history.
    * @param history the history
    */
   public void setHistory(String history) {
      m_history = history;
   }

   /**
    * Sets the enabled state of the action button.
    * @param enabled true to enable the action button, false to disable it
    */
   public void setActionEnabled(boolean enabled) {
      // Works before or after show, because the button exists from construction.
      m_actionButton.setEnabled(enabled);
   }

   /**
    * Renames the Labels so they reflect the currently selected state of the dialog. 
    */
   private void updateLabels(int state) {
      // If the key is missing, the title stays "SignOff", as passed to the superclass constructor.
      String title = Resources.loadMrkDialogString("SIGNOFF");
      if (title != null) {
         setTitle(title);
      }
      
      switch(state) {
         case STATE_NEW:
            m_authorLabel.setText(localize("APPROVED_BY"));
            m_modificationDateLabel.setText(localize("APPROVED_ON"));
            m_actionButton.setText(localize("OK"));
            break;
         case STATE_APPROVED:
            m_authorLabel.setText(localize("APPROVED_BY"));
            m_modificationDateLabel.setText(localize("APPROVED_ON"));
            m_actionButton.setText(localize("RESCIND"));
            break;
         case STATE_RESCINDED:
            m_authorLabel.setText(localize("RESCINDED_BY"));
            m_modificationDateLabel.setText(localize("RESCINDED_ON"));
            m_actionButton.setText(localize("APPROVE"));
            break;
         case STATE_DROPPED:
            m_authorLabel.setText(localize("DROPPED_BY"));
            m_modificationDateLabel.setText(localize("DROPPED_ON"));
            m_actionButton.setText(localize("APPROVE"));
            break;
      }
      // The creation-date, history and cancel labels are the same in every state.
      m_creationDateLabel.setText(localize("DATE_CREATED"));
      
      m_historyButton.setText(localize("HISTORY"));
      m_cancelButton.setText(localize("CANCEL"));
   }

   private String localize(String key) {
      // A missing resource falls back to the key itself, so a missing "HISTORY" entry shows the
      // text "HISTORY".
      String str = Resources.loadMrkDialogString(key);
      if(str == null)
         str = key;
      return str;
   }
}
