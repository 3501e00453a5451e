package com.melsanor.ecadaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.util.Messages;

import java.util.ArrayList;
import java.util.Vector;

/**
 * A table model for VueBean entities and specified entity attributes.
 */
public class EntityTableModel implements CSortableTableModel
{
  /** Vector of entities to be used for table data.*/
  protected Vector entities = null;

  /** Array of the column names. */
  private String[] columnNames = null;

  /** Array of the column keys. */
  private String[] columnKeys = null;

  /** Array of the column suffixes. */
  private String[] columnSuffixes = null;

  /** Record Booleans as strings. */
  private boolean booleanAsString = true;

  /** Key for pages column key. */
  private String pageColumnKey = null;

  /** Attribute definitions the columns were built from; null until initColumns. */
  private Vector columnAttributes = null;

  /** Names of all attributes that can be shown as columns. */
  private String[] attributeNames = null;

  /** Suffix of each attribute in attributeNames (null for none). */
  private String[] aliases = null;

  /**
   * Constructor for non-binding mode.
   */
  public EntityTableModel()
  {
  }

  /**
   * Constructor for binding mode.
   * @param attrDefs Vector of Vue2DEntityDefinitionAttributes.
   * @param bindEnts Vector of bind mode entities to initialize the table model.
   */
  public EntityTableModel(Vector attrDefs, Vector bindEnts)
  {
    // The caller's vector becomes the row data directly, so later changes to it show up in the
    // table.
    initColumns(attrDefs, bindEnts);
  }

  /**
   * Set the columns names, keys, and suffixes.
   * @param names Array of column names (displayed in the header).
   * @param keys Array of column keys (or attribute names).
   * @param suffixes Array of column suffixes (text appended to the column values).
   */
  public void setColumns(String[] names, String[] keys, String[] suffixes)
  {
    this.columnNames = names;
    this.columnKeys = keys;
    this.columnSuffixes = suffixes;
  }

  /**
   * Set whether to treat Boolean objects in the table as a String or as a Boolean.
   * Default is true.
   */
  public void setBooleanAsString(boolean asString)
  {
    booleanAsString = asString;
  }

  /**
   * Initialize columns and entities for the table model.
   */
  public void initColumns(Vector attrDefs, Vector bindEnts)
  {
    // One column per attribute definition, in order. The name and the key are both the attribute
    // name, so getUnsuffixedColumnNames finds nothing here. attrDefs must not be null.
    int nAttrNames = attrDefs.size();
    columnNames = new String[nAttrNames];
    columnKeys = new String[nAttrNames];
    columnSuffixes = new String[nAttrNames];
    for (int iAttr = 0; iAttr < nAttrNames; iAttr++)
    {
      Vue2DEntityDefinitionAttribute curAttr = null;
      curAttr = (Vue2DEntityDefinitionAttribute)attrDefs.elementAt(iAttr);
      String attrName = curAttr.getName();
      columnNames[iAttr] = attrName;
      columnKeys[iAttr] = attrName;
      if (curAttr.hasSuffix())
      {
        // Attributes without a suffix leave a null entry, which getValueAt reads as "no suffix".
        columnSuffixes[iAttr] = curAttr.getSuffix();
      }
    }

    entities = bindEnts;
    columnAttributes = attrDefs;
    attributeNames = columnKeys;
    aliases = columnSuffixes;
  }

  /**
   * Get the attribute definitions the columns were built from, or null if none were set.
   */
  public Vector getColumnAttributes()
  {
    return columnAttributes;
  }

  /**
   * Get the names of all attributes that can be shown as columns.
   */
  public String[] getAttributeNames()
  {
    return attributeNames;
  }

  /**
   * Get the suffix of each attribute of getAttributeNames.
   */
  public String[] getAliases()
  {
    return aliases;
  }

