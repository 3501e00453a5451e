/*
 * Presents a list of AttributeRow objects as a three-column read-only table of strings. getValueAt
 * picks the row and maps the column index to one of the row's getters. Column titles are supplied
 * by the caller and turned into text with String.valueOf.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.gui.CTableModel;

import java.util.List;

/**
 * Read-only table of attribute rows: column 0 the name, 1 the data type, 2 the value.
 */
class AttributesTableModel implements CTableModel
{
    private final Object[] columnTitles;
    /**
     * Every element must be an AttributeRow, because getValueAt casts it without checking.
     */
    private final List rows;

    AttributesTableModel(AttributesPage page, Object[] columnTitles, List rows)
    {
        this.columnTitles = columnTitles;
        this.rows = rows;
    }

    public Object getValueAt(int row, int column)
    {
        AttributeRow r = (AttributeRow) rows.get(row);
        switch (column)
        {
        case 0:
            return r.getName();
        case 1:
            return r.getTypeName();
        case 2:
            return r.getValue();
        default:
            // Any column index other than 0, 1 or 2 gives null instead of throwing.
            return null;
        }
    }

    public void setValueAt(Object value, int row, int column)
    {
    }

    public int getColumnCount()
    {
        return columnTitles.length;
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public String getColumnName(int column)
    {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(columnTitles[column]);
    }

    public Class getColumnClass(int column)
    {
        return String.class;
    }

    public boolean isCellEditable(int row, int column)
    {
        return false;
    }
}
