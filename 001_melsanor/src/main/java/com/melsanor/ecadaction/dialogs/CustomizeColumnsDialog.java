package com.melsanor.ecadaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * Dialog for choosing which columns are shown and their order. setColumnLists must be called
 * before the dialog is built, because populateTable reads allColumns and selectedColumns without
 * null checks.
 */
public class CustomizeColumnsDialog extends VueBasicDialog {

   private static final int COLUMN_NAME_WIDTH = 165;
   private static final int CHECK_COLUMN_WIDTH = 30;
   private static final int FIRST_COLUMN_INDEX = 0;
   private static final int SECOND_COLUMN_INDEX = 1;

   /**
    * Extra buttons come before the OK/CANCEL labels, so their action ids are 0 to 3 and OK/CANCEL
    * are 4 and 5 in buttonAction.
    */
   private static final String EXTRA_BUTTON_KEYS[] = { "ECAD_LAYERS_MOVEUP",
      "ECAD_LAYERS_MOVEDOWN", "ECAD_SHOWALL", "ECAD_HIDEALL" };
   private CCheckBox saveColumnsCheckBox;

   // button labels
   private static final String BUTTON_LABELS[] =
   { "OK", "CANCEL" };
   private BomTableModel columnModel;
   private CTable table;

   private String[] allColumns = null; // a list of all possbile columns
   private String[] selectedColumns = null; // a list of currently selected
                                              // columns
   private String[] firstColumns = null; // a list of priority colums to list
                                           // first

   /**
    * constructor
    * @param parent
    */
   public CustomizeColumnsDialog(VueFrame parent) {
      // The last argument is false, unlike the generate dialog, which passes true.
      super(parent, "ECAD_CUSTOMIZE_COLUMNS", EXTRA_BUTTON_KEYS,
            BUTTON_LABELS, false);
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
   }

   /**
    * adds components to the dialog
    */
   protected void buildDialog() {
      super.buildDialog();

      CPanel panel = GUIFactory.createPanel(new BorderLayout());

      table = GUIFactory.createTable();
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      CScrollPane scrollPane = GUIFactory.createScrollPane();
      scrollPane.setOpaque(true);
      scrollPane.setPreferredSize(new Dimension(200, 250));
      scrollPane.setViewportView(table);
      panel.add(scrollPane, BorderLayout.LINE_START);

      saveColumnsCheckBox = super.createCheckBox("ECAD_SAVECOLUMN");

      panel.add(saveColumnsCheckBox, BorderLayout.PAGE_END);
      addCenterComponent(panel);

      // Runs inside buildDialog because it needs the table and the save checkbox created just
      // above.
      populateTable();
   }

   private void populateTable() {
      // check the saved columns setting
      boolean save = getBean().getProfile().getBoolean("ECAD",
            "EDASAVECOLSETTINGS", false);
      saveColumnsCheckBox.setSelected(save);
      Vector data = new Vector();
      Object[] line;
      // Each row is {Boolean checked, String name}. Other methods read column 0 as Boolean and
      // column 1 as the name.
      for (int i = 0; i < allColumns.length; i++) {
         line = new Object[2];
         line[0] = new Boolean(false);
         line[1] = allColumns[i];
         // A selected name that is not in allColumns creates no row and is dropped.
         for (int j = 0; j < selectedColumns.length; j++) {
            // mark each column as checked if it was in the previously selected
            // list
            if (selectedColumns[j].equals(allColumns[i]))
            {
               line[0] = new Boolean(true);
               break;
            }
         }
         data.addElement(line);
      }

      // Make sure that the colums which are to be first in the list are aded to
      // the vector first
      data = orderColumns(data);

      String[] colNames = new String[2];
      colNames[0] = "";
      colNames[1] = getBundleString("ECAD_COLUMN_NAME");
      columnModel = new BomTableModel(data, colNames);
      table.setModel(columnModel);

      CTriStateCheckBox tristateCheckBox = GUIFactory.createTriStateCheckBox();
      table.setHeaderAutoCheck(true);
      table.setColumnTitles(new Object[]
      { tristateCheckBox, getBundleString("ECAD_COLUMN_NAME") });
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      table.setPreferredColumnWidth(FIRST_COLUMN_INDEX, CHECK_COLUMN_WIDTH);
      table.setPreferredColumnWidth(SECOND_COLUMN_INDEX, COLUMN_NAME_WIDTH);
   }

