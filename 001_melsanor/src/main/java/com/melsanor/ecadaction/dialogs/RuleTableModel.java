package com.melsanor.ecadaction.dialogs;

import com.melsanor.gui.CTableModel;

/**
 * Table model of the design rules of the verify design dialog: enabled flag, description and
 * value, shown in a row order the dialog can change.
 */
class RuleTableModel implements CTableModel
{
   private final VerifyDesignDialog dialog;
   private final String[] columnNames;
   private final DrcRule[] rules;
   /** Display row -> index into rules. */
   private int[] rowOrder;

   RuleTableModel(VerifyDesignDialog dialog, String[] columnNames, DrcRule[] rules)
   {
      this.dialog = dialog;
      this.columnNames = columnNames;
      this.rules = rules;
      rowOrder = new int[rules.length];
      // Rows start in model order: display row i shows rule i.
      for (int i = 0; i < rowOrder.length; i++) {
         rowOrder[i] = i;
      }
   }

   /**
    * @param row a display row
    * @return the rule shown in that row
    */
   public DrcRule getRule(int row)
   {
      return rules[rowOrder[row]];
   }

   public int[] getRowOrder()
   {
      // The live array is returned, so changing it reorders the rows.
      return rowOrder;
   }

   public void setRowOrder(int[] order)
   {
      // The given array is kept as it is. It needs rules.length entries, each a valid index into
      // rules, because getRule reads rules through it.
      rowOrder = order;
   }

   public Object getValueAt(int row, int column)
   {
      DrcRule rule = getRule(row);
      switch (column) {
         case 0:
            return new Boolean(rule.isEnabled());
         case 1:
            return rule.getLabel();
         default:
            return rule.getValueText();
      }
   }

   /**
    * The enabled flag can always be set; a value is kept only when it passes the dialog's checks
    * (an integer of at least 1 or a non-negative number).
    */
   public void setValueAt(Object value, int row, int column)
   {
      DrcRule rule = getRule(row);
      if (column == 0) {
         rule.setEnabled(((Boolean) value).booleanValue());
         // RUN is enabled only while a rule is enabled.
         if (VerifyDesignDialog.getVerifyState(dialog) == 0) {
            VerifyDesignDialog.setIdleStateOf(dialog);
         }
      }
      else if (column == 2) {
         // Surrounding spaces are trimmed before the checks and before parsing.
         String text = value != null ? value.toString().trim() : "";
         if (rule.getValueType() == DrcRule.INT_TYPE) {
            // Integer.valueOf runs only after the check has accepted the same trimmed text as an
            // integer of at least 1.
            if (VerifyDesignDialog.checkIntegerOf(dialog, text, 1)) {
               rule.setValue(Integer.valueOf(text));
            }
         }
         else if (rule.getValueType() == DrcRule.DOUBLE_TYPE) {
            Double number = VerifyDesignDialog.parseDoubleOf(dialog, text);
            // A null result means the text was rejected, so the old value stays.
            if (number != null) {
               rule.setValue(number);
            }
         }
      }
      // The dialog state is broadcast after every edit, whether it was accepted or not.
      VerifyDesignDialog.broadcastDialogStateOf(dialog, 0);
   }

   public int getColumnCount()
   {
      return columnNames.length;
   }

   public int getRowCount()
   {
      // The row count follows rules, not rowOrder.
      return rules.length;
   }

   public String getColumnName(int column)
   {
      return columnNames[column];
   }

   public Class getColumnClass(int column)
   {
      return column == 0 ? Boolean.class : String.class;
   }

   /**
    * Nothing is editable while the view is locked; the value column only for rules that have a
    * value.
    */
   public boolean isCellEditable(int row, int column)
   {
      if (VerifyDesignDialog.isViewLockedOf(dialog)) {
         return false;
      }
      if (column == 0) {
         return true;
      }
      // The description column (1) is never editable.
      return column == 2 && getRule(row).getValueType() != DrcRule.NOT_SET;
   }
}
