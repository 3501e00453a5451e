package com.melsanor.smaction.dialogs;

import com.melsanor.gui.CTableModel;

import java.util.Vector;

// This class is the table model for the part alignment list.
// The second column holds a checkbox for flipping the part.
//

class PartAlignmentTableModel implements CTableModel {

    // This field contains all the alignment pairs shown in the table;
    // the flipped attribute of each pair is changed by user
    // interaction with the checkboxes
    //

    private Vector rows;

    // This field contains the names of the columns.
    //

    private String[] columnNames;
    private final PartAlignmentDialog dialog;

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

    public PartAlignmentTableModel(PartAlignmentDialog dialog, Vector rows, String[] columnNames) {
        this.dialog = dialog;
        this.rows = null;
        this.columnNames = null;

        this.rows = rows;
        this.columnNames = columnNames;
    }

// -----------------------------------------------------------------------
//
// This implementation method returns the row count.
//
// </table>
// </table>
// Type        returns the row count
// int
// </table>
//
// -----------------------------------------------------------------------

    public int getRowCount() {
        return rows.size();
    }

// -----------------------------------------------------------------------
//
// This implementation method returns the column count.
//
// </table>
// </table>
// Type        returns the column count
// int
// </table>
//
// -----------------------------------------------------------------------

    public int getColumnCount() {
        return columnNames.length;
    }

// -----------------------------------------------------------------------
//
// This implementation method gets the column name.
//
// </table>
// </table>
// Arg         Type        Purpose
// column      int         the column number
// </table>
//
// </table>
// Type        returns the column name
// String      
// </table>
//
// -----------------------------------------------------------------------

    public String getColumnName(int column) {
        return columnNames[column];
    }

// -----------------------------------------------------------------------
//
// This implementation method gets the column class.
//
// </table>
// </table>
// Arg         Type        Purpose
// column      int         the column number
// </table>
//
// </table>
// Type        returns the column class
// Class       
// </table>
//
// -----------------------------------------------------------------------

    public Class getColumnClass(int column) {
        // Column classes are taken from the first row, so this needs at least one row; an empty
        // vector makes elementAt(0) throw.
        return getValueAt(0, column).getClass();
    }

// -----------------------------------------------------------------------
//
// This implementation method tells whether the cell is editable
//
//
// </table>
// Arg         Type        Purpose
// row         int         the row
// column      int         the column
// </table>
//
// -----------------------------------------------------------------------

    public boolean isCellEditable(int row, int column) {
        // Only the flip checkbox column can be edited; the pair text in column 0 is read-only.
        return (column == 1);
    }

// -----------------------------------------------------------------------
//
// This implementation method sets the value at the rowXcolumn.
//
//
// </table>
// </table>
// Arg         Type        Purpose
// value       Object      the value to be set
// row         int         the row
// column      int         the column
// </table>
//
// -----------------------------------------------------------------------

    public void setValueAt(Object value, int row, int column) {
        if (column == 1 && value instanceof Boolean) {
            AlignmentPair pair = (AlignmentPair) rows.elementAt(row);
            if (pair != null) {
                boolean old = pair.isFlipped();
                // The Boolean is turned back into a primitive through its string form; only "true"
                // in any case gives true.
                boolean flipped = Boolean.valueOf(((Boolean) value).toString()).booleanValue();
                pair.setFlipped(flipped);
                // The dialog is told and refreshed only when the flag really changes, so setting
                // the same value twice causes no refresh.
                if (old != flipped) {
                    PartAlignmentDialog.setTableDirty(dialog, false);
                    PartAlignmentDialog.refreshTable(dialog);
                }
            }
        }
    }

// -----------------------------------------------------------------------
//
// This implementation method gets the value at the rowXcolumn.
//
// </table>
// </table>
// Arg         Type        Purpose
// row         int         the row
// column      int         the column
// </table>
//
// </table>
// Type        returns the value
// Object      
// </table>
//
// -----------------------------------------------------------------------

    public Object getValueAt(int row, int column) {
        // Rows must hold AlignmentPair objects; any other element makes the cast throw.
        AlignmentPair pair = (AlignmentPair) rows.elementAt(row);
        switch (column) {
        case 0:
            return pair.toString();
        case 1:
            // Columns other than 0 and 1 give null.
            return new Boolean(pair.isFlipped());
        }
        return null;
    }
}
