/*
 * Declares a file chooser contract. Callers configure filters, selection mode, multi-selection and
 * the starting folder, then open one of the show dialogs against a parent Frame. They compare the
 * int result with the option constants and fetch the chosen File or Files; dialog settings can be
 * read and restored as a String.
 */
package com.melsanor.gui;

import java.awt.Frame;
import java.awt.event.ActionListener;
import java.io.File;

public interface CFileChooser
{
	/**
	 * Result codes, whose values equal the javax.swing.JFileChooser constants of the same names.
	 */
	public static final int CANCEL_OPTION  = 1;
	public static final int APPROVE_OPTION = 0;
	public static final int ERROR_OPTION   = -1;
	/**
	 * Modes for setFileSelectionMode, with the same values as the matching JFileChooser constants.
	 */
	public static final int FILES_ONLY = 0;
	public static final int DIRECTORIES_ONLY = 1;
	public static final int FILES_AND_DIRECTORIES = 2;

	public void addExtensionFilter(String description, String extensions);

	public void setAcceptAllFileFilterUsed(boolean useAll);

	public void setFileFilter(String fileFilter);

	public String getFilterDescription();

	public void setMultiSelectionEnabled(boolean multiEnabled);

	public boolean isMultiSelectionEnabled();

	public void setFile(String file);

	public void setFileSelectionMode(int filesOnly);

	public void setCurrentFolder(String file);

	public int showOpenDialog(Frame parent, String title);

	public int showSaveDialog(Frame parent, String title);

	public int showCustomDialog(Frame parent, String title, String approveText, boolean enableSave);

	public File getSelectedFile();

	public File[] getSelectedFiles();

	public File getCurrentDirectory();

	public void setCurrentDirectory(File dir);

	public void addActionListener(ActionListener listener);

	public String getDialogSettings();

	public void setDialogSettings(String fileFilter);

	public void setAccessory(CComponent fileAccessoryPanel);

	public void setAutoCompleteEnabled(boolean enabled);
}