  /**
   * Get the names of the attributes that are not shown as columns.
   */
  public String[] getHiddenNames()
  {
    ArrayList hidden = new ArrayList();
    for (int i = 0; attributeNames != null && i < attributeNames.length; i++)
    {
      boolean shown = false;
      for (int j = 0; columnKeys != null && j < columnKeys.length; j++)
      {
        if (attributeNames[i].equals(columnKeys[j]))
        {
          shown = true;
          break;
        }
      }
      if (!shown)
      {
        hidden.add(attributeNames[i]);
      }
    }
    return (String[])hidden.toArray(new String[hidden.size()]);
  }

  /**
   * Set the attributes and the columns shown of them.
   * @param allNames names of all attributes, in the order chosen by the user
   * @param shownNames names of the attributes shown as columns
   * @param shownSuffixes suffixes of the shown columns
   */
  public void setColumnLists(String[] allNames, String[] shownNames, String[] shownSuffixes)
  {
    attributeNames = allNames;
    setColumns(shownNames, shownNames, shownSuffixes);
  }

  /**
   * Set the key of the column that shows page numbers.
   */
  public void setPageColumnKey(String pageKey)
  {
    pageColumnKey = pageKey;
  }

  /**
   * Set the column names.
   */
  public void setColumnNames(String[] curColumnNames)
  {
    columnNames = curColumnNames;
  }

  /**
   * Set the column keys.
   */
  public void setColumnKeys(String[] curColumnKeys)
  {
    columnKeys = curColumnKeys;
  }

  /**
   * Set the column suffixes.
   */
  public void setColumnSuffixes(String[] curColumnSuffixes)
  {
    columnSuffixes = curColumnSuffixes;
  }

  /**
   * Get the column suffixes to be used for table data.
   */
  public String[] getColumnSuffixes()
  {
    return columnSuffixes;
  }

  /**
   * Set the entities to be used for table data.
   */
  public void setEntities(Vector ents)
  {
    entities = ents;
  }

  /**
   * Get the entities to be used for table data.
   */
  public Vector getEntities()
  {
    return entities;
  }

  /**
   * Get object at specified row and column.
   * @param rowIndex The row index.
   * @param columnIndex The column index.
   * @return Object with at [rowIndex, columnIndex].
   */
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    // With no keys or no rows every cell is "". getComparableValueAt skips the empty-vector check
    // and relies on its catch instead.
    if (columnKeys == null || entities == null || entities.size() == 0)
    {
      return "";
    }

