package com.melsanor.gui.swing;

import com.melsanor.gui.CFileChooser;
import com.melsanor.util.Resources;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * A JFileChooser implementing the CFileChooser interface.
 */
public class FileChooserImpl extends JFileChooser implements CFileChooser{
	
	/**
     * Creates a FileChooser pointing to the current directory when no
     * current directory is specified on construction.
     * Same as FileChooser((File)null).
     * @see #FileChooserImpl(File)
     */
    public FileChooserImpl() {
        this((File) null);
    }
    
	/**
     * Creates a FileChooser pointing to the default directory
     * specified unless null is specified in which case the default
     * current directory is used.
     * @param currentDirectory the current directory to point at
     */
    public FileChooserImpl(File currentDirectory) {
        this(currentDirectory, (FileSystemView)null);
    }
	
	/**
	 * Creates a file chooser pointing to the given
	 * <code>currentDirectory</code> directory.  
	 * 
	 * @param currentDirectory the directory representing the absolute path.  
     * @param filter the filter used by this chooser
     *        to only display certain files in the GUI
	 */
    public FileChooserImpl (File currentDirectory, com.melsanor.gui.filechooser.FileChooserFilter filter){
        this(currentDirectory, new com.melsanor.gui.swing.filechooser.FileChooserViewWrapper(filter));
    }

    /**
     * Creates a FileChooser pointing to the given       
     * <code>currentDirectory</code> directory.  
     * 
     * @param currentDirectory the directory representing the absolute path.  
     * @param fileSystemView a FileSystemView--the default FileSystemView is
     *        used if null is specified. 
     */
	public FileChooserImpl  (File currentDirectory, FileSystemView fileSystemView){
		super(currentDirectory, fileSystemView);
		//overriding the text field for the JFileChooser.
		JTextField tf = findTextField(this);
		if (tf != null){
			// The FileListSync is not kept here; it is expected to attach itself to the chooser
			// and field.
			new FileListSync(this, tf);
		}
	}
 
    /**
     * Convenience method to add an extension filter to this 
     * FileChooserImpl's possible file choices. 
     * 
     * @param pattern the pattern of the filter file type.
     * @param description the description of the filter type.
     */
    public void addExtensionFilter(String pattern, String description){
       	// Filters are matched later by their exact pattern string.
       	ExtensionFileFilter fileFilter = new ExtensionFileFilter(this, pattern, description);
        addChoosableFileFilter(fileFilter);
    }

    /**
     * Sets the pattern of this file chooser to the given filter. 
     * 
     * @param filterName the filter extension to find and set the file chooser display filters to.  
     */    
    public void setFileFilter(String filterName){
        /* if the filter is null return. */
        if(filterName == null) return;
            
        /* get all of file filters that fileChooser has. */
    	FileFilter[] filters = getChoosableFileFilters();
        
        /* if there are no file filters stop. */
        if(filters == null) return;
    	/* 
    	 * loop through all the file filters, if the filters's pattern
    	 * matches the filterName then set it to 
    	 * the file choosers fileFilter and return.
    	 */
    	for(int i=0; i < filters.length; i++){
    		/* the fileFilter is an extension filter */
			if(filters[i] instanceof ExtensionFileFilter 
			/* they are equal */
			&& filterName.equals(((ExtensionFileFilter)filters[i]).pattern)){
			    // Only the first filter with a matching pattern is applied; with no match the
			    // current filter stays.
			    setFileFilter(filters[i]);
			    return;
    	    }	
        }				    
    } 
    
    /**
     * Returns the filter description of the used FileFilter.
     */
    public String getFilterDescription(){
    	String ret = null;
    	FileFilter filter = getFileFilter();
    	if (filter != null){
        	ret = filter.getDescription();
    	}
    	return ret;
    }

