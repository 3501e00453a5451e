package com.melsanor.ecadaction.dialogs;

import com.melsanor.gui.CTableModel;

import java.util.Vector;

class AttributeTableModel implements CTableModel 
{   
    /** The table rows. */
    private Vector rows;

    /** The list of column names. */
    private String[] columnNames;
    
    /** Current row */
    Vector currentRow;
    
    /**
     * Append row into the AttributeTable
     */
    public void addRow(String name, String value)
    {
       // currentRow always points at the last row added.
       currentRow = new Vector();
       currentRow.addElement(name);
       currentRow.addElement(value);  
       
       rows.addElement(currentRow);
    }
    
    public AttributeTableModel(EntityBrowserDialog o)
    {
      owner = o;
      currentRow = null;
      columnNames = new String[] {" Attribute ", " Value "};
      rows = null;  
      
      // rows is never null after construction, so the null checks below always pass.
      rows = new Vector();     
      currentRow = new Vector();
    }
    
    /** 
    * Returns the object in a cell. 
    * @param row Row index.
    * @param col Column index.
    * @return Cell object.
    */
    public Object getValueAt(int row, int col) 
    {
      return ((Vector)rows.elementAt(row)).elementAt(col);
    }
    
    /** 
    * Sets the object in a cell. 
    * @param value New cell object.
    * @param row Row index.
    * @param col Column index.
    */
    public void setValueAt(Object value, int row, int col) 
    {
      ((Vector)rows.elementAt(row)).setElementAt(value, col);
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
      // Uses row 0, so an empty table throws here.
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
      return false;
    }  
    
    /**
     * Clear all rows
     */ 
    public void clearRows() 
    {       
      if(rows != null) /* table is not empty */
      {
        rows.removeAllElements();
      }
    }
    
    public void removeRow(int row)
    {
      // Indices outside the row range are ignored.
      if(rows != null && row >= 0 && row < rows.size()) /* valid row index */
      {
        rows.removeElementAt(row);
      }
    }
    
    private final EntityBrowserDialog owner;
  }
