/*
 * Backs the multi-value picker table with two columns, a check box and the value, using the
 * dialog's parallel arrays m_state and m_pickList as row data. Only the check box column can be
 * edited, and only the value column sorts. setOrder rebuilds both arrays together, so each check
 * mark stays with its value.
 */
package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.CSortableTableModel;

class MultiValueTableModel implements CSortableTableModel {
  private String [] columnNames;
  private final MultiValueEditorDialog dialog;

  public MultiValueTableModel(MultiValueEditorDialog dialog) {
    super();
    this.dialog = dialog;
    columnNames = new String [] {
      "",
      dialog.localize("VALUES"),
    };
  }

  public int getColumnCount() {
    return columnNames.length;
  }

  public int getRowCount() {

    return dialog.m_pickList == null ? 0 : dialog.m_pickList.length;
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    switch (columnIndex) {
      // Column 0 gives a Boolean from m_state, and column 1 gives the pick-list string at the same
      // index.
      case 0: return dialog.m_state[rowIndex] ? Boolean.TRUE : Boolean.FALSE;
      case 1: return dialog.m_pickList[rowIndex];
    }
    return "";
  }

  public String getColumnName(int columnIndex) {

    return columnNames[columnIndex];
  }

  public Class getColumnClass(int columnIndex) {

    return getValueAt(0, columnIndex).getClass();
  }

  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return columnIndex == 0;
  }

  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

    switch (columnIndex) {
      // The Boolean from the check box is unboxed into m_state; writes to other columns are
      // ignored.
      case 0: dialog.m_state[rowIndex] = (Boolean) aValue; break;
    }
  }

  public boolean sortable(int columnIndex) {
    return columnIndex == 1;
  }

  public Object getComparableValueAt(int rowIndex, int columnIndex) {
    Object objectToSort = getValueAt(rowIndex, columnIndex);
    if (objectToSort == null) {
      objectToSort = "";
    }
    return objectToSort;
  }

  public boolean compare(Object a, Object b) {
    if (a == null) {
      return true;
    }
    if (b == null) {
      return false;
    }
    return a.toString().compareTo(b.toString()) <= 0;
  }

  /**
   * Reorder the rows of data.
   */
  public void setOrder(int[] order) {

    String [] nPickList = new String [dialog.m_pickList.length];
    boolean [] nState = new boolean [dialog.m_state.length];

    // New row i takes old row order[i] from both arrays: order {2, 0, 1} moves the old third
    // value, with its check state, to the top.
    for (int i = 0; i < order.length; i ++) {
      nPickList[i] = dialog.m_pickList[order[i]];
      nState[i] = dialog.m_state[order[i]];
    }

    dialog.m_pickList = (nPickList);
    dialog.m_state = (nState);
  }

  /**
   * Sets the checked state of every value to the given flag.
   */
  public void setAllChecked(int columnIndex, boolean value) {

    // The column index is not used; every row's state is set.
    for (int i = 0; i < dialog.m_state.length; i ++) {
      dialog.m_state[i] = value;
    }
  }

  static String [] getColumnNames(MultiValueTableModel model) {
    return model.columnNames;
  }
}
