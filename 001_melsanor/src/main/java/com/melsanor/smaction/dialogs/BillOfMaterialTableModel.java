package com.melsanor.smaction.dialogs;

import com.melsanor.gui.CSortableTableModel;

import java.util.Vector;

// This class is used as the model for the grouped
// bill-of-material dialog.
//

class BillOfMaterialTableModel implements CSortableTableModel {

    // This field contains the names of the columns.
    //

    private String[] columnNames;

    // This field contains the group of rows to display.
    //

    private Vector rows;
    private final SMVueBillOfMaterialDialog dialog;

// -----------------------------------------------------------------------
//
// This constructor assigns the table rows and column names.
//
// </table>
// </table>
// Arg         Type        Purpose
// rows        Vector      rows of data.
// columnNames String[]    column names.
// </table>
//
// -----------------------------------------------------------------------

    public BillOfMaterialTableModel(SMVueBillOfMaterialDialog dialog, Vector rows, String[] columnNames) {
        this.dialog = dialog;
        this.columnNames = null;
        this.rows = null;

        this.rows = rows;
        this.columnNames = columnNames;
    }

// ------------------------------------------------------------------------------------------
//
// This implementation method gets the value at a cell indicated by a row and a column.
//
// </table>
// </table>
// Arg         Type        Purpose
// row         int         the row of the cell
// column      int         the column of the cell
// </table>
//
// </table>
// Type        returns the value at the cell
// Object      an empty string if there are no rows or the column is unknown
// </table>
//
// ------------------------------------------------------------------------------------------

    public Object getValueAt(int row, int column) {
        // A null row list gives an empty string, but getRowCount still calls rows.size(), which
        // fails when rows is null.
        if (rows == null) {
            return "";
        }

        // Each row is itself a Vector group; column 0 shows how many entities are in the group.
        Vector group = (Vector) rows.elementAt(row);
        switch (column) {
        case 0:
            return new Integer(group.size());
        case 1:
            return SMVueBillOfMaterialDialog.accessJoinEntityNames(dialog, group);
        }
        return "";
    }

// ----------------------------------------------------------------------------------------------------
//
// This implementation method gets the value at a cell indicated by a row and a column.
//
// <p><b>implementation note:</b>
// In this case, it is same as <code>getValueAt(row, column)</code>.
//
// </table>
// </table>
// Arg         Type        Purpose
// row         int         the row of the cell
// column      int         the column of the cell
// </table>
//
// </table>
// Type        returns the value at the cell
// Object      
// </table>
//
// ----------------------------------------------------------------------------------------------------

    public Object getComparableValueAt(int row, int column) {
        return getValueAt(row, column);
    }

// ------------------------------------------------------------------------------------------------------------------------------------------------------
//
// This implementation method does nothing; the cells cannot be changed by a user.
//
// </table>
// </table>
// Arg         Type        Purpose
// value       Object      the value to be set
// row         int         the row of the cell
// column      int         the column of the cell
// </table>
//
// ------------------------------------------------------------------------------------------------------------------------------------------------------

    public void setValueAt(Object value, int row, int column) {
    }

// ------------------------------------------------------------------------------------------
//
// This implementation method returns the column count.
//
// </table>
// </table>
// Type        returns the column count
// int
// </table>
//
// ------------------------------------------------------------------------------------------

    public int getColumnCount() {
        return columnNames.length;
    }

// ------------------------------------------------------------------------------------------
//
// This implementation method returns the row count.
//
// </table>
// </table>
// Type        returns the row count
// int
// </table>
//
// ------------------------------------------------------------------------------------------

    public int getRowCount() {
        return rows.size();
    }

// -----------------------------------------------------------------------------------------------------
//
// This implementation method tells the name of a column.
//
// </table>
// </table>
// Arg         Type        Purpose
// column      int         the column for which the column name is desired
// </table>
//
// </table>
// Type        returns the name
// String      
// </table>
//
// -----------------------------------------------------------------------------------------------------

    public String getColumnName(int column) {
        return columnNames[column];
    }

// -------------------------------------------------------------------------------------------------------
//
// This implementation method returns the column's class indicated by the column number.
//
// </table>
// </table>
// Arg         Type        Purpose
// column      int         the column whose class we are interested in
// </table>
//
// </table>
// Type        returns the class
// Class       
// </table>
//
// -------------------------------------------------------------------------------------------------------

    public Class getColumnClass(int column) {
        // The column class is read from row 0, so the model must have at least one group.
        return getValueAt(0, column).getClass();
    }

// ------------------------------------------------------------------------------
//
// This implementation method tells whether a cell is editable.
// <p><b>implementation note:</b> it always returns false.
//
// </table>
// </table>
// Arg         Type        Purpose
// row         int         the row of the cell
// column      int         the column of the cell
// </table>
//
// </table>
// Type        returns the TF
// boolean     
// </table>
//
// ------------------------------------------------------------------------------

    public boolean isCellEditable(int row, int column) {
        return false;
    }

// ------------------------------------------------------------------------------
//
// This implementation method tells whether a column is sortable.
// <p><b>implementation note:</b> it always returns true.
//
// </table>
// </table>
// Arg         Type        Purpose
// column      int         the column
// </table>
//
// </table>
// Type        returns the TF
// boolean     
// </table>
//
// ------------------------------------------------------------------------------

    public boolean sortable(int column) {
        return true;
    }

// -------------------------------------------------------------------------------------------------------
//
// This implementation method compares two objects.
// <p><b>implementation note:</b>
// Two strings are compared ignoring case; two numbers are compared as doubles.
// A null first value counts as smaller; other pairs count as ordered.
//
// </table>
// </table>
// Arg         Type        Purpose
// value1      Object      the first value
// value2      Object      the second value
// </table>
//
// </table>
// Type        returns the TF
// boolean     value1 <= value2
// </table>
//
// -------------------------------------------------------------------------------------------------------

    public boolean compare(Object value1, Object value2) {
        if (value1 == null)
            return true;
        if (value2 == null)
            return false;
        if (value1 instanceof String && value2 instanceof String)
            return (((String) value1).toUpperCase()).compareTo((((String) value2).toUpperCase())) <= 0;
        if (value1 instanceof Number && value2 instanceof Number)
            return ((Number) value1).doubleValue() <= ((Number) value2).doubleValue();
        return true;
    }

// ---------------------------------------------------------------------------------------------------------------------------
//
// This implementation method set the rows as they are indicated by the int array,
// which guarantees the each value indicated by each row in the new table model is unchanged.
//
// </table>
// </table>
// Arg         Type        Purpose
// order      int[]   update the grouped rows accordingly
// </table>
//
// ---------------------------------------------------------------------------------------------------------------------------

    public void setOrder(int[] order) {
        // The new vector holds the same group objects in the new order; the groups are not copied.
        Vector tempRows = new Vector(order.length);
        for (int i = 0; i < order.length; i++) {
            tempRows.addElement(rows.elementAt(order[i]));
        }

        rows = tempRows;

        // The dialog gets the reordered vector too, so it and this model share the same rows.
        SMVueBillOfMaterialDialog.accessSetRows(dialog, tempRows);
    }
}
