package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.gui.CTableModel;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.util.Vector;

/** Model for frame list table. */
class FrameListModel implements CTableModel 
{
  /** The list of column names. */
  String []columnNames;

  /** The table rows. */
  private final Vector rows;  

  /**
   * Builds one row per frame: column 0 starts as Boolean.TRUE, column 1 holds the display name.
   * Rows are built once here, so later frame changes are not reflected.
   */
  public FrameListModel(CrossProbeSelectDialog o, VueFrame []frames)
  {
    owner = o;    
    columnNames = new String[2]; 
   
    // Load column names...
    columnNames[0] = Resources.loadDialogString("STATUS");
    columnNames[1] = Resources.loadDialogString("NAME");
    
    rows = new Vector();
    
    for (int i=0; i<frames.length; i++)
    {
      Vector row = new Vector();      
      row.addElement(Boolean.TRUE);

      // Display the Doc Name if it is a DMS document 
      
      VueBean vBean = frames[i].getActiveBean();
      DocID docID = vBean.getDocID();
      
      // Non-DMS documents, or frames without a DocID, show the stripped file path; DMS documents
      // show their document name instead.
      if(docID == null || docID.isDMS() == false)
      {
        row.addElement(owner.stripUserPrefix(frames[i].getActiveBean().getFile()));
      }
      else
      {
        row.addElement(vBean.getFileInfo().getDocName());
      }
     
      rows.addElement(row);
    }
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
   * Returns the file path for a given row 
   * @param rowIndex Row index
   * @return File path
   */
   
  public String getFileName(int rowIndex) 
  {
    Vector vRow = (Vector)rows.elementAt(rowIndex);     
    
    // Rows built by this model hold only two elements, so this returns column 1 unless a caller
    // has appended a third element to the row vector.
    if (vRow.size() > 2)
    {
      return ((String)vRow.elementAt(2)); 
    }
    else
    {
      return ((String)vRow.elementAt(1));
    }  
  }  

  /**
   * Return the column class
   * @param columnIndex column number
   */ 
  public Class getColumnClass(int columnIndex) 
  {
    // Uses row 0 to infer the class, so calling this on an empty model throws.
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
    // Only the status checkbox column (index 0) is editable.
    return col < 1;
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
   * Returns the table rows of a model.
   * @param model The model.
   * @return The rows.
   */
  static Vector getRows(FrameListModel model)
  {
    // Returns the live row vector, not a copy; edits through it change the table contents.
    return model.rows;
  }
  
  private final CrossProbeSelectDialog owner;
}
