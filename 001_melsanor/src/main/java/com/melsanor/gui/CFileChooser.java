/*
 * File chooser contract: set filters, selection mode, multi-selection and the starting folder,
 * then show an open or save dialog and read the chosen file or files.
 */
package com.melsanor.gui;

import java.awt.Frame;
import java.io.File;

public interface CFileChooser
{
	
		/**
		 * Result codes whose values equal the same-named javax.swing.JFileChooser constants.
		 */
		public static final int CANCEL_OPTION = 1;
   	public static final int APPROVE_OPTION = 0;
   	public static final int ERROR_OPTION = -1;
	
		/**
		 * Selection mode codes for setFileSelectionMode, numbered like JFileChooser's FILES_ONLY,
		 * DIRECTORIES_ONLY and FILES_AND_DIRECTORIES.
		 */
		public static final int FILES_ONLY = 0;
  	public static final int DIRECTORIES_ONLY= 1;
   	public static final int FILES_AND_DIRECTORIES = 2;
   
   void addExtensionFilter(String description, String extension);
      
   void setAcceptAllFileFilterUsed(boolean flag);
      
   void setFileFilter(String extension);
   
   String getFilterDescription();
   	
   void setMultiSelectionEnabled(boolean b);
   
   boolean isMultiSelectionEnabled();
   
   void setFile(String filename);
   
   void setFileSelectionMode(int mode);
   
   void setCurrentFolder(String filename);
   
   int showOpenDialog(Frame parent, String approveButtonText);
   
   int showSaveDialog(Frame parent, String approveButtonText);
   
   File getSelectedFile();
   
   File[] getSelectedFiles();
   
   File getCurrentDirectory();

   void setCurrentDirectory(File currentDirectory);
}
