package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.util.Resources;

import java.util.Vector;

/**
 * A 2D table model to use with <code>CSortableTable</code>
 */
class LayerTableModel implements CSortableTableModel
{
	String columnNames[];
	/**
	 * Each row holds Boolean status, then Boolean thawed if showThawed is set, then the String
	 * name, matching columnNames.
	 */
	Vector rows = null;	            // Rows are themselves Vectors
	PAN_LAYER [] layers;		    // Layers of the drawing
	boolean showThawed = false;		// True if we should show thawed
	/**
	 * Maps a displayed row index to an index in rows. It stays null when there are no layers.
	 */
	int[] rowOrder = null;			// The internal order of the rows
	
	/**
	 * Constructs a LayerTableModel with the indicated set layers
	 * in the given drawing index order
	 * hardcoded for two or three columns only
	 */
	public LayerTableModel(PAN_LAYER [] layers, boolean showThawed)
	{
		int numLayers = (layers == null ? 0 : layers.length);
        this.layers = layers;
		this.showThawed = showThawed;
		String[] two = new String[] {	Resources.loadDialogString("STATUS"),
										Resources.loadDialogString("NAME")};
		String[] three = new String[] {	Resources.loadDialogString("STATUS"),
										Resources.loadDialogString("THAWED"),
										Resources.loadDialogString("NAME")};
		if (showThawed) {
			columnNames = three;
		} else {
			columnNames = two;
		}

        rows = new Vector();
        
        if (numLayers > 0 ) {
	        rowOrder = new int[numLayers];
	        for (int r=0; r<numLayers; r++) {
				Vector row = new Vector();

	            // A layer is shown as enabled only when its state equals 1.
	            boolean enabled = (this.layers[r].getState() == 1);
				row.addElement( new Boolean( enabled ) );
				
				if (showThawed) {
		            boolean visibility = this.layers[r].getThawedState();
					row.addElement( new Boolean( visibility ) );
				}
	            
	            row.addElement( this.layers[r].getName() ); 	// Layer Name
	            rows.addElement( row );

				rowOrder[r] = r;				// Original order
	        }
        }
	}

	/**
	 * Returns the number of columns in the model
	 * @return	The number of columns in the model
	 */
	public int getColumnCount()
	{
		return columnNames.length;
	}

	/**
	 * Returns the number of rows in the model
	 * @return	The number of rows in the model
	 * <<pre>
	 *	<b>R</b>equire(rows != null)
	 */
	public int getRowCount()
	{
		return rows.size();
	}

	/**
	 * Returns the name of the column at columnIndex
	 * @param columnIndex	An index, base 0
	 * @return	The name of the column
	 */
	public String getColumnName(int columnIndex)
	{
		return columnNames[columnIndex];
	}

	/**
	 * Returns the value at a coordinate
	 * @param rowIdx
	 * @param columnIndex
	 */
	public Object getValueAt(int rowIdx, int columnIndex)
	{
		// Goes through rowOrder, so indexes are display positions, not layer positions.
		return ((Vector)rows.elementAt(rowOrder[rowIdx])).elementAt(columnIndex);
	}

	/** Get the preferred value to use when comparing columns
	 * @param rowIdx
	 * @param columnIdx
	 * @return Object
	 */
	public Object getComparableValueAt(int rowIdx, int columnIdx)
	{
		return getValueAt(rowIdx, columnIdx);
	}
	
	/**
	 * Returns the most specific superclass for all cell values in the column
	 * @param columnIndex
	 */
	public Class getColumnClass(int columnIndex)
	{
		// Reads row 0, so this needs at least one row.
		return getValueAt(0, columnIndex).getClass();
	}

	/**
	 * Returns true if the coordinate pair is editable
	 * @param rowIdx
	 * @param columnIndex
	 */
	public boolean isCellEditable(int rowIdx, int columnIndex)
	{
		if (showThawed) {
			// With thawed shown, the status and thawed checkboxes (columns 0 and 1) are editable;
			// the name never is.
			return (columnIndex < 2); //case of two checks
		} else {
			return (columnIndex == 0);
		}
	}

	/**
	 * Sets the value at a coordinate
	 * @param aValue
	 * @param rowIdx
	 * @param columnIndex
	 */
	public void setValueAt(Object aValue, int rowIdx, int columnIndex)
	{
		Vector row = (Vector)rows.elementAt(rowOrder[rowIdx]);
		row.setElementAt(aValue, columnIndex);
	}

	/** Return <code>true</code> if the given column is sortable
	* @param columnIdx The index of the column
	* @return boolean
	*/
	public boolean sortable(int columnIdx)
	{
		return true;
	}

	/** Compare two given data items
	* Return <code>true</code> if the data should unswap
	* @param data1;
	* @param data2;
	* @return boolean
	*/
	public boolean compare(Object data1, Object data2)
	{
		// Null sorts first. Strings use case-sensitive compareTo, and equal strings count as
		// already in order.
		if (data1 == null)
			return true;
		if (data2 == null)
			return false;

		if ( (data1 instanceof String) && (data2 instanceof String))
			return (((String)data1).compareTo((String)data2) <= 0 ? true : false);
		
		//should be both, but not strictly necessary
		if ( (data1 instanceof Boolean) && (data2 instanceof Boolean) ){
			// Equal Booleans keep their order. Otherwise the result is true only when data1 is
			// true, so true sorts before false.
			if (((Boolean)data1).booleanValue() == ((Boolean)data2).booleanValue()) return true;	//flip the other way
			return (Boolean)data1;
		}

		return true;
	}

	/** Resort the row order
	* @param order
	* <<pre>
	*	<b>R</b>equire(rows != null)
	*/
	public void setOrder(int [] order)
	{
		// Combines with the current order: new[i] = old[order[i]]. For example, old {2,0,1} with
		// order {1,2,0} gives {0,1,2}. Every entry of order must be a valid index into the current
		// rowOrder.
		int[] newOrder = new int[order.length];
		for (int i=0; i< newOrder.length; i++) {
			newOrder[i] = rowOrder[order[i]];
		}
		rowOrder = newOrder;
	}
	
	/**
	 * Returns the current row order
	 * @return rowOrder
	 */
	public int[] getRowOrder()
	{
		// Returns the live array, so changes the caller makes also change the model's order.
		return rowOrder;
	}
}
