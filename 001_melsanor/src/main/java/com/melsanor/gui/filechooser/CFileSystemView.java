package com.melsanor.gui.filechooser;

/**
 * The file system views of the program are handed to the file chooser as FileChooserFilter.
 */
public interface CFileSystemView extends FileChooserFilter
{
}
