package com.melsanor.clbaction.dialogs;

import com.melsanor.gui.CTableModel;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implements a table model filled from a Hashtable.  The key is the
 * column 0 data and the value is the column 1 data.
 * 
 */
class HashtableTableModel implements CTableModel {
  
  private String[] columnNames = null;
  private String[][] rows = new String[0][0];
  
  public HashtableTableModel(final String[] names) {
    super();
    this.columnNames = names;
  }
  
  /**
   * Load the rows from a Hashtable.
   */
  public void loadRows(final Hashtable values) {
    // Columns 0 and 1 are always filled, so names must hold at least two entries. Row order
    // follows the Hashtable's enumeration, not insertion order.
    this.rows = new String[values.size()][this.columnNames.length];
    
    Enumeration keys = values.keys();
    int i = 0;
    while (keys.hasMoreElements()) {
      // Keys and values must be Strings, or the cast throws ClassCastException.
      String key = (String)keys.nextElement();
      String value = (String)values.get(key);
      this.rows[i][0] = key;
      this.rows[i][1] = value;
      i++;
    }
  }
  
  public int getRowCount() {
    return this.rows.length;
  }
  
  public int getColumnCount() {
    return this.columnNames.length;
  }
  
  @Override
  public String getColumnName(final int column) {
    return this.columnNames[column];
  }
  
  @Override
  public Class getColumnClass(final int column) {
    // Row 0 gives the class; with no rows or an empty cell the cells are Strings.
    Object value = this.getValueAt(0,column);
    return (value != null) ? value.getClass() : String.class;
  }
  
  public boolean isCellEditable(final int row, final int column) {
    return false;
  }
  
  public Object getValueAt(final int row, final int column) {
    // Out-of-range row or column indexes give null instead of an exception; negative indexes still
    // throw.
    return ((row < this.rows.length) && (column < this.columnNames.length))
      ? this.rows[row][column] : null;
  }
  
  /**
   * The model is read-only, so edits are ignored.
   */
  public void setValueAt(final Object value, final int row, final int column) {
  }
}
