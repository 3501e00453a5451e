package com.melsanor.smaction.dialogs;

import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.GUIFactory;

/*--------------------------------------------------------------------------
 * NAME:
 * PMIFilterTableModel
 *
 * FUNCTION DESCRIPTION: This class enables the table containing a list of 
 * PMIFilterOption to display and sort itself.
 *--------------------------------------------------------------------------
 */
class PMIFilterTableModel implements CSortableTableModel {

    /**
    * The index of name column.
    */
    public static final int NAME_COLUMN = 0;

    /**
    * The index of enabled column.
    */
    public static final int ENABLED_COLUMN = 1;

    /**
    * The index of state column.
    */
    public static final int STATE_COLUMN = 2;

    /**
    * An array of PMIFilterOption to be displayed.
    */
    private PMIFilterOption[] options;

    /**
    * The names of columns.
    */
    private String[] columnNames;
    private final PMIFilterOptionsPage page;

    /**
    * Constructs a <code>PMIFilterTableModel</code>.
    *
    * @param columnNames the names of columns
    * @param options an array of PMIFilterOption to be displayed
    */
    public PMIFilterTableModel(PMIFilterOptionsPage page, String[] columnNames, PMIFilterOption[] options) {
        this.page = page;
        this.columnNames = columnNames;
        this.options = options;
    }

    /***************************************************************************
    * Implementation of CTableModel information query.
    ***************************************************************************/

    /**
    * Returns the value at a cell.
    *
    * @param row the row number of the cell's value
    * @param column the column number of the cell's value
    * @return the value at the cell
    */
    public Object getValueAt(int row, int column) {
        switch (column) {
        case NAME_COLUMN:
            return options[row].getName();
        case ENABLED_COLUMN:
            {
                return options[row].isEnabled().booleanValue() ? Boolean.TRUE : Boolean.FALSE;
            }
        case STATE_COLUMN:
            {
                Integer state = options[row].getState();
                // a state of 3 shows no check box
                if (state.intValue() == 3) {
                    return "";
                }
                // A new check box is built on every call, so the state column yields a different
                // object each time it is read.
                CTriStateCheckBox triBox = GUIFactory.createTriStateCheckBox();
                triBox.setTriStateEditMode(true);
                // Only states 0, 1 and 2 are copied into the box; any other value leaves the box
                // in its default state.
                switch (state.intValue()) {
                case 0:
                    triBox.setState(0);
                    break;
                case 1:
                    triBox.setState(1);
                    break;
                case 2:
                    triBox.setState(2);
                    break;
                default:
                    break;
                }
                return triBox;
            }
        default:
            return null;
        }
    }

    /**
    * Returns the comparable value at a cell, which is the same as the return of
    * <code>getValueAt(row, column)</code>.
    *
    * @param row the row number of the cell's value
    * @param column the column number of the cell's value
    * @return the comparable value at the cell
    */
    public Object getComparableValueAt(int row, int column) {
        // The state column returns check boxes, which compare() does not order, but only the name
        // column is sortable.
        return getValueAt(row, column);
    }

    /**
    * Returns the state of the check box.
    *
    * @param row the row number of the cell's state
    * @return the state at row 
    */
    public int getState(int row) {
        return options[row].getState().intValue();
    }

    /**
    * Returns whether the check box is enabled.
    *
    * @param row the row number of the cell's state
    * @return whether check box is enabled at row
    */
    public boolean isEnabled(int row) {
        return options[row].isEnabled().booleanValue();
    }

    /**
    * Sets the value at a cell.
    *
    * @param value the value to be set
    * @param row the row number of the cell
    * @param column the column number of the cell
    */
    public void setValueAt(Object value, int row, int column) {
        // A read-only page ignores every edit, even if the table calls this directly.
        if (PMIFilterOptionsPage.isReadOnly(page))
            return;
        if (value instanceof Boolean || value instanceof Integer || value instanceof CTriStateCheckBox) {
            switch (column) {
            case ENABLED_COLUMN:
                options[row].setEnabled((Boolean) value);
                break;
            case STATE_COLUMN:
                // The state cell is checked again so that state 3 rows are never overwritten
                // through this path.
                if (isCellEditable(row, column)) {
                    if (value instanceof CTriStateCheckBox) {
                        options[row].setState(new Integer(((CTriStateCheckBox) value).getState()));
                    }
                    else
                        options[row].setState((Integer) value);
                }
                break;
            default:
                break;
            }
        }
    }

    /***************************************************************************
    * Implementation of CTableModel.
    ***************************************************************************/

    /**
    * Returns the number of colums.
    *
    * @return the number of columns
    */
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
    * Returns the number of rows
    *
    * @return the number of rows
    */
    public int getRowCount() {
        return options.length;
    }

