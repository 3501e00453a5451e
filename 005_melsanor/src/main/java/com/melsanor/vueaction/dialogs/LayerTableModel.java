/*
 * Table model for the layer dialog that copies each layer into a row vector holding a Boolean
 * active flag, an optional Boolean thawed flag and the name, leaving the layers themselves
 * untouched. Row indexes given to getValueAt and setValueAt are view rows, mapped through rowOrder
 * to the stored rows, and setOrder composes a new sort permutation onto that mapping. Boolean
 * cells are returned as newly made check boxes, so only setValueAt changes the model.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;

import java.util.Vector;

class LayerTableModel implements CSortableTableModel
{
	String[]    columnNames = null;
	Vector rows = null;
	PAN_LAYER[] layers = null;
	boolean     showThawed = false;
	int[]       rowOrder = null;

	public LayerTableModel( PAN_LAYER[] layers, boolean showThawed)
	{
		// Null layers give zero rows, and rowOrder then stays null.
		int rowCount = layers == null ? 0 : layers.length;
		this.layers = layers;
		this.showThawed = showThawed;

		String[]          activeColumns =
		{Resources.loadDialogString( "STATUS"), Resources.loadDialogString( "THAWED"), Resources.loadDialogString( "NAME")};
		String[]          inactiveColumns =
		{Resources.loadDialogString( "STATUS"), Resources.loadDialogString( "NAME")};
		if( this.showThawed)
			columnNames = activeColumns;
		else
			columnNames = inactiveColumns;

		rows = new Vector();
		if( rowCount > 0) {
			rowOrder = new int[rowCount];

			for( int i = 0; i < rowCount; i++) {
				Vector row = new Vector();

				// Only a state of exactly 1 counts as active.
				boolean active = this.layers[i].getState() ==  1;
				row.addElement( new Boolean( active));

				if( this.showThawed) {
					boolean thawedActive = this.layers[i].getThawedState();
					row.addElement( new Boolean( thawedActive));
				}
				row.addElement( this.layers[i].getName());
				rows.addElement( row);
				// The row order starts as the identity, so view row i is stored row i until
				// setOrder is called.
				rowOrder[i] = i;
			}
		}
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
		return columnNames[col];
	}

	public Object getValueAt( int row, int col)
	{
		// row is a view index: with rowOrder {2,0,1}, view row 0 reads stored row 2.
		Object  value = (( Vector) rows.elementAt( rowOrder[row])).elementAt( col);

		// if the value is a Boolean object, assume it will be displayed as a
		// CCheckBox
		if( value.getClass() == Boolean.class) {
			CCheckBox checkbox = GUIFactory.createCheckBox();
			checkbox.setSelected( (( Boolean) value).booleanValue());
			value = checkbox;
		}
		return value;
	}

	public Object getComparableValueAt( int row, int col)
	{
		return getValueAt( row, col);
	}

	public Class getColumnClass( int col)
	{
		// The class is taken from row 0's cell, so the Boolean columns report the class of the
		// check box object that getValueAt builds.
		return getValueAt( 0, col).getClass();
	}

	public boolean isCellEditable( int row, int col)
	{
		if( showThawed) {
			if( col < 2)
				return true;
			else
				return false;
		}
		else {
			if( col == 0)
				return true;
			else
				return false;
		}
	}

	public void setValueAt( Object value, int row, int col)
	{
		// Integer input is turned into a Boolean for the check box columns, 1 meaning true and any
		// other number false; other values are stored as given.
		if( value instanceof Integer) {
			if( showThawed){
				if( col < 2)
					value = (( Integer) value).intValue() == 1 ? Boolean.TRUE : Boolean.FALSE;
			}
			else {
				if( col == 0)
					value = (( Integer) value).intValue() == 1 ? Boolean.TRUE : Boolean.FALSE;
			}
		}
		(( Vector) rows.elementAt( rowOrder[row])).setElementAt( value, col);
	}

	public boolean sortable( int col)
	{
		return true;
	}

	public boolean compare( Object obj1, Object obj2)
	{
		if( obj1 == null)
			return true;
		else if( obj2 == null)
			return false;
		else if( obj1 instanceof String && obj2 instanceof String)

			return(( String) obj1).compareTo(( String) obj2) <= 0;
		else if( obj1 instanceof Boolean && obj2 instanceof Boolean) {
			return(( Boolean) obj1).booleanValue() == ((
			Boolean) obj2).booleanValue() ? true : (Boolean) obj1;
		}
		else
			return true;
	}

	public void setOrder( int [] order)
	{
		int[]       newRowOrder = new int[order.length];
		for( int i = 0; i < newRowOrder.length; i++) {
			// order lists, for each new position, the current view row to put there, so it is
			// applied on top of the existing order: rowOrder {2,0,1} with order {1,2,0} becomes
			// {0,1,2}.
			newRowOrder[i] = rowOrder[order[i]];
		}
		this.rowOrder = newRowOrder;
	}

	public int[] getRowOrder()
  {
		return rowOrder;
	}
}
