package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.jvue2d.Vue2DEntity;

import java.util.HashMap;
import java.util.Vector;

/** Table model controlling the entity table in the library browser. */
 public class EntityTableModel implements CSortableTableModel
  {   
    /** The list of entities. */
    private Vector entities;
    
    /** The name of the attribute to display as the value */
    private String attributeName;
    
    /** If true, a first column is inserted for the page number. */
    
    private boolean showPage; 
    
    /** The value suffix for each entity type. */
    private HashMap typeNames;
    
    /**
     * The entities vector is held by reference until setOrder replaces it with a new vector.
     */
    public EntityTableModel(EntityBrowserDialog o, Vector entities, String attributeName, HashMap typeNames, boolean showPage)
    {
      owner = o;
      
      this.attributeName = null;
      this.entities = null;
      this.showPage = false;
      this.typeNames = null;
      
      this.entities = entities;
      this.attributeName = attributeName;
      this.showPage = showPage;
      this.typeNames = typeNames;
    }
    
    public void setAttributeName(String name)
    {
      this.attributeName = name;
    }
    
    /** 
     * Returns the object in a cell. 
     * @param row Row index.
     * @param col Column index.
     * @return Cell object.
     */
    public Object getValueAt(int row, int col) 
    {
      // A null entity list reads as empty cells and zero rows.
      if (this.entities == null) return "";
      
      Vue2DEntity entity = (Vue2DEntity)this.entities.elementAt(row);
      if (showPage)
      {
        if (col == 0)
        {
          return "" + entity.getPageNumber();
        }
        // Shifts the column so the remaining columns keep the same indices with or without the
        // page column.
        --col;
      }
      
      if (col == 0) 
      {
        return entity.getDisplayName();
      }
      else if (col == 1)
      {
        return entity.getType();
      }
      else if (col == 2)
      {
        Object value = entity.getResolvedAttribute(this.attributeName);
        // typeNames maps the entity type to its unit suffix; a type with no entry gives a null
        // suffix.
        String unitText = (String)typeNames.get(entity.getType());
        
        if (value == null) 
        {
          return "";
        }
        
        else if (value instanceof PAN_CtlPoint)
        {
          // Control points are formatted through the owner instead of toString().
          PAN_CtlPoint point = (PAN_CtlPoint)value;
          String text = owner.formatPoint(point);
          return owner.joinValueSuffix(text, unitText);
        }
        
        return owner.joinValueSuffix(value.toString(), unitText);   
      }
      
      return "";
    }

    /**
     * Returns the comparison code for the value. Usually the same as the 
     * regular visible value, although decorative text should be handled.
     * @param row The row index.
     * @param col The column index.
     * @return The compare object.
     */
    public Object getComparableValueAt(int row, int col)
    {
      return getValueAt(row, col);
    }

    /** 
     * Sets the object in a cell. This is a stub.
     * @param value New cell object.
     * @param row Row index.
     * @param col Column index.
     */
    public void setValueAt(Object value, int row, int col) 
    {
      // does nothing.
    }
    
    /**
     * Returns the offset for column index.
     * @return The column index offset.
     */
    public int getOffset()
    {
      return showPage ? 1 : 0;
    }
    
    /**
     * Returns the column index of the value.
     * @return The column index offset.
     */
    public int getValueColumn()
    {
      return showPage ? 3 : 2;
    }
    
    /** 
     * Returns the number of columns. 
     * @return Number of columns.
     */
    public int getColumnCount() 
    {
      return showPage ? 4 : 3;
    }

    /** 
     * Returns the number of rows. 
     * @return Number of rows.
     */
    public int getRowCount() 
    {
      if (this.entities == null) return 0;
      return this.entities.size();
    }

    /** 
     * Returns the name of a column. 
     * @param col Column index.
     * @return Column name.
     */
    public String getColumnName(int col) 
    {     
      if (showPage)
      {
        if (col == 0)
        {
          return "Page";
        }
        --col;
      }
      
      if (col == 0)
      {
        return "Owner";
      }
      else if (col == 1)
      {
        return "Type";
      }
      else if (col == 2)
      {
        return "Value";
      }
      
      return null;
    }  
    
    public Vue2DEntity getEntity(int index)
    {
      // Out-of-range indices return null; a null entity list still throws here.
      if (index < 0 || index >= entities.size()) return null;
      return (Vue2DEntity)entities.elementAt(index);
    }

    /** Returns the data type of a given column. */
    public Class getColumnClass(int columnIndex) 
    {
      // Uses row 0; an empty table or no entities yields String.
      if (getRowCount() == 0) return String.class;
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
     * Returns <b>true</b> if the column is sortable.
     * @param columnIndex The column index.
     * @return <b>True</b> if the column is sortable.
     */
    public boolean sortable(int columnIndex)
    {
      return true;
    }
   
    /**
     * Returns <b>true</b> if the first object is less than or equal to the second.
     * @param row1 The left value.
     * @param row2 The right value.
     * @return <b>True</b> if the first input value is less than or equal to the second.
     */
    public boolean compare(Object row1, Object row2)
    {
      try
      {
        // Casts both values to String, which holds because getValueAt returns only Strings or "".
        // Falls back to plain string order if the value comparison throws.
        return com.melsanor.ecadaction.EntityTableModel.compareNaturally((String)row1, (String)row2);
      }
      catch (Exception e)
      {
        return ((String)row1).compareTo(((String)row2)) <= 0;
      }
    }
    
    /**
     * Specifies the mapping of visible rows into model row indices.
     * @param order
     * The model row indices.
     */
    public void setOrder(int[] order)
    {
      Vector newEntities = new Vector(order.length);
      for (int i=0; i<order.length; i++)
      {
        // Indices are read against the current order, so each call must give indices relative to
        // the last ordering. An out-of-range index inserts null.
        newEntities.addElement(getEntity(order[i]));
      }
      this.entities = newEntities;
    }
    
    private final EntityBrowserDialog owner;
  }
