/*
 * Edits named pen tables that give each of 256 color indexes a line thickness, shown as one list
 * row per index. setProperties hands a PrintPenSettings to loadPenSettings, which fills the pen
 * combo and calls loadPen to parse the selected pen's "index=thickness" text into rows.
 * buildPenText turns the rows back into that text, and savePenSettings, called from
 * updateProperties, writes it back together with the units choice. The rows held in penData and
 * penList are a working copy: the buttons, the units combo and double-clicks change rows, while
 * save, save-as and delete change the stored pens at once. unitsMode records which units the rows
 * currently show, so that switching units converts them once.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintPenSettings;
import com.melsanor.common.PrintProperties;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.COptionPane;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.StringTokenizer;

class PenSettingsPanel extends PropertyPage implements ActionListener, MouseListener, ItemListener, CListSelectionListener {
   private PrintPenSettings penSettings;
   private String defaultPenName;
   private CComboBox penCombo;
   private CButton saveButton;
   private CButton saveAsButton;
   private CButton deleteButton;
   private CScrollPane penScrollPane;
   private CList penList;
   private CButton modifyButton;
   private CButton resetButton;
   private CComboBox unitsCombo;
   private CLabel colorIndexLabel;
   private CLabel thicknessLabel;
   private CLabel convertUnitsLabel;
   private CPanel currentPenPanel;
   private CPanel fromToPanel;
   private CPanel thicknessPanel;
   private final String padding = "                                ";
   /**
    * Row strings as last set on penList. setThickness edits them in place and pushes the whole
    * array back, so they must stay in step with the list contents.
    */
   private String[] penData;
   /**
    * Units code of the values now shown in the rows: 1 for the first units entry, 2 for the
    * second. Starts at 1, and onUnitsChanged compares it with the combo to decide whether to
    * convert the rows.
    */
   private int unitsMode;
   /**
    * Position of the last double-click that opened the thickness dialog; mouseClicked ignores a
    * double-click at the same position.
    */
   private Point lastClickPoint;

   PenSettingsPanel(VueBasicDialog dialog) {
      super(dialog);
      this.penSettings = null;
      this.penData = null;
      this.unitsMode = 1;
      this.lastClickPoint = null;
      this.penScrollPane = GUIFactory.createScrollPane();
      this.penList = GUIFactory.createList();
      this.defaultPenName = dialog.getString("DEFAULT_PEN");
      this.currentPenPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
      this.fromToPanel = GUIFactory.createPanel(new BorderLayout());
      this.thicknessPanel = GUIFactory.createPanel(new StackLayout(2, 8, 25, 10));
      this.getPanel().setLayout(new StackLayout(1, 5, 10, 10));
      CPanel buttonPanel = GUIFactory.createPanel(new StackLayout(3, 5, 5, 5));
      buttonPanel.setBorder(null);
      CPanel modifyPanel = GUIFactory.createPanel(new StackLayout(2, 0, 5, 5));
      modifyPanel.setBorder(null);
      CPanel headerPanel = GUIFactory.createPanel(new StackLayout(2, 0, 25, 5));
      headerPanel.setBorder(null);
      CPanel unitsPanel = GUIFactory.createPanel(new StackLayout(2, 0, 5, 5));
      unitsPanel.setBorder(null);
      CTitledBorder currentPenBorder = GUIFactory.createTitledBorder(" " + this.getString("CURRENT_PEN_SETTING") + " ");
      CTitledBorder fromToBorder = GUIFactory.createTitledBorder(" " + this.getString("FROM_TO") + " ");
      CTitledBorder thicknessBorder = GUIFactory.createTitledBorder(" " + this.getString("PEN_THICKNESS") + " ");
      this.currentPenPanel.setBorder(currentPenBorder);
      this.fromToPanel.setBorder(fromToBorder);
      this.thicknessPanel.setBorder(thicknessBorder);
      this.penCombo = GUIFactory.createComboBox();
      this.penCombo.setEditable(false);
      this.saveButton = this.getDialog().createButton("SAVE");
      this.saveButton.addActionListener(this);
      this.saveAsButton = this.getDialog().createButton("SAVE_AS");
      this.saveAsButton.addActionListener(this);
      this.deleteButton = this.getDialog().createButton("DELETE");
      this.deleteButton.addActionListener(this);
      this.modifyButton = this.getDialog().createButton("MODIFY");
      this.modifyButton.addActionListener(this);
      this.resetButton = this.getDialog().createButton("RESET");
      this.resetButton.addActionListener(this);
      this.unitsCombo = GUIFactory.createComboBox();
      this.unitsCombo.addActionListener(this);
      this.unitsCombo.setEditable(false);
      this.colorIndexLabel = this.getDialog().createLabel("COLOR_INDEX");
      this.thicknessLabel = this.getDialog().createLabel("THICKNESS");
      this.convertUnitsLabel = this.getDialog().createLabel("CONVERT_UNITS");
      buttonPanel.add((Component)this.saveButton);
      buttonPanel.add((Component)this.saveAsButton);
      buttonPanel.add((Component)this.deleteButton);
      this.currentPenPanel.add((Component)this.penCombo, "North");
      this.currentPenPanel.add((Component)buttonPanel, "Center");
      headerPanel.add((Component)this.colorIndexLabel);
      headerPanel.add((Component)this.thicknessLabel);
      this.fromToPanel.add((Component)headerPanel, "Center");
      this.fromToPanel.add((Component)this.penScrollPane, "South");
      unitsPanel.add((Component)this.convertUnitsLabel);
      unitsPanel.add((Component)this.unitsCombo);
      modifyPanel.add((Component)this.modifyButton);
      modifyPanel.add((Component)this.resetButton);
      this.thicknessPanel.add((Component)modifyPanel);
      this.thicknessPanel.add((Component)unitsPanel);
      this.getPanel().add((Component)this.currentPenPanel);
      this.getPanel().add((Component)this.fromToPanel);
      this.getPanel().add((Component)this.thicknessPanel);
      // Entry order matters: index 0 means the first units and any other index the second, which
      // onUnitsChanged, loadPen and savePenSettings all rely on.
      this.unitsCombo.addItem(this.getString("INCHES"));
      this.unitsCombo.addItem(this.getString("MMS"));
      this.penScrollPane.setPreferredSize(new Dimension(180, 120));
      this.penScrollPane.setViewportView((Component)this.penList);
      // Several rows may be selected; setThickness and therefore the modify and reset buttons act
      // on every selected row.
      this.penList.setSelectionMode(2);
      this.penList.addListSelectionListener(this);
      this.penList.addMouseListener(this);
      this.penCombo.addItemListener(this);
   }

   public String getTitle() {
      return this.getString("PEN_SETTINGS");
   }

   /**
    * Accepts either the whole print properties or a pen settings object directly; anything else is
    * ignored and the page keeps its previous state.
    */
   public void setProperties(Object properties) {
      if (properties instanceof PrintProperties) {
         this.loadPenSettings(((PrintProperties)properties).getPenSettings());
      } else if (properties instanceof PrintPenSettings) {
         this.loadPenSettings((PrintPenSettings)properties);
      }

   }

   public boolean validateProperties() {
      return true;
   }

   public void updateProperties() {
      this.savePenSettings();
   }

   public void selectNotify() {
   }

   /**
    * Replaces the shown state with settings. The default pen name is appended to the combo if the
    * stored pens lack it, so the combo is never empty. If no pen is selected or its text is
    * missing, every row shows DEFAULT and the combo keeps whatever selection the refill gave it.
    */
   private void loadPenSettings(PrintPenSettings settings) {
      this.penSettings = settings;
      this.penCombo.removeAllItems();
      boolean hasDefaultPen = false;
      Enumeration penNames = this.penSettings.getPenNames();

      while(penNames.hasMoreElements()) {
         String penName = (String)penNames.nextElement();
         this.penCombo.addItem(penName);
         hasDefaultPen = hasDefaultPen || penName.equals(this.defaultPenName);
      }

      if (!hasDefaultPen) {
         this.penCombo.addItem(this.defaultPenName);
      }

      String selectedPen = this.penSettings.getSelectedPen();
      String penText = null;
      if (selectedPen != null && !selectedPen.equals("")) {
         penText = this.penSettings.getPenByName(selectedPen);
      }

      if (penText != null) {
         this.penCombo.setSelectedItem(selectedPen);
         this.loadPen(penText);
      } else {
         this.loadPen("");
      }

      // The stored units index drives the combo; onUnitsChanged then converts the rows only if
      // unitsMode differs from the new choice. Modify and reset start disabled until a row is
      // selected.
      this.unitsCombo.setSelectedIndex(settings.getUnits());
      this.onUnitsChanged();
      this.modifyButton.setEnabled(false);
      this.resetButton.setEnabled(false);
   }

   // Fills the list with one row per color index from "index=thickness" pairs separated by commas.
   private void loadPen(String penText) {
      // Row i stands for color index i from 0 to 255. An index in the pen text must be an integer
      // in that range, or the parse or the array store below throws.
      String[] entries = new String[256];
      StringTokenizer tokenizer = new StringTokenizer(penText, ",");
      String defaultText = this.getString("DEFAULT");

      String[] stored = new String[entries.length];

      while(tokenizer.hasMoreTokens()) {
         String token = tokenizer.nextToken();
         // 61 is '='. A token without it leaves its row at DEFAULT.
         int separator = token.indexOf(61);
         if (separator != -1) {
            stored[Integer.parseInt(token.substring(0, separator).trim())] = token.substring(separator + 1).trim();
         }
      }

      for(int index = 0; index < entries.length; ++index) {
         String thickness = defaultText;
         if (stored[index] != null) {
            thickness = stored[index];
            // Stored values are in units code 1; when the second units entry is shown they are
            // converted for display, so the rows always hold the units on screen.
            if (this.unitsCombo.getSelectedIndex() != 0) {
               thickness = this.convertUnits(thickness, 1, 2);
            }
         }

         Integer indexValue = new Integer(index);
         // A row is the index, then padding shortened by two spaces per digit of the index, then
         // the thickness: row 7 drops 2 spaces and row 255 drops 6, keeping the thickness column
         // roughly aligned. buildPenText finds the thickness again after the last run of six
         // spaces.
         entries[index] = index + "                                ".substring(indexValue.toString().length() * 2) + thickness;
      }

      this.penList.setListData(entries);
      this.penData = entries;
   }

   /**
    * Writes the rows into the settings three ways: a 256-value thickness array, the selected pen
    * name, and the pen text stored under that name, converted to units code 1 when the second
    * units entry is active. The default pen is written here too, although its save button is
    * disabled.
    */
   private void savePenSettings() {
      this.penSettings.setPen(this.getPenThicknesses());
      String selectedPen = (String)this.penCombo.getCSelectedItem();
      this.penSettings.setSelectedPen(selectedPen);
      int units = this.unitsCombo.getSelectedIndex();
      if (selectedPen != null) {
         this.penSettings.putPen(selectedPen, this.buildPenText(units != 0));
      }

      this.penSettings.setUnits(units);
   }

   public void actionPerformed(ActionEvent event) {
      Object source = event.getSource();
      if (source == this.saveButton) {
         this.saveCurrentPen();
      } else if (source == this.saveAsButton) {
         this.saveAsNewPen();
      } else if (source == this.deleteButton) {
         this.deletePen();
      } else if (source == this.unitsCombo) {
         this.onUnitsChanged();
      } else if (source == this.modifyButton) {
         this.showThicknessDialog();
      } else if (source == this.resetButton) {
         // Reset writes the localized DEFAULT text into the selected rows, which buildPenText then
         // leaves out of the pen text.
         this.setThickness(this.getString("DEFAULT"));
      }

   }

   /**
    * Fired when the combo selection changes. The rows are reloaded from the stored text, so row
    * edits that were not saved for the previous pen are dropped. The default pen gets save and
    * delete disabled.
    */
   public void itemStateChanged(ItemEvent event) {
      if (event.getSource() == this.penCombo) {
         Object selectedItem = this.penCombo.getCSelectedItem();
         if (selectedItem == null) {
            return;
         }

         String penText = this.penSettings.getPenByName((String)selectedItem);
         if (penText != null) {
            this.loadPen(penText);
         } else {
            this.loadPen("");
         }

         if (selectedItem.equals(this.defaultPenName)) {
            this.saveButton.setEnabled(false);
            this.deleteButton.setEnabled(false);
         } else {
            this.saveButton.setEnabled(true);
            this.deleteButton.setEnabled(true);
         }
      }

   }

   private void onUnitsChanged() {
      // Combo index 0 maps to code 1 and any other index to code 2. Example: switching to the
      // second entry while the rows show code 1 builds text without conversion, and loadPen
      // converts it to code 2 because the combo now shows the second entry; switching back
      // converts the rows to code 1 inside buildPenText, and loadPen leaves them as they are.
      int mode = this.unitsCombo.getSelectedIndex() == 0 ? 1 : 2;
      if (this.unitsMode != mode) {
         this.unitsMode = mode;
         this.loadPen(this.buildPenText(mode == 1));
      }

      this.unitsCombo.hidePopup();
   }

   private void showThicknessDialog() {
      COptionPane optionPane = GUIFactory.createOptionPane();
      // The value is taken in the units currently shown; a cancelled or blank input changes
      // nothing.
      String input = optionPane.showInputDialog(this.getDialog().getOwnerComponent(), this.getString("ENTER_THICKNESS"), this.getString("MODIFY_THICKNESS"), 3);
      if (input != null && !input.trim().equals("")) {
         try {
            double thickness = Util.parseDouble(input);
            // Parsing and reformatting store the number in Profile's format rather than as typed;
            // a non-numeric entry shows a message and leaves the rows unchanged.
            input = Profile.formatDouble(thickness);
         } catch (Exception e) {
            Messages.debugMsg(" wrong type of thickness. expected int or double");
            optionPane.showMessageDialog(this.getDialog().getOwnerComponent(), this.getString("ASKNUMERIC"), Resources.loadFrameString("JVUE_SHORTNAME"), 2);
            return;
         }

         this.setThickness(input);
      }
   }

   private void setThickness(String thickness) {
      // Rebuilds only the selected rows with the same padding rule as loadPen, sets the whole list
      // again, then restores the selection so that the same rows stay selected.
      int[] selectedIndices = this.penList.getSelectedIndices();
      if (selectedIndices != null) {
         for(int i = 0; i < selectedIndices.length; ++i) {
            this.penData[selectedIndices[i]] = selectedIndices[i] + "                                ".substring(new Integer(selectedIndices[i]).toString().length() * 2) + thickness;
         }
      }

      this.penList.setListData(this.penData);
      this.penList.setSelectedIndices(selectedIndices);
   }

   /**
    * Converts a thickness between units codes through Util.translateUnits. A value that does not
    * parse, such as the DEFAULT text, is returned unchanged.
    */
   public String convertUnits(String value, int fromUnits, int toUnits) {
      try {
         double converted = Profile.parseDouble(value);
         converted = Util.translateUnits(converted, 600, fromUnits, toUnits);
         value = Profile.formatDouble(converted);
      } catch (Exception e) {
         Messages.debugMsg(" unsuccessful Double creation on new pen units setting");
      }

      return value;
   }

   private String getPenText() {
      return this.buildPenText(true);
   }

   /**
    * Turns the rows back into comma-terminated "index=thickness" pairs and skips DEFAULT rows: row
    * 3 at 0.5 and row 9 at 2 give "3=0.5,9=2,". Returns an empty string unless the list holds
    * exactly 256 rows. With convertToInches set, values go from code 2 to code 1.
    */
   private String buildPenText(boolean convertToInches) {
      StringBuffer buffer = new StringBuffer();
      Object[] values = this.penList.getValues();
      if (values != null && values.length == 256) {
         String defaultText = this.getString("DEFAULT");

         for(int index = 0; index < values.length; ++index) {
            String entry = values[index].toString().trim();
            // The thickness follows the last run of six spaces; the +1 and the trim remove the
            // leftover padding. This relies on the padding written by loadPen and setThickness.
            String thickness = entry.substring(entry.lastIndexOf("      ") + 1).trim();
            if (!thickness.equals(defaultText)) {
               if (convertToInches) {
                  thickness = this.convertUnits(thickness, 2, 1);
               }

               buffer.append(index + "=" + thickness + ",");
            }
         }
      }

      return buffer.toString();
   }

   private void saveCurrentPen() {
      // Overwrites the stored text of the selected pen with the rows, converted to code 1 when
      // they show code 2.
      this.penSettings.putPen((String)this.penCombo.getCSelectedItem(), this.buildPenText(this.unitsMode == 2));
   }

   /**
    * Asks for a name and refuses, with an error, one that matches the default pen or an existing
    * pen while ignoring case. A new name is stored, added to the combo and selected, and the
    * selection change reloads the rows from the text just stored.
    */
   private void saveAsNewPen() {
      COptionPane optionPane = GUIFactory.createOptionPane();
      String name = optionPane.showInputDialog(this.getDialog().getOwnerComponent(), this.getString("NAME"), this.getString("SAVE_AS"), 3);
      if (name != null && !name.trim().equals("")) {
         if (name.equalsIgnoreCase(this.defaultPenName)) {
            this.showError(this.getString("DIFFERENT_NAME"), null);
            return;
         }

         boolean exists = false;
         Enumeration penNames = this.penSettings.getPenNames();

         while(penNames.hasMoreElements()) {
            String penName = (String)penNames.nextElement();
            if (name.equalsIgnoreCase(penName)) {
               exists = true;
               break;
            }
         }

         if (exists) {
            this.showError(this.getString("DIFFERENT_NAME"), null);
            return;
         }

         this.penSettings.putPen(name, this.buildPenText(this.unitsMode == 2));
         this.penCombo.addItem(name);
         this.penCombo.setSelectedItem(name);
      }

   }

   private void deletePen() {
      String selectedItem = (String)this.penCombo.getCSelectedItem();
      int selectedIndex = this.penCombo.getSelectedIndex();
      // The default pen cannot be deleted, so at least one combo entry always remains.
      if (selectedItem == null || selectedItem.equals(this.defaultPenName)) {
         return;
      }

      // Clears the settings' selected pen when it is the one being deleted, so the settings never
      // name a removed pen.
      if (selectedItem.equals(this.penSettings.getSelectedPen())) {
         this.penSettings.setSelectedPen(null);
      }

      this.penSettings.removePen(selectedItem);
      this.penCombo.removeItem(selectedItem);
      // Selects the entry before the deleted one: deleting index 3 selects 2, and deleting index 0
      // selects the new first entry.
      this.penCombo.setSelectedIndex(Math.max(selectedIndex - 1, 0));
   }

   /**
    * Returns one value per color index, in inches. Rows reading DEFAULT, failing to parse or
    * absent from the pen text (buildPenText skips DEFAULT rows) give -1.
    */
   private double[] getPenThicknesses() {
      double[] thicknesses = new double[256];
      Arrays.fill(thicknesses, -1.0D);
      // Uses the same conversion as saveCurrentPen, so every value ends up in units code 1.
      String penText = this.buildPenText(this.unitsMode == 2);
      String defaultText = this.getString("DEFAULT");
      StringTokenizer tokenizer = new StringTokenizer(penText, ",");

      while(tokenizer.hasMoreTokens()) {
         String token = tokenizer.nextToken();
         int separator = token.indexOf(61);
         if (separator != -1) {
            int index = new Integer(token.substring(0, separator).trim());

            try {
               String value = token.substring(separator + 1).trim();
               thicknesses[index] = defaultText.equals(value) ? -1.0D : Util.parseDouble(value, false);
            } catch (Exception e) {
               thicknesses[index] = -1.0D;
            }
         }
      }

      return thicknesses;
   }

   /**
    * Modify and reset are enabled only while at least one row is selected.
    */
   public void valueChanged(EventObject event) {
      int[] selectedIndices = this.penList.getSelectedIndices();
      boolean hasSelection = selectedIndices != null && selectedIndices.length != 0;
      this.modifyButton.setEnabled(hasSelection);
      this.resetButton.setEnabled(hasSelection);
   }

   public void mouseClicked(MouseEvent event) {
      // Only a double-click opens the thickness dialog, and only if it is not at the same position
      // as the last double-click that did; that position is then remembered.
      if ((this.lastClickPoint == null || this.lastClickPoint.x != event.getX() || this.lastClickPoint.y != event.getY()) && event.getClickCount() == 2) {
         this.lastClickPoint = new Point(event.getX(), event.getY());
         int[] selectedIndices = this.penList.getSelectedIndices();
         boolean hasSelection = selectedIndices != null && selectedIndices.length != 0;
         if (hasSelection) {
            this.showThicknessDialog();
         }
      }

   }

   /**
    * The remaining MouseListener methods are required by the interface and do nothing.
    */
   public void mousePressed(MouseEvent event) {
   }

   public void mouseReleased(MouseEvent event) {
   }

   public void mouseEntered(MouseEvent event) {
   }

   public void mouseExited(MouseEvent event) {
   }
}
