/*
 * Edits one attribute filter criterion for the search dialog. The user picks an attribute from the
 * list that searchDialog supplies, then either ticks "any value" or chooses a test, a value and,
 * for physical attributes, one or two units. buildDialog creates the widgets, fillAttributeBox
 * preselects the attribute of editCriteria, and onAttribChanged then fills the tests, values and
 * units for that attribute. Later selection changes call onAttribChanged with null, so the values
 * of the edited criterion are applied only once. buildDialog reads editCriteria, so
 * setEditCriteria has to be called before the dialog is built. When the dialog closes, getCriteria
 * turns the widget state into a new AttribFilterCriteria.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.smaction.search.AttribFilterCriteria;
import com.melsanor.smaction.search.EntityTypeNames;
import com.melsanor.util.PhysicalValue;
import com.melsanor.util.Units;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SMVueAttributeFilterDialog extends VueBasicDialog implements ItemListener
{
   /**
    * Order matters: buttonAction treats index 0 as OK and index 1 as CANCEL.
    */
   private static final String[] buttonLabels = { "OK", "CANCEL" };

   protected static final int PADDING = 7;

   protected CComboBox attributeBox = null;
   protected CComboBox testBox = null;
   protected CComboBox minValueBox = null;
   protected CComboBox maxValueBox = null;
   protected CLabel operatorLabel = null;
   protected CLabel unitsLabel = null;
   protected CComboBox valueBox = null;
   protected CCheckBox anyValueCheck = null;

   protected SMVueSearchDialog searchDialog = null;
   /**
    * Filled from searchDialog by fillAttributeBox; each item in attributeBox carries its index
    * into this vector as its int value.
    */
   protected Vector attributes = null;
   /**
    * Criterion whose attribute, test, value and units are preselected when the dialog is built;
    * null starts from defaults.
    */
   protected AttribFilterCriteria editCriteria = null;
   /**
    * The titled section wrapping the value widgets; onAttribChanged rewrites its border title for
    * each attribute.
    */
   protected CPanel valuePanel = null;

   public SMVueAttributeFilterDialog(VueFrame parent, SMVueSearchDialog searchDialog)
   {
      super(parent, "ATTRIBUTE_FILTER", null, buttonLabels, false);
      this.searchDialog = searchDialog;
   }

   public void setEditCriteria(AttribFilterCriteria criteria)
   {
      editCriteria = criteria;
   }

   /**
    * Nests comp inside a titled panel with an empty border of 2 pixels on top and PADDING on the
    * other three sides.
    */
   protected CPanel createSection(String titleString, CPanel comp)
   {
      CPanel titlePanel = createTitledPanel(titleString);
      titlePanel.setLayout(new BorderLayout());
      CPanel tmpPanel = GUIFactory.createPanel(new BorderLayout());
      tmpPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(2, PADDING, PADDING, PADDING)));
      tmpPanel.add(comp, BorderLayout.CENTER);
      titlePanel.add(tmpPanel, BorderLayout.CENTER);
      return titlePanel;
   }

   public CPanel createPanelNB(LayoutManager layout)
   {
      CPanel panel = GUIFactory.createPanel(layout);
      panel.setBorder(null);
      return panel;
   }

   /**
    * The attribute box is filled before its item listener is added, so the preselection made by
    * fillAttributeBox does not call onAttribChanged(null) and wipe out editCriteria.
    * onAttribChanged runs last because it needs valuePanel to be assigned.
    */
   protected void buildDialog()
   {
      super.buildDialog();
      CPanel topPanel = createPanelNB(new StackLayout(1, 3, 0, 0));

      topPanel.add(GUIFactory.createLabel(getString("NAME_")));

      attributeBox = GUIFactory.createComboBox();
      fillAttributeBox();
      attributeBox.addItemListener(this);
      topPanel.add(attributeBox);

      topPanel.add(GUIFactory.createLabel(" ")); // spacer

      anyValueCheck = createCheckBox("ANYVALUE");
      topPanel.add(anyValueCheck);
      // Clicks on the check box reach dialogAction, which enables or disables the value widgets.
      anyValueCheck.addActionListener(this);

      CPanel valueLine = createPanelNB(new GridLayout(0, 1, 0, 2));
      valueLine.add(GUIFactory.createLabel(getString("TEST_")));
      testBox = GUIFactory.createComboBox();
      valueLine.add(testBox);

      valueLine.add(GUIFactory.createLabel(getString("VALUE_")));
      valueBox = GUIFactory.createComboBox();
      valueBox.setEditable(true);
      valueBox.setPreferredSize(testBox.getPreferredSize()); // same size as the test box
      valueLine.add(valueBox);
      unitsLabel = GUIFactory.createLabel(getString("UNITS_"));
      valueLine.add(unitsLabel);
      CPanel minMaxPanel = createPanelNB(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();

      gbc.gridy = 0;
      gbc.gridx = 0;
      gbc.weightx = 0.5;
      minValueBox = GUIFactory.createComboBox();
      minMaxPanel.add(minValueBox, gbc);
      gbc.gridx = 1;
      gbc.weightx = 0.0;
      operatorLabel = GUIFactory.createLabel("@"); // text is set per attribute type
      minMaxPanel.add(operatorLabel, gbc);
      gbc.gridx = 2;
      gbc.weightx = 0.5;
      maxValueBox = GUIFactory.createComboBox();
      minMaxPanel.add(maxValueBox, gbc);

      // A sample item lets the minimum size be measured from real text; the widths are then forced
      // to 70 and 80 while the measured height is kept. The sample stays in a box until a unit
      // fill clears it, which is why selectItemByValue and getSelectedValue skip non-ComboItemInt
      // items.
      minValueBox.addItem("123456789");
      maxValueBox.addItem("123456789");
      Dimension dim = minValueBox.getMinimumSize();

      minValueBox.setMinimumSize(new Dimension(70, dim.height));
      maxValueBox.setMinimumSize(new Dimension(80, dim.height));
      valueLine.add(minMaxPanel);

      // valueLine now refers to the titled wrapper, and valuePanel keeps that wrapper so its title
      // can be changed later.
      valueLine = createSection("VALUE_", valueLine);
      valuePanel = valueLine;
      topPanel.add(valueLine);
      addCenterComponent(topPanel);
      onAttribChanged(editCriteria);
   }

   /**
    * Matches on getName rather than the display name; if several entries match, the last one is
    * selected. For example, if the third attribute matches editCriteria, initVal becomes 2 and
    * that entry is selected.
    */
   protected void fillAttributeBox()
   {
      attributes = searchDialog.getAttributes();
      int initVal = -1;
      for (int i = 0; i < attributes.size(); i++)
      {
         VueEntityDefinitionAttribute att = (VueEntityDefinitionAttribute) attributes.elementAt(i);
         attributeBox.addItem(new ComboItemInt(att.getDisplayName(), i));
         if (editCriteria != null)
         {
            if (att.getName().equals(editCriteria.getAttribute().getName()))
            {
               initVal = i;
            }
         }
      }
      if (initVal >= 0)
      {
         attributeBox.setSelectedIndex(initVal);
      }
   }

   protected void dialogAction(ActionEvent e)
   {
      if (e.getSource() == anyValueCheck)
      {
         updateEnabledState();
      }
   }

   /**
    * Ticking "any value" never counts as missing. Otherwise a null or empty selected item counts
    * as missing, so OK is refused.
    */
   protected boolean isValueMissing()
   {
      if (anyValueCheck.isSelected())
         return false;
      Object o = valueBox.getCSelectedItem();
      String s = o == null ? "" : o.toString();
      return s.length() == 0;
   }

   protected void buttonAction(int i)
   {
      switch (i)
      {
      case 0:
         // The dialog stays open after the message, so the user can enter a value and press OK
         // again.
         if (isValueMissing())
         {
            // show error message
            showMessage("AFD_NEED_VALUE");
            return;
         }
         setResult(true);
         break;
      case 1:
         setResult(false);
         break;
      }
      // Reached for both buttons and for any other index; the result is set only for indexes 0 and
      // 1.
      close();
   }

   protected void updateEnabledState()
   {
      boolean enable = !anyValueCheck.isSelected();
      testBox.setEnabled(enable);
      valueBox.setEnabled(enable);
      minValueBox.setEnabled(enable);
      maxValueBox.setEnabled(enable);
      operatorLabel.setEnabled(enable);
   }

   /**
    * Does nothing while no attribute is selected. The tests come from
    * AttribFilterCriteria.getTests for the attribute type, and each test item carries its test
    * code. A non-null criteria preselects the matching test, the value and both units; null leaves
    * the first entries.
    */
   public void onAttribChanged(AttribFilterCriteria criteria)
   {
      int index = getSelectedValue(attributeBox);
      if (index >= 0)
      {
         VueEntityDefinitionAttribute att = (VueEntityDefinitionAttribute) attributes.elementAt(index);
         int[] values = AttribFilterCriteria.getTests(att.getType());
         testBox.removeAllItems();
         int defIndex = -1;
         for (int i = 0; i < values.length; i++)
         {
            testBox.addItem(new ComboItemInt(AttribFilterCriteria.getTestName(values[i]), values[i]));
            if (criteria != null)
            {
               if (criteria.getTest() == values[i])
               {
                  defIndex = i;
               }
            }
         }
         if (defIndex >= 0)
         {
            testBox.setSelectedIndex(defIndex);
         }
         // determine what goes into value box
         minValueBox.setVisible(att.isPhysical());
         unitsLabel.setVisible(att.isPhysical());
         maxValueBox.setVisible(false);
         operatorLabel.setVisible(false);
         valueBox.removeAllItems();
         // For type code 11 the choices are the localized TRUE and FALSE strings. Other
         // non-physical attributes list the values that searchDialog reports, and physical
         // attributes get an empty list, so the user types the number.
         if (att.getType() == 11)
         {
            valueBox.addItem(getString("TRUE"));
            valueBox.addItem(getString("FALSE"));
         }
         else if (!att.isPhysical())
         {
            Vector v = searchDialog.getAttributeValues(att.getName());
            for (int i = 0; i < v.size(); i++)
            {
               valueBox.addItem(v.elementAt(i).toString());
            }
         }
         if (att.isPhysical())
         {
            // Each listed physical type fills minValueBox with its own unit list. Types 80 and 85
            // also fill maxValueBox with length units and show the operator between the two boxes,
            // " / " for 80 and " * " for 85.
            if (att.getType() == 68 ||
                  att.getType() == 69 ||
                  att.getType() == 70)
            {
               fillLengthUnits(minValueBox);
            }
            else if (att.getType() == 75)
            {
               Hashtable units = PhysicalValue.getUnits((byte) 3);
               fillComboFromHashtable(minValueBox, units);
            }
            else if (att.getType() == 83)
            {
               Hashtable units = PhysicalValue.getUnits((byte) 2);
               fillComboFromHashtable(minValueBox, units);
            }
            else if (att.getType() == 80)
            {
               Hashtable units = PhysicalValue.getUnits((byte) 2);
               fillComboFromHashtable(minValueBox, units);
               fillLengthUnits(maxValueBox);
               maxValueBox.setVisible(true);
               operatorLabel.setText(" / ");
               operatorLabel.setVisible(true);
            }
            else if (att.getType() == 85)
            {
               Hashtable units = PhysicalValue.getUnits((byte) 2);
               fillComboFromHashtable(minValueBox, units);
               fillLengthUnits(maxValueBox);
               maxValueBox.setVisible(true);
               operatorLabel.setText(" * ");
               operatorLabel.setVisible(true);
            }
         }
         if (criteria != null)
         {
            // valueBox is editable, so a stored value that is not in the list can still be shown.
            valueBox.setSelectedItem(criteria.getValue());
            selectItemByValue(minValueBox, criteria.getUnit());
            selectItemByValue(maxValueBox, criteria.getSecondUnit());
         }
         // Example: if EntityTypeNames gives "T", the title reads " T " followed by the localized
         // VALUE_ text and a trailing space.
         String s = " " + EntityTypeNames.getTypeName(att.getType()) + " " + getString("VALUE_") + " ";
         valuePanel.setBorder(GUIFactory.createTitledBorder(s));
      }
   }

   /**
    * Each Integer key becomes the item value and each String value is a resource key that gets
    * localized. The items follow the Hashtable's enumeration order, which is not sorted.
    */
   protected void fillComboFromHashtable(CComboBox box, Hashtable table)
   {
      if (box == null || table == null)
         return;
      box.removeAllItems();
      for (Enumeration en = table.keys(); en.hasMoreElements();)
      {
         Integer key = (Integer) en.nextElement();
         String s = (String) table.get(key);
         ComboItemInt ci = new ComboItemInt(getString(s), key);
         box.addItem(ci);
      }
   }

   /**
    * The labels come from Units.getUnitString formatted against getFileUnit, and each item's value
    * is its entry in LENGTHUNITS_LIST.
    */
   protected void fillLengthUnits(CComboBox box)
   {
      if (box == null)
         return;
      int[] units = Constants.LENGTHUNITS_LIST;
      box.removeAllItems();
      for (int i = 0; i < units.length; i++)
      {
         String s = Units.getUnitString(1, units[i], getFileUnit());
         ComboItemInt ci = new ComboItemInt(s, units[i]);
         box.addItem(ci);
      }
   }

   /**
    * Items that are not a ComboItemInt, such as the sizing sample, are skipped. If no item matches,
    * the selection stays as it was.
    */
   protected void selectItemByValue(CComboBox box, int val)
   {
      for (int i = 0; i < box.getItemCount(); i++)
      {
         Object item = box.getItemAt(i);
         if (item instanceof ComboItemInt && ((ComboItemInt) item).getValue() == val)
         {
            box.setSelectedIndex(i);
            return;
         }
      }
   }

   /**
    * Returns null while no attribute is selected. "Any value" builds a criterion from the
    * attribute alone; otherwise the test code and the value text are stored. For physical
    * attributes the unit label is the text of the minValueBox item, followed by the trimmed
    * operator and the maxValueBox item when the operator is visible. For example, items shown as
    * "A" and "B" with " / " give "A/B". Both unit codes are passed on, and a box with no
    * ComboItemInt selected yields -1.
    */
   public AttribFilterCriteria getCriteria()
   {
      AttribFilterCriteria result = null;
      int index = getSelectedValue(attributeBox);
      if (index >= 0)
      {
         VueEntityDefinitionAttribute att = (VueEntityDefinitionAttribute) attributes.elementAt(index);
         if (anyValueCheck.isSelected())
         {
            result = new AttribFilterCriteria(att);
         }
         else
         {
            String s = null;
            result = new AttribFilterCriteria(att, getSelectedValue(testBox), valueBox.getCSelectedItem().toString());
            if (att.isPhysical())
            {
               s = "" + minValueBox.getItemAt(minValueBox.getSelectedIndex());
               if (operatorLabel.isVisible())
               {
                  s = s + operatorLabel.getText().trim();
                  s = s + maxValueBox.getItemAt(maxValueBox.getSelectedIndex());
               }
               result.setUnits(getSelectedValue(minValueBox), getSelectedValue(maxValueBox), s);
            }
         }
      }
      return result;
   }

   /**
    * Returns -1 when nothing is selected or the item is not a ComboItemInt, such as the sizing
    * sample or a plain string.
    */
   protected int getSelectedValue(CComboBox box)
   {
      Object o = box.getCSelectedItem();
      if (!(o instanceof ComboItemInt))
         return -1;
      return ((ComboItemInt) o).getValue();
   }

   // ItemListener implementation
   public void itemStateChanged(ItemEvent e)
   {
      if (e.getSource() == attributeBox)
      {
         if (e.getStateChange() == ItemEvent.SELECTED)
         {
            // Passing null makes the newly chosen attribute start from defaults instead of from
            // the edited criterion.
            onAttribChanged(null);
         }
      }
   }

   public int getFileUnit()
   {
      // Uses the unit stored with the file when there is one, otherwise the profile default.
      int unit = getBean().getFileInfo().getInsertion().units;
      if (unit == 65535) // no unit stored in the file
         unit = getDefaultFileUnit();
      return unit;
   }

   public int getDefaultFileUnit()
   {
      // Reads DEFAULTFILEUNITS from the Options section of the profile, and returns 1 when it is
      // absent.
      return getFrame().getProfile().getInteger("Options", "DEFAULTFILEUNITS", 1);
   }
}
