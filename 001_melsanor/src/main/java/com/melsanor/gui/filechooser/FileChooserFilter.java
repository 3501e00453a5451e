package com.melsanor.gui.filechooser;

import java.io.File;
import java.io.IOException;

/**
 * A file system that a file chooser browses instead of the local one, for example the files of a
 * server; it may offer several sub views (roots) to choose from.
 */
public interface FileChooserFilter
{
	File[] getRoots();

	String getSystemDisplayName(File f);

	/**
	 * When useFileHiding is true, hidden files are left out.
	 */
	File[] getFiles(File dir, boolean useFileHiding);

	File getParentDirectory(File dir);

	boolean isParent(File folder, File file);

	boolean isRoot(File f);

	File getHomeDirectory();

	File getDefaultDirectory();

	File createFileObject(File dir, String filename);

	File createFileObject(String path);

	Object getSystemIcon(File f);

	String getSystemTypeDescription(File f);

	boolean isFileSystem(File f);

	/**
	 * Throws IOException when the folder cannot be created.
	 */
	File createNewFolder(File dir) throws IOException;

	int getNumSubViews();

	/**
	 * index runs from 0 to getNumSubViews() - 1.
	 */
	String getSubViewDisplayName(int index);

	void setActiveSubView(int index);

	int getActiveSubView();

	void viewActivated();
}
