package com.melsanor.ecadaction.dialogs;

import com.melsanor.gui.CTableModel;

import java.util.Vector;

/** Table model whose rows are object arrays. */
class ObjectRowTableModel implements CTableModel 
{   
    /** The table rows. */
    private Vector rows;

    /** The list of column names. */
    private String[] columnNames;
   
    /**
     * Stores the given row vector and column array as is; each row element must be an Object[] at
     * least as long as the column array.
     */
    public ObjectRowTableModel(BomGenerateDialog o, Vector row, String[] column)
    {
      owner = o;
      rows = null;
      columnNames = null;
      
      rows = row;
      columnNames = column;
    }
    
    /** 
    * Returns the object in a cell. 
    * @param row Row index.
    * @param col Column index.
    * @return Cell object.
    */
    public Object getValueAt(int row, int col) 
    {
      // Throws ClassCastException if a row is not an Object[].
      return ((Object[])rows.elementAt(row))[col];
    }
    
    /** 
    * Sets the object in a cell. 
    * @param value New cell object.
    * @param row Row index.
    * @param col Column index.
    */
    public void setValueAt(Object value, int row, int col) 
    {
      ((Object[])rows.elementAt(row))[col] = value;
    }
    
    /** 
    * Returns the number of columns. 
    * @return Number of columns.
    */
    public int getColumnCount() 
    {
      return columnNames.length;
    }

    /** 
    * Returns the number of rows. 
    * @return Number of rows.
    */
    public int getRowCount() 
    {
      return rows.size();
    }

    /** 
    * Returns the name of a column. 
    * @param col Column index.
    * @return Column name.
    */
    public String getColumnName(int col) 
    {
      return columnNames[col];
    }

    /** Returns the data type of the given column. @return The data type. */ 
    public Class getColumnClass(int columnIndex) 
    {
      // Uses row 0 to infer the class, so an empty table throws here; a null cell in row 0 also
      // throws.
      return getValueAt(0, columnIndex).getClass();
    }

    /** 
    * Indicates whether a cell is editable. 
    * @param row Row index.
    * @param col Column index.
    * @return <b>True</b> if the cell is editable.
    */
    public boolean isCellEditable(int row, int col) 
    {    
        // Only the first column can be edited.
        return (col == 0 );
    }  
  
    private final BomGenerateDialog owner;
}
