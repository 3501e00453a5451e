package com.melsanor.vueaction.dialogs;

import com.melsanor.core.Property;

import java.awt.event.ActionListener;

/**
 * Table model for a property table.  Adds a check column and a flag
 * column in front of the regular property columns.
 */
public class PropertyTableModel extends com.melsanor.mrkaction.dialogs.PropertyTableModel {

  // -- Constants
  
  /**
   * The number of explicitly added columns
   */
  private static final int FIXED_COLUMN_COUNT = 2;


  // -- Static Fields

  /**
   * Column index of the Property Name column
   */
  public static final int NAME_COLUMN = 0;

  /**
   * Column index of the Property Flag column
   */
  public static final int FLAG_COLUMN = 1;


  // -- Fields
  
  /**
   * Title to set on flag column
   */
  private String flagColumnTitle = null;


  // -- Constructors
  
  /**
   * Creates a <code>PropertyTableModel</code>.
   *
   * @param colNames - array of column names
   * @param colKeys - array of column keys
   * @param props - array of Property objects
   * @param flagTitle - title to set on flag column
   */
  public PropertyTableModel(String[] colNames, String[] colKeys,
      Property[] props, String flagTitle) {

    super(colNames, colKeys, props, true);

    this.flagColumnTitle = flagTitle;
  }


  // -- Instance Methods - Setup
  
  /**
   * Set the table to the given array of Property objects;
   * assumes that all values are assignable to Strings.
   *
   * @param props array of Property objects
   */
  protected void setProperties(Property[] props) {

    if (props == null) {
      // A null array gives an empty table rather than a null rows field, which getValueAt relies
      // on.
      rows = new com.melsanor.mrkaction.dialogs.MarkupComboItem[0];
      return;
    }

    rows = new com.melsanor.mrkaction.dialogs.MarkupComboItem[props.length];

    for (int i = 0; i < props.length; i++) {
      rows[i] = new PropertyRow(this, props[i]);
    }
  }


  // -- Instance Methods - Overriding
  
  /**
   * @see javax.swing.table.TableModel#getColumnCount()
   */
  public int getColumnCount() {
    // Two fixed columns (check and flag) come before the key-driven columns, so three column keys
    // give five columns.
    return columnKeys.length + FIXED_COLUMN_COUNT;
  }

  /**
   * @see javax.swing.table.TableModel#getValueAt(int, int)
   */
  public Object getValueAt(int row, int column) {

    // Catch empty condition
    if (rows.length == 0) {
      // With no rows every cell reads as an empty string, so the row index is never used against
      // an empty array.
      return "";
    }

    switch (column) {

      case NAME_COLUMN:
        // Column 0 holds the row's check mark rather than the property name.
        return rows[row].getChecked();

      case FLAG_COLUMN:
        // Every row is built as a PropertyRow in setProperties, so this cast holds for rows
        // created by this class.
        return ( (PropertyRow) rows[row]).getFlag();

      default:
        // Use Property key column to find property value.
        String value = null;
        
        try {
          // Column 2 maps to the first column key; any failure reading the value shows as an empty
          // cell.
          value = rows[row].getValue(columnKeys[column - FIXED_COLUMN_COUNT]);
        }
        catch (Throwable notSet) {
          // Leave null
        }
        
        return value != null ? value : "";
    }

  }

  /**
   * @see javax.swing.table.TableModel#getColumnName(int)
   */
  public String getColumnName(int column) {

    switch (column) {
      case NAME_COLUMN:
        return "";
      case FLAG_COLUMN:
        return flagColumnTitle;
      default:
        // Columns past the fixed two shift back by two to index the caller's column names.
        return columnNames[column - FIXED_COLUMN_COUNT];
    }
  }

  /**
   * @see javax.swing.table.TableModel#isCellEditable(int, int)
   */
  public boolean isCellEditable(int row, int column) {

    if (column == NAME_COLUMN) {
      return true;
    }
    else if (column == FLAG_COLUMN) {
      // The flag cell follows the row's editable state; key columns are never editable.
      return rows[row].isEditable();
    }
    else {
      return false;
    }
  }

  /**
   * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
   */
  public void setValueAt(Object value, int row, int column) {
    setCellValue(value, row, column, true);
  }

  /**
   * This method is used to set a single cell's value
   * and, if asked to, fire the action listener for a change in the table
   */
  public void setCellValue(Object value, int row, int column, boolean fire) {

    // We are only setting the check marks from this table
    if (column < 2 && value instanceof Boolean) {

      switch (column) {

        case NAME_COLUMN:
          // Only Boolean values in the first two columns are applied; anything else is ignored and
          // fires no event.
          rows[row].setChecked( (Boolean) value);
          break;

        case FLAG_COLUMN:
          ( (PropertyRow) rows[row]).setFlag((Boolean) value);
          break;
      }
      
      // Callers setting many cells can pass false and fire once afterward.
      if (fire)
        fireCellChanged(row, column);
    }
  }

  /**
   * Method to fire the actionlistener with a table change event
   * This method should be used after setting one or more cells' values
   */
  private void fireCellChanged(int row, int column) {

    ActionListener changeListener = getChangeListener();

    // With no change listener set, the change is applied silently.
    if (changeListener != null) {
      changeListener.actionPerformed(
          new TableChangeEvent(this, this, 0, "Table changed", row,
          column));
    }

  }
}
