/*
 * Presents the dialog's attribute specs as a three-column table of name, value and DMS value,
 * reading and writing the dialog's attribute array by row index. Only the value column can be
 * edited, and every column is sortable. Sorting works by setOrder rebuilding the attribute array
 * in the new row order.
 */
package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.CSortableTableModel;
import com.melsanor.markupbean.DMSAttributeSpec;

import java.util.Vector;

class DMSAttributesTableModel implements CSortableTableModel {
  static final int COL_NAME = 0;
  static final int COL_VALUE = 1;
  static final int COL_DMS_VALUE = 2;
  private String [] columnNames;
  private final DMSAttributesDialog dialog;

  public DMSAttributesTableModel(DMSAttributesDialog dialog) {
    super();
    this.dialog = dialog;
    columnNames = new String [] {
      dialog.localize("NAME"),
      dialog.localize("VALUE"),
      dialog.localize("VALUE_FROM_DMS"),
    };
  }
  
  public int getColumnCount() {
    return columnNames.length;
  }
  
  public int getRowCount() {
    // A null attribute array counts as zero rows.
    return dialog.getAttributes() == null ? 0 : dialog.getAttributes().length;
  }
  
  public String getColumnName(int columnIndex) {
    return columnNames[columnIndex];
  }
  
  public Class getColumnClass(int columnIndex) {
    // getValueAt returns a String for every column and turns bad indices into "", so this gives
    // String.class even for an empty table.
    return getValueAt(0, columnIndex).getClass();
  }
  
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    try {
      // Editing needs a writable dialog, the value column and a writable spec. Any failure, such
      // as a row out of range, means the cell is not editable.
      if (this.dialog.isReadOnly()) {
        return false;
      }
      if (columnIndex != COL_VALUE) {
        return false;
      }
      return !dialog.getAttributes()[rowIndex].isReadOnly();
    } catch (Exception x) {
      return false;
    }
  }//end isCellEditable

  private Object getSpecValue(DMSAttributeSpec spec, int colIndex) {
    String value = null;
    if (spec != null) {
      switch (colIndex) {
        case COL_NAME:
          value = spec.getName();
          break;
        case COL_VALUE:
          value = spec.getValue();
          break;
        case COL_DMS_VALUE:
          value = spec.getDmsValue();
          break;
      }
    }
    return value;
  }//end getSpecValue
  
  public Object getValueAt(int rowIndex, int columnIndex) {
    Object value = null;
    try {
      DMSAttributeSpec a = dialog.getAttributes()[rowIndex];
      value = getSpecValue(a, columnIndex);
    } catch (Exception x) {
      // The supplied indices are not valid.
    }
    // Null spec values and invalid indices both show as an empty string.
    return value != null ? value : "";
  }//end getValueAt
  
  private void setSpecValue(DMSAttributeSpec spec, int colIndex, Object value) {
    Object ob = null; 
    if (spec != null) {
      switch (colIndex) {
        case COL_NAME:
          spec.setName(value.toString());
          break;
        case COL_VALUE:
          spec.setValue(value.toString());
          break;
        case COL_DMS_VALUE:
          spec.setDmsValue(value.toString());
          break;
      }
    }
  }//end setSpecValue
  
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    try {
      DMSAttributeSpec a = dialog.getAttributes()[rowIndex];
      // A null value makes setSpecValue throw on toString. That exception, like a bad index, is
      // swallowed here and leaves the spec unchanged.
      setSpecValue(a, columnIndex, aValue);
    } catch (Exception x) {
      // The supplied indices are not valid.
    }
  }//end setValueAt
  

  public Object getComparableValueAt(int rowIndex, int columnIndex) {
    Object value = getValueAt(rowIndex, columnIndex);
    if (value == null) {
      value = "";
    }
    return value;
  }//end getComparableValueAt
  
  public boolean sortable(int columnIndex) {
    return true;
  }
  
  public boolean compare(Object ob1, Object ob2) {
    if (ob1 == null) {
      return true;
    }
    if (ob2 == null) {
      return false;
    }
    // True when ob1 sorts at or before ob2 in string order, with null first: "apple" against
    // "banana" gives true.
    return ob1.toString().compareTo(ob2.toString()) <= 0;
  }//end compare

  public void setOrder(int[] ordering) {
    Vector ob = new Vector(ordering.length);
    int i;
    // The specs are gathered in their new order before the array is replaced, because each entry
    // of ordering is a position in the old array: ordering {2, 0, 1} puts the old third spec
    // first.
    for (i = 0; i < ordering.length; i ++) {
      ob.addElement(dialog.getAttributes()[ordering[i]]);
    }
    dialog.m_attributes = (new DMSAttributeSpec[ordering.length]);
    ob.copyInto(dialog.getAttributes());
  }//end setOrder

}//end DMSAttributesTableModel
