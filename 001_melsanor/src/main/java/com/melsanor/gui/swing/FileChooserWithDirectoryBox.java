package com.melsanor.gui.swing;

import com.melsanor.gui.swing.filechooser.DirectoryComboBox;
import com.melsanor.gui.swing.filechooser.FileSystemViewAdapter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.UIManager;

public class FileChooserWithDirectoryBox extends FileChooserImpl {
	
	private FileSystemViewAdapter directoryModel = null;

	/**
	 * Creates this FileChooserWithDirectoryBox, using the DirectoryComboBox
	 * in place of the "look in" control to navigate between
	 * hierarchies of directories.
	 */
	public FileChooserWithDirectoryBox(File currentDirectory, FileSystemViewAdapter fileSystemView) {
		// The directory model is still null during the superclass constructor, so
		// setCurrentDirectory calls made there skip it.
		super(currentDirectory, fileSystemView);	
		this.directoryModel = fileSystemView;
		
		// replace the look in label with a combo (along with all swing "stuff" hanging off of it)
		DirectoryComboBox ret = new DirectoryComboBox(this, fileSystemView);
		// super.add bypasses the override below, so only this combo gets the "Before" slot.
		super.add(ret, "Before");
		addPropertyChangeListener(ret);
		// make the label the same size as the combo
		JLabel lookInLabel = findLabelByText(this, UIManager.getString("FileChooser.lookInLabelText", getLocale()));
		if (lookInLabel != null){
			Dimension d = lookInLabel.getPreferredSize();
			// The label is widened to at least the combo's width, never narrowed.
			d.width = Math.max(d.width, ret.getPreferredSize().width);
			lookInLabel.setPreferredSize(d);
		}
	}
	
	/**
	 * This takes the container in the FileChooserImpl and finds
	 * the correct label based on a search in the component
	 * tree.
	 */
	private JLabel findLabelByText( Container container, String text){
		JLabel ret = null;
		Component[] components = container.getComponents();
		for(int i = 0; components != null && i < components.length; i++){
			Component comp = components[i];
			if (comp instanceof JLabel){
				if (text.equals(((JLabel)comp).getText())){
					ret = (JLabel)comp;
					break;
				}
			} else if (comp instanceof Container){
				ret = findLabelByText((Container)comp, text);
				if (ret != null){
					break;
				} 
			}
		}
		return ret;
	}
		
	/**
	 * Overridden add method to skip the default look if the caller is looking for look in.
	 */
	public void add(Component comp, Object constraints){
		// simple override because we made the "look in" with the combo
		if ("Before".equals(constraints))
			return;
		super.add(comp, constraints);
	}
	
	/**
	 * Sets the current directory of this file chooser and updates the 
	 * directory model to reflect this.
	 * 
	 * @param file the new current folder of this file chooser and the
	 * starting folder for the file browse dialog.  
	 */
	public void setCurrentDirectory(File file){
		// Null during construction, when the superclass sets the initial directory.
		if (directoryModel != null)
			directoryModel.setCurrentDirectory(file);
		super.setCurrentDirectory( file );
	}	
	
}