    /**
    * Returns the column name.
    *
    * @param column the column number of a header
    * @return the header (a localized string) at the column
    */
    public String getColumnName(int column) {
        return columnNames[column];
    }

    /**
    * Returns the class of a column. This is used to tell how to contruct the
    * table cell editor and render.
    *
    * @param column the column index
    * @return the class of the column
    */
    public Class getColumnClass(int column)
    {
        // Column classes come from row 0, so the options array must not be empty.
        return getValueAt(NAME_COLUMN, column).getClass();
    }

    /**
    * Tells if a cell is editable.
    *
    * @param row the row number of the cell
    * @param column the column number of the cell
    * @return <code>true</code> if the cell is editable
    */
    public boolean isCellEditable(int row, int column) {
        if (PMIFilterOptionsPage.isReadOnly(page))
            return false;
        if (column == ENABLED_COLUMN) {
            return true;
        }
        else if (column == STATE_COLUMN) {
            // Rows in state 3 stay fixed; all other states can be edited.
            return options[row].getState().intValue() != 3;
        }
        return false;
    }

    /***************************************************************************
    * Implementation of CSortableTableModel.
    ***************************************************************************/

    /**
    * Tells if a column is sortable
    *
    * @param column the column number
    * @return <code>true</code> if the column is sortable
    */
    public boolean sortable(int column) {
        return (column == NAME_COLUMN);
    }

    /**
    * Compares two values.
    *
    * @param value1 the first value
    * @param value2 the second value
    * @return <code>true</code> if the <code>value1</code> is less than or equal to
    * <code>value2</code>
    */
    public boolean compare(Object value1, Object value2) {
        // A null first value counts as less than or equal to anything, and a null second value as
        // greater.
        if (value1 == null)
            return true;
        if (value2 == null)
            return false;
        if (value1 instanceof String && value2 instanceof String) {
            return ((String) value1).compareTo((String) value2) <= 0;
        }
        else if (value1 instanceof Boolean && value2 instanceof Boolean) {
            // Equal flags count as ordered; otherwise true sorts before false, so enabled rows
            // come first.
            if (((Boolean) value1).booleanValue() == ((Boolean) value2).booleanValue())
                return true;
            return ((Boolean) value1).booleanValue();
        }
        // Mixed or unknown types are treated as already in order.
        return true;
    }

    /**
    * Sorts the data in the table model. The parameter <code>order</code> array 
    * represents the new order of the data. For example, to reverse the order,
    * the order should be <code>{ n, n - 1, ..., 1, 0 }</code> where <code>n</code>
    * is the number of rows. The length of the <code>order</code> should be the
    * number of rows.
    *
    * @param order the new order of the data
    */
    public void setOrder(int[] order) {
        // An order array of the wrong length is ignored, so a partial permutation never drops
        // options.
        if (order.length != options.length)
            return;

        PMIFilterOption[] newOptions = new PMIFilterOption[options.length];
        for (int i = 0; i < order.length; i++) {
            // Each new slot i takes the old row order[i]; for example order {2,0,1} moves the old
            // third row to the top.
            newOptions[i] = options[order[i]];
        }
        options = newOptions;
    }

    public void selectAll(int column) {
        switch (column) {
        case PMIFilterTableModel.ENABLED_COLUMN:
            for (int row = 0; row < options.length; row++) {
                options[row].setEnabled(Boolean.TRUE);
            }
            break;
        case PMIFilterTableModel.STATE_COLUMN:
            // One shared Integer is given to every row; rows in state 3 keep their state because
            // setState ignores them.
            Integer state = new Integer(1);
            for (int row = 0; row < options.length; row++) {
                options[row].setState(state);
            }
            break;
        } // end: switch (column)
    }

    public void deselectAll(int column) {
        switch (column) {
        case PMIFilterTableModel.ENABLED_COLUMN:
            for (int row = 0; row < options.length; row++) {
                options[row].setEnabled(Boolean.FALSE);
            }
            break;
        case PMIFilterTableModel.STATE_COLUMN:
            Integer state = new Integer(0);
            for (int row = 0; row < options.length; row++) {
                options[row].setState(state);
            }
            break;
        } // end: switch (column)
    }

    public void setAllMixed(int column) {
        switch (column) {
        case PMIFilterTableModel.STATE_COLUMN:
            // State 2 is the mixed tri-state value; only the state column has a mixed setting.
            Integer state = new Integer(2);
            for (int row = 0; row < options.length; row++) {
                options[row].setState(state);
            }
            break;
        } // end: switch (column)
    }

    public PMIFilterOption[] getOptions() {
        return options;
    }
}
