/*
 * Read-only table model over a two-dimensional row array for the compare-results dialog. setData
 * swaps the whole array, so the row count follows the new array; a null array gives zero rows.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.gui.CTableModel;

class CompareResultsTableModel
    implements CTableModel {

    private Object[][] data;
    private String[]   columnNames;
    private final SMVueCompareResultsDialog dialog;


    public CompareResultsTableModel(SMVueCompareResultsDialog dialog, Object[][] rows,
                                    String[] columns) {
        this.dialog = dialog;
        data = rows;
        columnNames = columns;
    }

    public void setData(Object[][] rows) {
        data = rows;
    }


    public Object getValueAt(int rowIndex, int columnIndex) {

        Object value = null;

        // A null array or a null row gives a null cell rather than an exception; an out-of-range
        // index still throws.
        if (data != null) {
            if (data[rowIndex] != null) {
                value = data[rowIndex][columnIndex];
            }
        }

        return value;
    }


    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // not implemented as all grid cells are read only!
    }


    public int getColumnCount() {
        return columnNames.length;
    }


    public int getRowCount() {
        return (data == null) ? 0 : data.length;
    }


    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }


    public Class getColumnClass(int columnIndex) {
        
        // With no rows, or a null first cell, the column is reported as String, so an empty table
        // still gets a class.
        Object value = (getRowCount() > 0) ? getValueAt(0,columnIndex) : null;

        return (value == null)? "".getClass() : value.getClass();
    }


    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return false;
    }
}
