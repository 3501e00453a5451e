/*
 * Edits one attribute value cell of the attributes dialog's table, choosing a widget from the
 * row's DMSAttributeSpec: a text field with a "..." button for multi-value specs, a text field
 * with a calendar button for date specs, a combo box when the spec has a pick list, and a plain
 * text field otherwise. The field activeEditor records which widget is in use, and both
 * getCellEditorValue and validateInput depend on it. Button clicks, Enter and date picks arrive
 * through actionPerformed or stateChanged. These write into the text field and then end the
 * table's editing through stopTableEditing, and date or number text must first pass validateInput.
 */
package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CDateChooser;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableCellEditor;
import com.melsanor.gui.CTextField;
import com.melsanor.markupbean.DMSAttributeSpec;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Date;
import java.util.EventObject;

class DMSAttributeCellEditor implements CTableCellEditor, ActionListener, CChangeListener {
  private CComboBox pickListCombo;
  private CTextField textField;
  private CButton calendarButton;
  private CButton multiValueButton;
  /**
   * Points at either textField or pickListCombo, and is reset to textField at the start of each
   * edit so that an earlier combo edit does not carry over to the next row.
   */
  private CComponent activeEditor;
  private DMSAttributeSpec spec;
  private final DMSAttributesDialog dialog;

  public DMSAttributeCellEditor(DMSAttributesDialog dialog) {
    super();
    this.dialog = dialog;
    
    textField = com.melsanor.gui.GUIFactory.createTextField();
    textField.setBorder(null);
    textField.addActionListener(this);
    activeEditor = textField;
  }
  
  public java.awt.Component getTableCellEditorComponent(CTable table, Object value, boolean isSelected, int row, int column) {
    Object comp = null;
    // The row indexes the dialog's attribute array directly, the same array the table model reads
    // by row.
    spec = dialog.getAttributes()[row];
    activeEditor = textField;
    if (spec.isMultiValue()) {
      // Each button is built once, when first needed, and reused for later rows, so its listener
      // is registered only once.
      if (multiValueButton == null) {
        multiValueButton = com.melsanor.gui.GUIFactory.createButton();
        multiValueButton.setText("...");
        multiValueButton.setBorder(com.melsanor.gui.GUIFactory.createEmptyBorder(new java.awt.Insets(3, 3, 3, 3)));
        multiValueButton.setMargin(null);
        multiValueButton.addActionListener(this);
      }
      textField.setText(value.toString());
      // A constrained multi-value spec can only be changed through the dialog that the button
      // opens.
      textField.setEditable(!spec.isConstrained());
      CPanel p = com.melsanor.gui.GUIFactory.createPanel(new java.awt.BorderLayout());
      p.add((Component) textField, java.awt.BorderLayout.CENTER);
      p.add((Component) multiValueButton, java.awt.BorderLayout.EAST);
      comp = p;
    } else if ("date".equalsIgnoreCase(spec.getValueType())) {
      if (calendarButton == null) {
        calendarButton = com.melsanor.gui.GUIFactory.createButton();
        calendarButton.setIcon(dialog.loadDialogIcon("CALENDAR_BUTTON"));
        calendarButton.setBorder(null);
        calendarButton.setMargin(null);
        calendarButton.addActionListener(this);
      }
      textField.setText(value.toString());
      textField.setEditable(true);
      CPanel p = com.melsanor.gui.GUIFactory.createPanel(new java.awt.BorderLayout());
      p.add((Component) textField, java.awt.BorderLayout.CENTER);
      p.add((Component) calendarButton, java.awt.BorderLayout.EAST);
      comp = p;
    } else {
      String [] items = spec.getPickList();
      // A spec with no pick list leaves comp null, so it falls through to the plain text field
      // below.
      if (items == null || items.length <= 0) {
        comp = null;
      } else {
        if (pickListCombo == null) {
          pickListCombo = com.melsanor.gui.GUIFactory.createComboBox();
          pickListCombo.addActionListener(this);
        } else {
          // The combo is shared between rows, so the previous row's items are cleared before this
          // row's pick list is loaded.
          pickListCombo.removeAllItems();
        }
        for (int i = 0; i < items.length; i ++) {
          pickListCombo.addItem("" + items[i]);
        }
        pickListCombo.setEditable(!spec.isConstrained());
        pickListCombo.setSelectedItem(value);
        if (pickListCombo.isEditable()) {
          // In an editable combo the current value is also put into the editor, so a value that is
          // not in the pick list still shows.
          pickListCombo.setEditorItem(value);
        }
        comp = pickListCombo;
        activeEditor = pickListCombo;
      }
    }
    if (comp == null) {
      textField.setText(value == null ? "" : value.toString());
      textField.setEditable(true);
      comp = textField;
    }
    return (Component) comp;
  }
  
  public Object getCellEditorValue() {
    if (activeEditor == pickListCombo) {
      return pickListCombo.getCSelectedItem();
    } else if (activeEditor == textField) {
      return textField.getText();
    }
    return textField.getText();
  }
  
