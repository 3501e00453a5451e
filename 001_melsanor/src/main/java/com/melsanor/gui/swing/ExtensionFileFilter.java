package com.melsanor.gui.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter that accepts directories and files whose names end
 * with a given extension.
 */
class ExtensionFileFilter extends FileFilter {
	//the file extension to filter on
	protected String pattern = null;
	//a description of the file extension
	protected String description = null;
	private final FileChooserImpl owner;

	/**
	 * Creates an ExtensionFileFilter that filters on the given pattern and
	 * description.
	 * @param pattern the pattern to filter on
	 * @param description a description of the filter file extension
	 */
	public ExtensionFileFilter(FileChooserImpl owner, String pattern, String description){
		super();
		this.owner = owner;
		this.pattern = pattern;
		this.description = description;
	}
	

	/**
	 * Returns the description associated with this
	 * ExtensionFileFilter. 
	 * 
	 * @return the description associated with this ExtensionFileFilter.
	 */
	public String getDescription() {
		return description;
	}

	
	/**
	 * Returns true if the given File has a file-extension that matches this
	 * ExtensionFileFilter's file-extension. 
	 * 
	 * @param file the File to check the file-extension of.
	 * @return true if the given File file-extension matches this
	 * ExtensionFileFilter's file-extension, false otherwise.  
	 */
	public boolean accept(File file) {
		boolean ret = false;
		
		/*
		 * If the pattern is .* we want all files to be 
		 * displayed.
		 */
		if (pattern.equals(".*")){
			// The ".*" pattern accepts everything, files and directories alike.
			ret = true;
		} else if (file.isDirectory()) {
			// Directories always pass so the user can still navigate.
			ret = true;
		} else {
			/* Get the file's name and see if it ends with the wanted extention */
			String filename = file.getName().toLowerCase();
			// The pattern is compared as given, including its leading dot, e.g. ".txt" matches
			// "a.TXT".
			ret = filename.endsWith(pattern);
		}
		return ret;
		
	}
}
