package com.melsanor.vueaction.dialogs;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CListCellRenderer;
import com.melsanor.gui.GUIFactory;

/** 
* Renders a resource file name in a list, with an icon showing its status.
*/
class PenListCellRenderer implements CListCellRenderer {

	//////////////////////////////////////////////////////////////////////////////
	// ATTRIBUTES
	//////////////////////////////////////////////////////////////////////////////
	
	/** Content label of list cell */
	private CLabel iconLabel;
	
	/** parent dialog */
	private final ResourcePropertiesDialog resources;
	
	//////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	//////////////////////////////////////////////////////////////////////////////

    /**
     * Constructs a new PenListCellRenderer instance.
     * @param resources Parent dialog
     */
    PenListCellRenderer(ResourcePropertiesDialog resources)
    {
    	this.resources = resources;
    	// One label is reused for every cell, so each call must set its icon, text and font again.
    	iconLabel = GUIFactory.createLabel();
    }
    
	//////////////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS
	//////////////////////////////////////////////////////////////////////////////
	
    /**
     * Returns the label to render the cell.
     * 
     * @param list  The <code>CList</code>.
     * @param value  The value of the cell to be rendered.
     * 				 String[0] : the status [MISSING] [FOUND] or any other
     * 				 String[1] : the resource's filename
	 * @param index  The cell index.
	 * @param isSelected  True if the cell is selected.
	 * @param cellHasFocus  True if the cell currently has focus.
	 * @return The label to render the cell.
     */
	public CComponent getListCellRendererComponent(CList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// The value must be a String array of at least two entries. Anything else throws.
		String iconName = ((String[])value)[0];
		String filename = ((String[])value)[1];
		if(iconName.equals("MISSING")) {
			iconLabel.setIcon(resources.smallMissingIcon);			
		} else if(iconName.equals("FOUND")) {
			iconLabel.setIcon(resources.smallFoundIcon);
		} else {
			// Any status other than MISSING or FOUND gets the arrow icon.
			iconLabel.setIcon(resources.arrowIcon);
		}
		iconLabel.setText(filename);
		iconLabel.setFont(ResourcePropertiesDialog.getPlainFont(resources));
		return iconLabel;
	}
}
