package com.melsanor.gui.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Copies the name under a pressed list entry into the file chooser's name field.
 */
class ListClickHandler extends MouseAdapter{
	
	/**
     * The FileListSync instance containing this Listener.
     */
    private final FileListSync panel;
    
    /**
     * Creates a ListClickHandler to handle mouse clicks for the given 
     * panel.
     * @param panel the panel in which this listener should control
     * the highlighted item(s) by 
     */
	ListClickHandler(FileListSync panel){
		this.panel = panel;
	}
	
	/**
	 * updates the selection in the panel's text field to reflect a
	 * list selection when an item in the list has been single clicked.
	 */
	public void mousePressed(MouseEvent e){
		/* get the index of the selected point */
    	int index = FileListSync.getFileList(panel).locationToIndex(e.getPoint());
    	
    	/* if the index is valid */
    	if(index >= 0 && index < FileListSync.getFileNames(panel).length)
    		/* 
    		 * set the text field's value to the name of the item
    		 * that was selected.
    		 */
    		FileListSync.getFileNameField(panel).setText(FileListSync.getFileNames(panel)[index]);
	}

}
