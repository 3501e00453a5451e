package com.melsanor.gui.swing.filechooser;

import com.melsanor.gui.filechooser.FileChooserFilter;

import java.io.File;

/**
 * File system view over several <code>FileChooserFilter</code>s of which one, the active one, is
 * browsed at a time; the directory combo box of the chooser switches between them.
 */
public class FileSystemViewAdapter extends FileChooserViewWrapper
{
    private final FileChooserFilter[] filters;
    private File currentDirectory;

    public FileSystemViewAdapter(File currentDirectory, FileChooserFilter[] filters)
    {
        // The first filter is browsed at the start; an empty array fails here.
        super(filters[0]);
        this.filters = filters;
        this.currentDirectory = currentDirectory;
    }

    FileChooserFilter[] getFilters()
    {
        return filters;
    }

    /**
     * Makes the given filter the browsed one and tells it that it became active.
     */
    void setActiveFilter(int index)
    {
        // The filter becomes the browsed one before it is told it is active.
        setFilter(filters[index]);
        filters[index].viewActivated();
    }

    public void setCurrentDirectory(File dir)
    {
        // Only stored; the browsed filter is not changed.
        currentDirectory = dir;
    }

    File getCurrentDirectory()
    {
        return currentDirectory;
    }
}
