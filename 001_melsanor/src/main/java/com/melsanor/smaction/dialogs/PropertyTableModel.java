package com.melsanor.smaction.dialogs;

import com.melsanor.core.Property;
import com.melsanor.gui.CSortableTableModel;

class PropertyTableModel implements CSortableTableModel {
    private Object[] columnNames = null;
    private Property[] properties = null;
    /**
     * Maps displayed row to index in properties; stays null for an empty array, which is safe
     * because getRowCount is then 0.
     */
    private int[] rowOrder = null;
    private final FilePropertiesPage page;

    /** 
     * Create a new instance of PropertyTableModel.
     * @param colNames strings for column headers
     * @param theProperties the properties to show
     */
    PropertyTableModel(FilePropertiesPage parent, Object[] colNames,
        Property[] theProperties) {

        page = parent;
        columnNames = colNames;
        properties = theProperties;
        // A null properties array throws here.
        if (properties.length > 0) {
            //initialize row order.
            rowOrder = new int[properties.length];
            for (int i = 0; i < rowOrder.length; i++) {
                rowOrder[i] = i;
            }
        }
    }

    /**
     * Answer the number of columns in the model.
     * @return the number columns
     */	
    public int getColumnCount() {
        return columnNames.length;
    }

    /** 
     * Answer the number of rows in the table.
     * @return the number of rows
     */
    public int getRowCount() {
        return properties.length;
    }
			
    /** 
     * Get the value of a cell.
     * @param rowIndex the row whose value is to be queried
     * @param columnIndex the column whose value is to be queried
     * @return the value of the cell.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Rows go through rowOrder so sorting never reorders the properties array itself.
        if (properties != null && rowIndex >= 0 && rowIndex < getRowCount()) {
            switch (columnIndex) {
            case 0:
                return(properties[rowOrder[rowIndex]].getName());
            case 1:
                return(properties[rowOrder[rowIndex]].getValue());
            default:
                break;
            }
        }
        return null;
    }
			
    /**
     * Return the name of a particular column.
     * @param columnIndex  the index of the column
     * @return  the name of the column
     */
    public String getColumnName(int columnIndex) {
        if (columnIndex >= 0 && columnIndex < columnNames.length) {
            return ((String)columnNames[columnIndex]);
        }else{
            return null;
        }
    }

    /**
     * Return the class of a particular column.
     * @param columnIndex the index of a column
     * @return the class of elements in the column referenced by columnIndex
     */
    public Class getColumnClass(int columnIndex) {
        return String.class;
    }

    /**
     * Returns true if cell defined by rowIndex and column Index is editable.
     * @param  rowIndex  the row number of a cell
     * @param colIndex  the column number of a cell
     * @return true if cell is editable
     */
    public boolean isCellEditable(int rowIndex, int colIndex) {
        return false;
    }
			
    /** 
     * If cell editing were allowed, this sets the value.
     * @param  aValue  the new value of the cell
     * @param  rowIndex  the row number of the cell
     * @param colIndex  the column number of the cell
     */
    public void setValueAt(Object aValue, int rowIndex, int colIndex) {
        return;
    }

    /**
     * Method from CSortableTableModel interface.
     */
    public Object getComparableValueAt(int rowIndex, int columnIndex) {
        return getValueAt(rowIndex, columnIndex);
    }

    public boolean sortable(int columnIndex) {
        return true;
    }

    /**
     * Returns true when o1 sorts at or before o2; null sorts first and mismatched types count as
     * ordered.
     */
    public boolean compare(Object o1, Object o2) {
        if (o1 == null) {
            return true;
        } else if (o2 == null) {
            return false;
        } else if (o1 instanceof String && o2 instanceof String) {
            return ((String)o1).compareTo((String)o2) <= 0;
        } else if (o1 instanceof Boolean && o2 instanceof Boolean) {
            if (((Boolean)o1).booleanValue() == ((Boolean)o2).booleanValue()) {
                return true;
            } else {
                // Unequal Booleans: true comes first, false last.
                return ((Boolean)o1).booleanValue(); //false compares as greater than true
            }
        } else {
            return true;
        }
    }

    /**
     * order lists current display positions in their new sequence; composing with rowOrder keeps
     * indices into properties. Example: rowOrder {2,0,1}, order {1,2,0} gives {0,1,2}.
     */
    public void setOrder(int[] order) {
        int[] newRowOrder = new int[order.length];
        for (int i = 0; i < newRowOrder.length; i++) {
            newRowOrder[i] = rowOrder[order[i]];
        }
        rowOrder = newRowOrder;
    }
}
