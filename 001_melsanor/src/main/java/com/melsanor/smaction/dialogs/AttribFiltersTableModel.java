/*
 * Keeps attribute-filter rows for the search dialog. Each row is a two-element Vector: a Boolean
 * selection flag in column 0, and a definition in column 1 that is either an AttribFilterCriteria
 * or a String. Rows are added with addItem, edited through setValueAt and removed by index or all
 * together. The title of the definition column comes from the dialog's resource bundle.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.gui.CTableModel;
import com.melsanor.smaction.search.AttribFilterCriteria;

import java.util.Vector;

public class AttribFiltersTableModel implements CTableModel
{
    private String[] columnNames;
    private Vector rows;
    private final SMVueSearchDialog dialog;
    
    public void addItem( AttribFilterCriteria filter)
    {
        Vector row = new Vector();
        // A criteria row always starts selected.
        row.addElement( Boolean.TRUE);
        row.addElement( filter);
        rows.addElement( row);
    }
    
    public void addItem( Boolean isAttributeSelected, String value)
    {
        Vector row = new Vector();
        row.addElement( isAttributeSelected);
        row.addElement( value);
        rows.addElement( row);
    }
    
    public AttribFiltersTableModel(SMVueSearchDialog _dialog)
    {
        dialog = _dialog;
        // Column 0 has an empty title. It holds the selection flag.
        columnNames = new String[] {"", dialog.getBundleString("DEFINITION")};
        
        rows = null;
        rows = new Vector();
    }
    
    public Object getValueAt( int row, int col)
    {
        return ((Vector)rows.elementAt( row)).elementAt( col);
    }
    
    /**
     * The cell is replaced in the row's Vector, which is how a change to the column 0 flag is
     * kept.
     */
    public void setValueAt( Object object, int row, int col)
    {
        ((Vector)rows.elementAt( row)).setElementAt( object, col);
    }
    
    public int getColumnCount()
    {
        return columnNames.length;
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public String getColumnName( int col)
    {
        return columnNames[ col];
    }

    public Class getColumnClass( int col)
    {
        return getValueAt(0, col).getClass();
    }

    public boolean isCellEditable( int row, int col)
    {
        // Only the selection flag can be edited. The definition column is read-only.
        return col == 0;
    }
    
    public void removeItem(int ind)
    {
        // Later rows shift up by one, so the row indices that callers hold above ind change.
        rows.removeElementAt( ind);
    }

    public void removeAll()
    {
        rows.removeAllElements();
    }
}