	/**
	 * Shows the open dialog for this file chooser with the given
	 * title.
	 * 
	 * @param applicationFrame the frame to open dialog over.  
	 * @param title the title of the file browser dialog.  
	 */
	public int showOpenDialog(Frame applicationFrame, String title){
	    if (title != null){
	    	setDialogTitle(title);
	    }
	    int option = showOpenDialog(applicationFrame);
	    
	    // Maps Swing results to 0 approve, -1 error and 1 for anything else, including cancel.
	    switch (option){
	    	case JFileChooser.APPROVE_OPTION : {
	    		option = 0;
	    		break;	
	    	}
	    	case JFileChooser.ERROR_OPTION : {
	    		option = -1;
	    		break;
	    	}
	    	default : {
	    		option = 1;
	    		break;	
	    	}
	    }	    
	    return option;
	} 
	
	
	/**
	 * Shows the save dialog for this file chooser with the given
	 * title.
	 * 
	 * @param applicationFrame the frame to save dialog over.  
	 * @param title the title of the file browser dialog.  
	 */
	public int showSaveDialog(Frame applicationFrame, String title){
	    if (title != null){
	    	setDialogTitle(title);
	    }		
	    // Same result mapping as showOpenDialog.
	    int option = showSaveDialog(applicationFrame);
	    
	    switch (option){
    		case JFileChooser.APPROVE_OPTION : {
	    		option = 0;
	    		break;	
	    	}
	    	case JFileChooser.ERROR_OPTION : {
	    		option = -1;
	    		break;
	    	}
	    	default : {
	    		option = 1;
	    		break;	
	    	}
	    }	    
	    return option;
	} 
						
	public void approveSelection() {
		// when saving, ask before overwriting an existing file
		boolean save = true;
		if (getDialogType() == JFileChooser.SAVE_DIALOG){
			File destFile = getSelectedFile();
			// checking to make sure the selected file exists
			if (destFile.exists()){
			    Object[] params = new Object[1];
			    params[0] = destFile.getName();
				int confirm = JOptionPane.showConfirmDialog(null,
                              MessageFormat.format(Resources.loadDialogString("OVERWRITE_OUTPUT_FILE"),params),
                              Resources.loadDialogString("WARNING"),
                              JOptionPane.YES_NO_OPTION,
                              JOptionPane.WARNING_MESSAGE); 
                              
			    // Any answer other than yes, including closing the prompt, cancels the save.
			    if ( confirm != JOptionPane.OK_OPTION ){
			    	save = false;
			    }			
			}
	    }
	    if (save){
	    	super.approveSelection();
	    }
	}

	/**
     * Sets the currently selected file to the given <code>filePath</code>.
     *
     * @param filePath path of the file to set
     */
	public void setFile(String filePath){
		try {
            // Any failure leaves the previous selection unchanged.
            setSelectedFile(new File(filePath));
        } catch (Exception ex) {
        }
	}
	
	/**
     * Sets the type of files that can be selected in 
     * this file chooser.
     */
    public void setFileSelectionMode( int mode ) {
        int jfcMode;

        // Mode 1 means directories only, 2 files and directories, any other value files only.
        switch ( mode ) {
            case 1:
                jfcMode = JFileChooser.DIRECTORIES_ONLY;
                break;
            case 2:
                jfcMode = JFileChooser.FILES_AND_DIRECTORIES;
                break;
            default:
                jfcMode = JFileChooser.FILES_ONLY;
        }

        super.setFileSelectionMode( jfcMode );
    }	

    /**
     * Overrides the fielname of the FileChooser filename text field
     * to be retained even if a filter is set.
     *
     * @param filter filter to be set in this file chooser
     */
    public void setFileFilter( FileFilter filter ) {
        FileChooserUI fci = getUI();
        String  filename = null;

        // retains the filename of the filter
        if (fci instanceof BasicFileChooserUI) {
        	// The typed name is read before the filter change, which can clear it.
        	filename = ((BasicFileChooserUI)fci).getFileName();
	    }

        super.setFileFilter( filter );

        // sets the filename after the filter is set
        if (getDialogType() == JFileChooser.SAVE_DIALOG &&
        	filename != null &&
        	!filename.equals( "" )) {

	   		// Restored later on the event thread so it runs after the UI has reacted to the new
	   		// filter.
	   		SwingUtilities.invokeLater(new FileNameSetter(this, filename));
	    }
    }

	/**
	 * Sets the current directory to the given <code>dir</code> pased in
	 *
	 * @param dir directory represented in aboslute path form.
	 */
	public void setCurrentFolder(String dir){ 
		try {
            // Failures are ignored and the current directory stays as it was.
            setCurrentDirectory(new File(dir));
        } catch (Exception ex) {
        }
	}
	
	/**
	 * This takes the container in the FileChooserImpl and finds
	 * the correct text field based on a search in the component
	 * tree.
	 */
	private JTextField findTextField( Container container ){
		JTextField ret = null;
		Component[] components = container.getComponents();
		// Depth-first search; returns the first match or null.
		for(int i = 0; components != null && i < components.length; i++){
			Component comp = components[i];
			if (comp instanceof JTextField){
				ret = (JTextField)comp;
				break;
			} else if (comp instanceof Container){
				ret = findTextField((Container)comp);
				if (ret != null){
					break;
				} 
			}
		}
		return ret;
	}
}
