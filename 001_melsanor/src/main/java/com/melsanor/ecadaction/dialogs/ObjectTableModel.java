package com.melsanor.ecadaction.dialogs;

import com.melsanor.gui.CTableModel;

/**
 * Table model over data stored column by column
 *
 */
class ObjectTableModel implements CTableModel {

    /**Table data, indexed by column first, then row*/
    private Object[][] data;
    /**Column names*/
    private String[] columnNames;

    private final EntityTypeFilterDialog dialog;

    /**Create the model*/
    public ObjectTableModel(EntityTypeFilterDialog dialog, Object[][] _data, String[] _columnNames) {
        this.dialog = dialog;
        data = _data;
        columnNames = _columnNames;
    }

    /**Get the value at the cell given*/
    public Object getValueAt(int rowIndex, int columnIndex) {

        //need to reverse row and columns here
        return data[columnIndex][rowIndex];
    }

    /**Set value at the cell given*/
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        //need to reverse row and columns here
        data[columnIndex][rowIndex] = value;
    }

    /**Get the number of columns*/
    public int getColumnCount() {
        return columnNames.length;
    }

    /**Get the number of rows*/
    public int getRowCount() {
        //need to reverse row and columns here
        return data[0].length;
    }

    /**Get the name of the column given*/
    public String getColumnName(int column) {
        // Names and data must agree: getColumnCount uses columnNames, while cell access uses
        // data's first index.
        return columnNames[column];
    }

    /**Get the class of the column given*/
    public Class getColumnClass(int columnIndex) {
        // The column's class comes from row 0, so an empty table or a null first cell throws.
        return getValueAt(0, columnIndex).getClass();
    }

    /**True if column editable*/
    public boolean isCellEditable(int row, int column) {
        //only the first two columns are editable
        return column == 0 || column == 1;
    }
}
