/*
 * Edits a print watermark: its text, the orientation chosen by three grouped radio buttons, and
 * its font. setProperties passes the watermark from PrintProperties to loadWatermark, which copies
 * it into the controls; updateProperties calls saveWatermark, which writes the controls back into
 * that same object. Until then the two combos and the font button change only the controls and the
 * font field. The combos append placeholder codes to the end of the text.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintProperties;
import com.melsanor.common.PrintWatermark;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.graphics2d.CFont;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTextScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class WatermarkPage extends PropertyPage implements ActionListener {
   private PrintWatermark watermark;
   private CComboBox textCombo;
   private CComboBox envCombo;
   private CScrollPane scrollPane;
   private CTextScrollPane textScrollPane;
   private CTextArea textArea;
   private CButton fontButton;
   private CRadioButton diagonalRadio;
   private CRadioButton horizontalRadio;
   private CRadioButton verticalRadio;
   private CPanel textPanel;
   private CPanel optionsPanel;
   private CPanel orientationPanel;
   private CButtonGroup orientationGroup;
   /**
    * Font shown in the text area and written back on save; only a confirmed font dialog or
    * loadWatermark replaces it.
    */
   private CFont font;

   WatermarkPage(VueBasicDialog dialog) {
      super(dialog);
      this.watermark = null;
      this.font = null;
      CPanel comboPanel = GUIFactory.createPanel(new StackLayout(1, 5, 5, 5));
      comboPanel.setBorder(null);
      CPanel fontPanel = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
      fontPanel.setBorder(null);
      this.scrollPane = GUIFactory.createScrollPane();
      this.textScrollPane = GUIFactory.createTextScrollPane();
      this.textPanel = GUIFactory.createPanel();
      this.optionsPanel = GUIFactory.createPanel(new BorderLayout(10, 10));
      this.orientationPanel = GUIFactory.createPanel(new StackLayout(3, 5, 10, 10));
      this.orientationGroup = GUIFactory.createButtonGroup();
      CTitledBorder textBorder = GUIFactory.createTitledBorder(" " + this.getDialog().getBundleString("WATERTEXT") + " ");
      CTitledBorder optionsBorder = GUIFactory.createTitledBorder(" " + this.getDialog().getBundleString("OPTIONS") + " ");
      CTitledBorder orientationBorder = GUIFactory.createTitledBorder("");
      this.textPanel.setBorder(textBorder);
      this.optionsPanel.setBorder(optionsBorder);
      this.orientationPanel.setBorder(orientationBorder);
      // Combo contents come from the dialog and from the environment; actionPerformed never
      // inserts entry 0 of either combo.
      this.textCombo = GUIFactory.createComboBox(((PrintDialog)this.getDialog()).getPlaceholders());
      this.textCombo.addActionListener(this);
      this.textCombo.setEditable(false);
      this.envCombo = GUIFactory.createComboBox(this.getEnvironmentVariables());
      this.envCombo.addActionListener(this);
      this.envCombo.setEditable(false);
      this.fontButton = this.getDialog().createButton("SETFONT");
      this.fontButton.addActionListener(this);
      this.diagonalRadio = GUIFactory.createRadioButton();
      this.diagonalRadio.setText(this.getDialog().getBundleString("DIAG"));
      this.diagonalRadio.setActionCommand(this.getDialog().getBundleString("DIAG"));
      this.orientationGroup.add(this.diagonalRadio);
      this.diagonalRadio.addActionListener(this);
      this.horizontalRadio = GUIFactory.createRadioButton();
      this.horizontalRadio.setText(this.getDialog().getBundleString("HORIZ"));
      this.horizontalRadio.setActionCommand(this.getDialog().getBundleString("HORIZ"));
      this.orientationGroup.add(this.horizontalRadio);
      this.horizontalRadio.addActionListener(this);
      this.verticalRadio = GUIFactory.createRadioButton();
      this.verticalRadio.setText(this.getDialog().getBundleString("VERT"));
      this.verticalRadio.setActionCommand(this.getDialog().getBundleString("VERT"));
      this.orientationGroup.add(this.verticalRadio);
      this.verticalRadio.addActionListener(this);
      this.textPanel.add((Component)this.textScrollPane);
      comboPanel.add((Component)this.textCombo);
      comboPanel.add((Component)this.envCombo);
      fontPanel.add((Component)this.fontButton);
      this.orientationPanel.add((Component)this.diagonalRadio);
      this.orientationPanel.add((Component)this.horizontalRadio);
      this.orientationPanel.add((Component)this.verticalRadio);
      this.optionsPanel.add((Component)this.orientationPanel, "South");
      this.optionsPanel.add((Component)fontPanel, "Center");
      this.optionsPanel.add((Component)comboPanel, "East");
      this.getPanel().add((Component)this.textPanel);
      this.getPanel().add((Component)this.optionsPanel);
      this.textArea = this.textScrollPane.getTextArea();
      this.textScrollPane.setPreferredSize(new Dimension(300, 228));
      this.textArea.requestFocus();
      this.textArea.setCaretPosition(0);
      this.textCombo.setMaximumRowCount(5);
      this.envCombo.setMaximumRowCount(5);
   }

   public String getTitle() {
      return this.getDialog().getBundleString("WATER");
   }

   /**
    * Only PrintProperties is accepted; other objects are ignored.
    */
   public void setProperties(Object properties) {
      if (properties instanceof PrintProperties) {
         this.loadWatermark(((PrintProperties)properties).getWatermark());
      }

   }

   public boolean validateProperties() {
      return true;
   }

   public void updateProperties() {
      this.saveWatermark();
   }

   /**
    * Each time the page is shown, it selects all text, puts the caret at the selection end and
    * gives focus to the text area.
    */
   public void selectNotify() {
      this.textArea.selectAll();
      this.textArea.setCaretPosition(this.textArea.getSelectionEnd());
      this.textArea.requestFocus();
   }

   public void loadWatermark(PrintWatermark watermark) {
      this.watermark = watermark;
      // Codes 0, 1 and 2 select diagonal, horizontal and vertical; any other code leaves the radio
      // selection as it was.
      switch(this.watermark.getOrientation()) {
      case 0:
         this.diagonalRadio.setSelected(true);
         break;
      case 1:
         this.horizontalRadio.setSelected(true);
         break;
      case 2:
         this.verticalRadio.setSelected(true);
      }

      // The stored text marks line breaks with %r, which become newlines for editing. Both combos
      // are reset to their first entry.
      this.textArea.setText(StringUtil.replace(this.watermark.getText(), "%r", "\n"));
      this.textCombo.setSelectedIndex(0);
      this.envCombo.setSelectedIndex(0);
      this.font = watermark.getFont();
      this.textArea.setFont((Font)this.font);
   }

   /**
    * Must follow loadWatermark, because it writes into the object stored there. A state with no
    * radio selected is saved as code 2, and carriage returns are removed from the text.
    */
   void saveWatermark() {
      if (this.diagonalRadio.isSelected()) {
         this.watermark.setOrientation(0);
      } else if (this.horizontalRadio.isSelected()) {
         this.watermark.setOrientation(1);
      } else {
         this.watermark.setOrientation(2);
      }

      this.watermark.setText(StringUtil.replace(this.textArea.getText(), "\r", ""));
      this.watermark.setFont(this.font);
   }

   public void actionPerformed(ActionEvent event) {
      Object source = event.getSource();
      if (source == this.fontButton) {
         // The font is replaced only if the dialog reports confirmation; a cancelled dialog keeps
         // the current font.
         FontDialog fontDialog = new FontDialog(this.getDialog().getFrame());
         fontDialog.setCFont(this.font);
         fontDialog.setOwner((Component)this.getPanel());
         fontDialog.center();
         fontDialog.show();
         if (fontDialog.isConfirmed()) {
            this.font = fontDialog.getCFont();
            this.textArea.setFont((Font)this.font);
         }
      } else {
         String item;
         if (source == this.textCombo) {
            // Choosing an entry other than the first appends "%" plus the part that
            // formatInsertion picks, then resets the combo to entry 0, which this handler ignores.
            if (this.textCombo.getSelectedIndex() != 0) {
               item = (String)this.textCombo.getCSelectedItem();
               this.textArea.setText(this.textArea.getText() + "%" + this.formatInsertion(item));
               this.textCombo.setSelectedIndex(0);
            }

            this.textArea.requestFocus();
         } else if (source == this.envCombo && this.envCombo.getSelectedIndex() != 0) {
            item = (String)this.envCombo.getCSelectedItem();
            // Environment names are appended wrapped as %Env{name}.
            this.textArea.setText(this.textArea.getText() + "%Env{" + item + "}");
            this.envCombo.setSelectedIndex(0);
         }
      }

   }

   /**
    * Picks the code to insert from its characters. If the second character is 'X', it takes the
    * span from one character before the first indexOf(60) match through the last indexOf(62)
    * match. If characters 1 to 3 read Env, it takes index 1 through the first indexOf(125) match.
    * Otherwise it takes only the second character, so "aBcd" gives "B". Unless the second
    * character is 'X', an entry needs at least four characters or substring throws.
    */
   private String formatInsertion(String item) {
      if (item.charAt(1) == 'X') {
         return item.substring(item.indexOf(60) - 1, item.lastIndexOf(62) + 1);
      } else {
         return item.substring(1, 4).equals("Env") ? item.substring(1, item.indexOf(125) + 1) : item.substring(1, 2);
      }
   }
}