    try
    {
      Object attrVal = null;
      // The page column is filled from the entity's page number, not by an attribute lookup. The
      // key must match exactly.
      if (pageColumnKey != null && columnKeys[columnIndex].equals(pageColumnKey))
      {
        Vue2DEntity ent = (Vue2DEntity)entities.elementAt(rowIndex);
        attrVal = new Integer(ent.getPageNumber());
      }
      else
      {
        attrVal = ((Vue2DEntity)entities.elementAt(rowIndex)).
            getResolvedAttribute(columnKeys[columnIndex]);
      }

      // A missing attribute shows as an empty cell.
      if (attrVal == null)
      {
        return "";
      }
      else if (attrVal instanceof Boolean && booleanAsString)
      {
        return attrVal.toString();
      }
      else if (attrVal instanceof PAN_CtlPoint)
      {
        PAN_CtlPoint pt = (PAN_CtlPoint)attrVal;
        // columnSuffixes must be at least as long as columnKeys. Otherwise the index error is
        // caught and the cell shows "".
        if (columnSuffixes[columnIndex] == null)
        {
          return "(" + pt.x + ")(" + pt.y + ")";
        }
        else
        {
          return "(" + pt.x + ")(" + pt.y + ") " + columnSuffixes[columnIndex];
        }
      }
      else if (attrVal instanceof Number)
      {
        String valStr = ((Number)attrVal).toString();
        // A suffix follows after one space. For example, Integer 12 with suffix "mil" gives "12
        // mil".
        if (columnSuffixes[columnIndex] == null)
        {
          // no suffix must have been defined
          return valStr;
        }
        else
        {
          // add the suffix
          return valStr + " " + columnSuffixes[columnIndex];
        }
      }
      else
      {
        // Other values are returned as they are, so getColumnClass reports their real type.
        return attrVal;
      }
    }
    catch (Throwable thr)
    {
      // Any failure, such as a bad index or an entity of another class, is logged and the cell
      // shows "".
      Messages.debugMsg("Exception while getting entity"
          + " attribute.", thr);
      return "";
    }
  }

  /**
   * Get an object associated with this column suitable for comparison and sorting.
   * @param rowIndex The row index.
   * @param columnIndex The column index.
   * @return Object with at [rowIndex, columnIndex].
   */
  public Object getComparableValueAt(int rowIndex, int columnIndex)
  {
    // Unlike getValueAt, numbers stay Number objects and get no suffix, so compare can order them
    // by value.
    if (columnKeys == null || entities == null)
    {
      return "";
    }

    try
    {
      Object attrVal = null;
      if (pageColumnKey != null && columnKeys[columnIndex].equals(pageColumnKey))
      {
        Vue2DEntity ent = (Vue2DEntity)entities.elementAt(rowIndex);
        attrVal = new Integer(ent.getPageNumber());
      }
      else
      {
        attrVal = ((Vue2DEntity)entities.elementAt(rowIndex)).
            getResolvedAttribute(columnKeys[columnIndex]);
      }

      if (attrVal == null)
      {
        // Null rather than "" so that compare places missing values first.
        return null;
      }
      else if (attrVal instanceof Boolean && booleanAsString)
      {
        return attrVal.toString();
      }
      else if (attrVal instanceof PAN_CtlPoint)
      {
        PAN_CtlPoint pt = (PAN_CtlPoint)attrVal;
        // Points compare as their text form, without suffix.
        return "(" + pt.x + ")(" + pt.y + ")";
      }
      else
      {
        return attrVal;
      }
    }
    catch (Throwable thr)
    {
      Messages.debugMsg("Exception while getting entity"
          + " attribute.", thr);
      return "";
    }
  }

  /**
   * Ignore any requests to set values.
   */
  public void setValueAt(Object aValue, int rowIndex, int columnIndex)
  {
  }

  /**
   * Get the number of columns.
   * @return Count of the number of columns.
   */
  public int getColumnCount()
  {
    // With no keys the model still reports one column, whose cells are all "".
    if (columnKeys == null)
    {
      return 1;
    }
    else
    {
      return columnKeys.length;
    }
  }

  /**
   * Get the number of rows.
   * @return Count of the number of rows.
   */
  public int getRowCount()
  {
    if (entities == null)
    {
      return 0;
    }
    else
    {
      return entities.size();
    }
  }

  /**
   * Get the column names.
   */
  public String[] getColumnNames()
  {
    // Returns a copy. An empty or missing array gives null, not an empty array.
    if (columnNames != null && columnNames.length > 0)
    {
      String[] curColumnNames = new String[columnNames.length];
      for (int i = 0; i < columnNames.length; i++)
      {
        curColumnNames[i] = columnNames[i];
      }
      return curColumnNames;
    }
    else
    {
      return null;
    }
  }

  /**
   * Get the column keys.
   */
  public String[] getColumnKeys()
  {
    if (columnKeys != null && columnKeys.length > 0)
    {
      String[] curColumnKeys = new String[columnKeys.length];
      for (int i = 0; i < columnKeys.length; i++)
      {
        curColumnKeys[i] = columnKeys[i];
      }
      return curColumnKeys;
    }
    else
    {
      return null;
    }
  }

  /**
   * Return an array of the column names that are not also column keys.
   */
  public String[] getUnsuffixedColumnNames()
  {
    // Both arrays are copies, so the loop below cannot change the model.
    String[] curColumnNames = getColumnNames();
    String[] curColumnKeys = getColumnKeys();

    if (curColumnNames != null && curColumnKeys != null)
    {
      ArrayList unsuffixedNames = new ArrayList();

      // find all names that match no key
      // and add them to the list
      for (int nameIdx = 0; nameIdx < curColumnNames.length; nameIdx++)
      {
        boolean noMatch = true;
        for (int keyIdx = 0; keyIdx < curColumnKeys.length; keyIdx++)
        {
          // The match is exact and case-sensitive. Every name must be non-null.
          if (curColumnNames[nameIdx].equals(curColumnKeys[keyIdx]))
          {
            noMatch = false;
            break;
          }
        }
        if (noMatch)
        {
          unsuffixedNames.add(curColumnNames[nameIdx]);
        }
      }
      // Names keep their column order.
      return (String[])unsuffixedNames.
          toArray(new String[unsuffixedNames.size()]);
    }
    else
    {
      return null;
    }
  }

  /**
   * Return the column name for a column index.
   * @param columnIndex The column index.
   * @return Name of the column at columnIndex.
   */
  public String getColumnName(int columnIndex)
  {
    if (columnNames == null)
    {
      return "";
    }
    else
    {
      // The header text is the column name. After initColumns, key and name are equal.
      return columnNames[columnIndex];
    }
  }

  /**
   * Get the column class for the table model.
   * @param columnIndex The column index.
   * @return Class of element in the column at columnIndex.
   */
  public Class getColumnClass(int columnIndex)
  {
    // The class comes from row 0. With no rows getValueAt returns "", so the class is String. The
    // value is never null here because getValueAt maps null to "".
    return getValueAt(0, columnIndex).getClass();
  }

  /**
   * Determine if a cell is editable.
   * @param rowIndex The row index.
   * @param columnIndex The column index.
   * @return whether the cell at # [rowIndex, columnIndex] is editable or not.
   */
  public boolean isCellEditable(int rowIndex, int columnIndex)
  {
    return false;
  }

  /**
   * Get the Entity at a specified row of the model.
   * @param val Row of the model.
   * @return The entity at row val, or null if there are no entities or val is negative.
   */
  public Vue2DEntity getEntity(int val)
  {
    // A negative row gives null. A row at or past the size throws from Vector.elementAt.
    if (entities == null || val < 0)
    {
      return null;
    }
    else
    {
      return ((Vue2DEntity)entities.elementAt(val));
    }

  }

  /**
   * Given an Entity return its index in the model.
   * @param entity The entity that we want to know the index of.
   * @return if the entity is valid then it will return the row index
   *         of the entity.  If -1 then the entity doesn't exist.
   */
  public int indexOfEntity(Vue2DEntity entity)
  {
    // entities must be set. The match uses equals, and the result is -1 when the entity is not
    // found.
    return entities.indexOf(entity);
  }

  /**
   * Clear model data structures and release resources.
   */
  public void clear()
  {
    // After clearing, the model reports one column, zero rows and "" headers.
    entities = null;
    columnNames = null;
    columnKeys = null;
    columnSuffixes = null;
  }

  /**
   * Compares a pair of objects for ordering. A null first object
   * comes first; strings are compared naturally and numbers by value;
   * any other objects are treated as already ordered.
   *
   * @param obj1 First object to be compared.
   * @param obj2 Second object to be compared.
   * @return True if obj1 is less than or equal to obj2.
   */
  public boolean compare(Object obj1, Object obj2)
  {
    // A null first value counts as less or equal, even when both are null. Pairs of different
    // types also give true.
    if(obj1 == null)
	  return true;
    if(obj2 == null)
	  return false;
	if (obj1 instanceof String && obj2 instanceof String)
    {
      try
      {
        // compareNaturally throws NumberFormatException when a digit run exceeds int range, such
        // as "99999999999". That case falls back to plain string order.
        return compareNaturally((String)obj1, (String)obj2);
      }
      catch (Exception exc)
      {
        Messages.
            debugMsg("Exception using the special string-number comparison, "
                     + "using the string comparison.");
        return (((String)obj1).compareTo((String)obj2) <= 0);
      }
    }
    else if (obj1 instanceof Number &&
             obj2 instanceof Number)
    {
      // Compared as doubles, so Integer 3 against Double 2.5 gives false.
      return (((Number)obj1).doubleValue() <=
              ((Number)obj2).doubleValue());

    }
    else
	  return true;
  }
  /**
   * Return whether the table is sortable or not.
   * This should be used to enable/disable any sorting
   * mechanisms such as menus, etc.
   * @param column column number, starting at 0
   * @return  true if the table is sortable, false if not.
   */
  public boolean sortable(int column)
  {
    return true;
  }

  /**
   * Set the sort order of the data.
   * @param order Sort order to apply to data.
   */
  public void setOrder(int[] order)
  {
    // order[j] is the current row that moves to position j. Indexes refer to the current order. A
    // negative index puts a null row in.
    Vector sortedEntities = new Vector(order.length);
    for (int j = 0; j < order.length; j++)
    {
      sortedEntities.addElement(getEntity(order[j]));
    }
    // A new vector replaces entities, so a vector passed in earlier keeps its old order.
    setEntities(sortedEntities);
  }

  /**
   * Compare strings by number if they are numbers otherwise lexigraphically.
   * @param s1 String 1.
   * @param s2 String 2.
   * @return true if s1 is less than (or equal) to s2 false otherwise.
   */

  public static boolean compareNaturally(String s1, String s2)
  {
    // An empty or null first string ranks first, even when the second is empty too.
    if(s1 == null || s1.length() == 0)
      return true;

    if(s2 == null || s2.length() == 0)
      return false;
    int len1 = s1.length();
    int len2 = s2.length();


    boolean isLess = true; // default result;

    // flag that says we have decided which string should be first
    boolean compareComplete = false;

    int i1 = 0;
    int i2 = 0;

    // iterate through each string looking for the first place they
    // differ
    while(i1 < len1 && i2 < len2)
	 {
	   char c1 = s1.charAt(i1);
	   char c2 = s2.charAt(i2);

     // if they are both digits pass the two numbers over to the
	 // integer compare
	 if(Character.isDigit(c1) && Character.isDigit(c2))
	 {
	   int oldIndex = i1;
	   i1 = scanDigitsEnd(s1, i1+1);

	   int oldIndex2 = i2;
	   i2 = scanDigitsEnd(s2, i2+1);

	   int n1 = parseDigitRun(s1, oldIndex, i1);

	   int n2 = parseDigitRun(s2, oldIndex2, i2);

	   // Equal values with different text, such as "a01" and "a1", do not decide the order. The
	   // two indexes can then move apart.
	   if(n1 != n2)
	   {
	     compareComplete = true;
		  isLess =  n1< n2;
		  break;
	   }
	 }
	 else if(c1 != c2)
	 {
	     compareComplete = true;
        // Characters compare by UTF-16 code, so uppercase letters come before lowercase.
        isLess = c1 < c2;

		  break;
	 }
    else
	 {
	    i1++;
	    i2++;
	 }
	 }

	 // If no difference was found, the shorter string comes first and equal strings give true.
	 // Total lengths are used, so "a01" against "a1" gives false.
	 if(!compareComplete)
	   isLess = len1 <= len2;

     return isLess;
  }
  /**
   * Returns the index of the first non-digit at or after start, or the string length.
   */
  private static int scanDigitsEnd(String str, int start)
  {
    int len = str.length();

    int i = start;
	 while(i < len && Character.isDigit(str.charAt(i)))
	   i++;

	 return i;
  }
  private static int parseDigitRun(String str, int start, int end)
  {
    // Throws NumberFormatException when the run does not fit in an int.
    return Integer.parseInt(str.substring(start, end));
  }
}
