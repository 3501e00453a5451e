package com.melsanor.gui.swing;

import com.melsanor.gui.CTriStateCheckBox;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/** Handles the cell editing for table check box cells.
 */
public class TableCheckBoxEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
	/** The check box to display if the editor handles three states. Otherwise null. */
	private STriStateCheckBox triStateBox = null;
	/** The check box to display if the editor only handles two states. Otherwise null. */
	private SCheckBox checkBox = null;
	/** The action command the check box uses to notify this editor. */
	private String editCommand = "edit";
	/** This is the same data passed in when the editor was requested. */
	private Object editValue = null;
	private final STable table;
	
	/** Creates the editor for the passed in check box in the passed 
	 * in table.
	 */
	public TableCheckBoxEditor(STable table, SCheckBox checkBox){
		super();
		this.table = table;
		this.checkBox = checkBox;
		this.checkBox.setActionCommand(editCommand);
		this.checkBox.addActionListener(this);
	}
	
	/** Creates the editor for the passed in tri-state check box in the passed 
	 * in table.
	 */
	public TableCheckBoxEditor(STable table, STriStateCheckBox triStateBox){
		super();
		this.table = table;
		this.triStateBox = triStateBox;
		this.triStateBox.setActionCommand(editCommand);
		this.triStateBox.addActionListener(this);
	}
	
	public void actionPerformed(ActionEvent e) {
		// Any other command skips the toggle but still stops editing.
		if (editCommand.equals(e.getActionCommand())){
	    	// If it is a tri-state check box, we cycle the state appropriately.
	    	if (triStateBox != null){
	    		// Assumes the edited value is a CTriStateCheckBox; any other type fails the cast.
	    		CTriStateCheckBox triStateValue = (CTriStateCheckBox)editValue;
	    		int state = triStateValue.getState();
	    		int newState = 0;
	    		// Cycle is 0 to 1, then 1 to 2 only in tri-state edit mode; every other state goes
	    		// back to 0.
	    		if (state == 0){
	    			newState = 1;
	    		} else if ((state == 1) && triStateValue.isTriStateEditMode()){
	    			newState = 2;
	    		} 
	    		triStateBox.setState(newState);
	    	// it is a simple check box so we set it to the opposite value
	    	} else {
	    		// The value may arrive as a Boolean or as a check box; for any other type the box
	    		// keeps its current state.
	    		if (editValue instanceof Boolean){
	    			checkBox.setSelected(!((Boolean)editValue).booleanValue());
	    		} else if (editValue instanceof SCheckBox){
	    			checkBox.setSelected(!((SCheckBox)editValue).isSelected());
	    		}	    		
	    	}    	
		}
	    // Editing ends on every action, so one click commits the new state at once.
	    fireEditingStopped();
	}

	public Object getCellEditorValue() {
		// Tri-state editors report an Integer state; two-state editors report a Boolean.
		if (triStateBox != null)
			return new Integer(triStateBox.getState());
		return Boolean.valueOf(checkBox.isSelected());
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// Kept so the next action can compute the toggled state from it.
		this.editValue = value;
		return (triStateBox != null ? triStateBox : checkBox);
	}

    public boolean isCellEditable(EventObject e) {
    	Object src = e.getSource();
    	boolean ret = false;
    	// if the event is clicking on some columns, we load the correct check box and make sure if the
    	// event is on that particular button.  If it is we return true (it is editable)
    	if (src instanceof STable){
    		// Only mouse clicks can start editing; keyboard and other events are refused.
    		if (e instanceof MouseEvent){
    			STable srcTable = (STable)src;
    	    	Point p = (((MouseEvent)e).getPoint());
    	    	int row = srcTable.rowAtPoint(p);
    	    	int col = srcTable.columnAtPoint(p);
    	    	Rectangle r = srcTable.getCellRect(row, col, false);
    	    	JCheckBox box = triStateBox != null ? triStateBox : checkBox;
    	    	// The box is moved onto the clicked cell so the hit test uses that cell's
    	    	// geometry.
    	    	box.setBounds(r);
    	    	ret = STable.isPointInCheckBoxOf(this.table, box, p);
    		}
    	}
    	return ret;
    }
}
