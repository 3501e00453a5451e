/*
 * Table model of search results in which each row is a Vector of two cells: a type text and a name
 * cell. addItem(entity) derives the type text from the entity's type and subtype and wraps the
 * entity in a TableVueEntity. addItem(type, name) stores two plain strings. Sorting is driven from
 * outside: compare orders cells by their toString text, and setOrder rebuilds the row list from an
 * index mapping.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.gui.CSortableTableModel;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.smaction.search.EntityTypeNames;

import java.util.Vector;

public class ResultTableModel implements CSortableTableModel
{
    private String[] columnNames;
    /**
     * Never null after construction.
     */
    private Vector rows;
    private final SMVueSearchDialog dialog;
    
    public void addItem( VueEntity entity)
    {
        Vector row = new Vector();
        row.addElement( EntityTypeNames.getClearEntityTypeName( 
        		EntityTypeNames.resolveClearEntityType( entity.getType(), entity.getSubType())));
        row.addElement( new TableVueEntity(dialog, entity));
        rows.addElement( row);
    }
    
    public void addItem( String type, String name)
    {
        Vector row = new Vector();
        row.addElement( type);
        row.addElement( name);
        rows.addElement( row);
    }
    
    public ResultTableModel(SMVueSearchDialog _dialog)
    {
        dialog = _dialog;
        
        columnNames = new String[] {dialog.getBundleString("TYPE"), dialog.getBundleString("NAME")};
        rows = null;
        rows = new Vector();
    }

    public Object getValueAt( int row, int col)
    {
        return ((Vector)rows.elementAt( row)).elementAt( col);
    }
    
    public Object getComparableValueAt( int row, int col)
    {
        return getValueAt( row, col);
    }
    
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
        // Uses the class of the first row's cell, so a column holding TableVueEntity in some rows
        // and String in others reports whichever comes first.
        return getValueAt(0, col).getClass();
    }

    public boolean isCellEditable( int row, int col)
    {
        return false;
    }
    
    public boolean sortable( int col)  {
        return true;
    }

    public void removeAll()
    {
        if( rows != null)
            rows.removeAllElements();
    }
    
    public void setOrder( int[] mapping)
    {
        Vector tmp = rows;
        // This local shadows the field; mapping[i] is the old index of the row placed at position
        // i. For example, {2, 0, 1} puts old rows 2, 0, 1 in that order, and rows absent from the
        // mapping are dropped.
        Vector rows = new Vector();
        for( int i = 0; i < mapping.length; i++)
            rows.addElement( tmp.elementAt( mapping[ i]));
        this.rows = rows;
    }
    
    public boolean compare(Object a, Object b)
    {
        // True when a's text sorts before or equal to b's, compared case-sensitively by character
        // code, so "B" comes before "a".
        return a.toString().compareTo( b.toString())<=0;
    }
}