   /**
    * Goes through the vector of columns and makes sure that any column which is
    * to be first in the list is added first before any other columns (of course
    * leaving the order of all other columns intact)
    * @param data
    * @return
    */
   private Vector orderColumns(Vector data) {
      // Final order: priority columns first, then the previously selected columns in their saved
      // order, then the remaining columns in allColumns order. For example, all={A,B,C,D},
      // selected={C,A}, first={B} gives B,C,A,D.
      Vector result = new Vector(data.size());
      if (firstColumns != null) {
         for (int i = 0; i < firstColumns.length; i++) {
            int index = findRowIndex(data, firstColumns[i]);
            if (index >= 0) {
               // Removing the row from data keeps it from being added twice, even when a name
               // appears in both firstColumns and selectedColumns.
               result.add(data.remove(index));
            }
         }
      }
      // Unlike firstColumns, selectedColumns is not null-checked here.
      for (int i = 0; i < selectedColumns.length; i++) {
         int index = findRowIndex(data, selectedColumns[i]);
         if (index >= 0) {
            result.add(data.remove(index));
         }
      }
      for (int i = 0; i < data.size(); i++) {
         result.add(data.get(i));
      }
      return result;
   }

   /**
    * Returns the row index for a specific column name or -1 if that column name
    * was not found in the vector of columns
    * @param table
    * @param columnName
    * @return
    */
   private int findRowIndex(Vector table, String columnName) {
      if (columnName == null) {
         return -1;
      }
      // Lookup names are trimmed, but row names are compared as stored. A row whose own name has
      // spaces around it will only match an exact untrimmed name.
      columnName = columnName.trim();
      // Blank and null names never match a row, so they are skipped by orderColumns.
      if (columnName.equals("")) {
         return -1;
      }
      int result = -1;
      for (int i = 0; i < table.size(); i++) {
         Object[] row = (Object[]) table.elementAt(i);
         if (columnName.equals(row[1])) {
            result = i;
            break;
         }
      }
      return result;
   }

   /**
    * sets all the columns to be shown in the dialog
    * @param all
    * @param selected
    * @param first
    */
   public void setColumnLists(String[] all, String[] selected, String[] first) {
      allColumns = all;
      selectedColumns = selected;
      firstColumns = first;
   }

   /**
    * gets all of the columnd in the Customize Column dialog
    * @return
    */
   public String[] getColumnNames() {
      // Returns every row in its current, possibly reordered, order. It needs populateTable to
      // have built columnModel first.
      String[] result = new String[columnModel.getRowCount()];
      for (int i = 0; i < result.length; i++) {
         result[i] = (String) columnModel.getValueAt(i, SECOND_COLUMN_INDEX);
      }
      return result;
   }

   /**
    * gets all of the columns that are checked in the Customize Colums dialog
    * @return
    */
   public String[] getSelectedColumnNames() {
      Vector result = new Vector();
      for (int i = 0; i < columnModel.getRowCount(); i++) {
         if (((Boolean) columnModel.getValueAt(i, FIRST_COLUMN_INDEX))
               .booleanValue()) {
            result.addElement(columnModel.getValueAt(i, SECOND_COLUMN_INDEX));
         }
      }
      String[] selected = new String[result.size()];
      result.copyInto(selected);
      return selected;
   }

   /**
    * moves the selected column up one row
    */
   private void moveSelectedUp() {
      int row = table.getSelectedRow();
      // Returns with no change when the top row is selected or nothing is selected (-1).
      if (row <= 0) {
         return;
      }
      columnModel.moveRowUp(row);
      table.updateLayout();
      // Keeps the moved row selected so repeated clicks keep moving the same column.
      table.select(row - 1);
   }

   /**
    * Moves the selected column down one row
    */
   private void moveSelectedDown() {
      int row = table.getSelectedRow();
      // Returns with no change when the last row is selected or nothing is selected.
      if ((row < 0) || (row >= columnModel.getRowCount() - 1)) {
         return;
      }
      columnModel.moveRowDown(row);
      table.updateLayout();
      table.select(row + 1);
   }

   /**
    * Checks (or unchecks) all of the column boxes
    * @param isChecked
    */
   private void setAllChecked(boolean isChecked) {
      for (int i = 0; i < columnModel.getRowCount(); i++) {
         // Row 0 is forced to checked even for "hide all", so at least one column always stays
         // visible.
         if (i == 0) {
            // the first row always stays checked
            columnModel.setValueAt(new Boolean(true), i, FIRST_COLUMN_INDEX);
         }
         else {
        	 columnModel.setValueAt(new Boolean(isChecked), i,
                     FIRST_COLUMN_INDEX);
         }
      }
      table.invalidate();
      table.validate();
      table.updateLayout();
   }

   /* (non-Javadoc)
    * @see com.melsanor.dialogs.VueBasicDialog#buttonAction(int)
    */
   protected void buttonAction(int actionId) {
      switch (actionId) {
      case 0: // move up
         moveSelectedUp();
         break;
      case 1: // move down
         moveSelectedDown();
         break;
      case 2: // check all
         setAllChecked(true);
         break;
      case 3: // uncheck all
         setAllChecked(false);
         break;
      case 4: // OK
         setResult(true);
         // The "save columns" preference is stored only on OK. Cancel leaves the profile
         // unchanged.
         getBean().getProfile().addBoolean("ECAD", "EDASAVECOLSETTINGS",
               saveColumnsCheckBox.isSelected());
         close();
         break;
      case 5: // CANCEL
         close();
         break;
      }

   }

}
