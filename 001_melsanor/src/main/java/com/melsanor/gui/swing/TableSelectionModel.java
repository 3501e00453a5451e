package com.melsanor.gui.swing;

import javax.swing.DefaultListSelectionModel;

/**
 * The TableSelectionModel clears the selection when a final value change
 * arrives that was not preceded by a changed interval.
 */
class TableSelectionModel extends DefaultListSelectionModel {
	
	private int pendingSelectionIndex = -1;
	private final STable table;

	  public TableSelectionModel(STable table) {
	  	this.table = table;
	  }
	  /** 
	   * Clears the selection when no interval change was recorded before this
	   * non-adjusting change.
	   */
	  protected void fireValueChanged(boolean isAdjusting) {
		super.fireValueChanged(isAdjusting);
		// A non-adjusting change with no prior interval change empties the selection.
		if( ! isAdjusting && pendingSelectionIndex==-1 ) {
	        	clearSelection();
	    }
	    // Reset after every notification so each interval change counts only once.
	    pendingSelectionIndex = -1;
	  }

	  /** 
	   * Save out last index of the changed interval.
	   */
	  protected void
	  fireValueChanged(int firstIndex, int lastIndex, boolean isAdjusting) {
		super.fireValueChanged(firstIndex, lastIndex, isAdjusting);
	    // Records that an interval change occurred, so the next final change keeps the selection.
	    pendingSelectionIndex = lastIndex;
	  }	
}