  public boolean stopCellEditing() {
    // An editable combo may hold typed text that has not been committed yet. Firing its own action
    // makes it take that text as the selected item before the value is read.
    if (activeEditor == pickListCombo && pickListCombo.isEditable()) {

      // Let the combo commit changes.
      try {
        pickListCombo.actionPerformed(new ActionEvent(this, 0, ""));
      } catch (Throwable t) {
        // ignore.
      }
    }
    // The validation result is handed back, so a bad date or number is reported instead of being
    // stored.
    return validateInput();

  }//end stopCellEditing
  
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == multiValueButton) {
      MultiValueEditorDialog d = new MultiValueEditorDialog(dialog.getFrame(), dialog.localize("SELECT_VALUES"), spec.getPickList(), textField.getText(), spec.isConstrained());
      d.setLocationRelativeTo((Component) multiValueButton);
      d.show();
      if (d.getResult()) {
        String [] s = d.getSelectedValues();
        String x = "";
        // Joins the chosen values with "; " between them: {"a", "b", "c"} gives "a; b; c", a
        // single value gives "a", and a null array gives an empty string.
        for (int i = 0; s != null && i < s.length; i ++) {
          x += s[i];
          if ((s.length > 1) && (i < s.length - 1)) {
            x += "; ";
          }
        }//end for
        textField.setText(x);
      }
      // Editing stops whether the dialog was accepted or cancelled; on cancel the text field keeps
      // its old text.
      stopTableEditing(dialog.m_table);
    } else if (e.getSource() == calendarButton) {
      try {
        final CDateChooser c = com.melsanor.gui.GUIFactory.createDateChooser((Component) calendarButton);
        Date d = parseDate(textField.getText());
        if (d == null) {
          // Text that does not parse opens the chooser on today's date.
          d = new Date();
        }
        c.setDate(d);
        c.setChangeListener(this);
        java.awt.Dimension buttonSize = calendarButton.getPreferredSize();
        // Places the popup below the button with its right edge on the button's right edge. For
        // example, a 200-wide popup and a 20 by 18 button give an offset of (-180, 18).
        c.showPopup(-c.getPreferredSize().width + buttonSize.width, buttonSize.height);
      } catch(Exception x) {
        com.melsanor.util.Messages.debugMsg("Failed to parse date! " + textField.getText(), x);
      }
    } else if (e.getSource() == pickListCombo) {
      // Choosing a combo item ends editing at once; typed text in an editable combo is committed
      // later by stopCellEditing.
      stopTableEditing(dialog.m_table);
    } else if (e.getSource() == textField) {
      if (validateInput()) {
        stopTableEditing(dialog.m_table);
      }
    }
  }
  
  private boolean validateInput() {
    // Only the text field is checked; combo values pass unchecked.
    if (activeEditor == textField) {
      String t = spec.getValueType();

      if ("date".equalsIgnoreCase(t)) {
        // Empty text also fails here, because parseDate returns null when nothing can be parsed.
        Date d = parseDate(textField.getText());
        if (d == null) {
          showError(dialog.localize("ENTERDATE"));
          return false;
        }//end if DMS date string is not valid
        //Otherwise nothing to do.

      } else if ("number".equalsIgnoreCase(t)) {
        try {
          // Double.valueOf accepts forms such as "1e3" but rejects "12a" and empty text.
          Double d = Double.valueOf(textField.getText());
        } catch (java.lang.NumberFormatException e) {
          showError(dialog.localize("ENTERNUM"));
          return false;
        }
      }
    }//end if the text field is the active editor
    return true;
  }//end validateInput

  private void showError(String errorMsg) {
    com.melsanor.gui.GUIFactory.createOptionPane().showMessageDialog(dialog.getFrame(), errorMsg, com.melsanor.util.Resources.loadFrameString("JVUE_SHORTNAME"), 2);
    // Focus returns to the text field with the caret at the end of its selection, so the user can
    // correct the entry.
    if (!textField.hasFocus()) {
      textField.requestFocus();
      textField.setCaretPosition(textField.getSelectionEnd());
    }
  }
  
  /**
   * Called by the date chooser when a date is picked. It writes the date in the same short format
   * that parseDate reads, then ends editing.
   */
  public void stateChanged(EventObject e) {
    CDateChooser src = (CDateChooser) e.getSource();
    textField.setText(formatDate(src.getDate()));
    stopTableEditing(dialog.m_table);
  }
  
  private Object getEditingValue() {
    int row = dialog.m_table.getEditingRow();
    if (row >= 0) {
      int col = dialog.m_table.getEditingColumn();
      if (col >= 0) {
        dialog.m_model.getValueAt(row, col);
      }
    }
    return null;
  }
  
  private void stopTableEditing(CTable table) {
    try {
      int row = table.getEditingRow();
      if (row >= 0) {
        int col = table.getEditingColumn();
        if (col >= 0) {
          table.stopCellEditing(row, col);
        }
      }
    } catch(Exception x) {
      com.melsanor.util.Messages.debugMsg("Table is not editing!", x);
    }
  }
  
  private String formatDate(Date d) {
    // Uses the same short, locale-specific format as parseDate, so a formatted date parses back.
    return DateFormat.getDateInstance(java.text.DateFormat.SHORT, com.melsanor.util.Resources.getLocale()).format(d);
  }
  
  private Date parseDate(String txt) {
    try {
      // A null text throws here and ends in the catch, which returns null.
      txt = txt.trim();
      DateFormat df = DateFormat.getDateInstance(java.text.DateFormat.SHORT, com.melsanor.util.Resources.getLocale());
      ParsePosition pos = new ParsePosition(0);
      Date d = df.parse(txt, pos);
      if (pos.getErrorIndex() != -1) {
        d = null;
      }
      // Parsing stops at the first character it cannot use. Text with extra characters after a
      // valid date, such as a trailing word, is therefore rejected rather than cut short.
      if (pos.getIndex() < txt.length()) {
        d = null;
      }
      return d;
    } catch (Exception x) {
      com.melsanor.util.Messages.debugMsg("Invalid date!", x);
      return null;
    }
  }
}
