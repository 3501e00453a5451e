/*
 * Adapts a FileChooserFilter to Swing's FileSystemView so a JFileChooser can browse whatever file
 * tree the filter describes. Almost every method forwards straight to the current filter with the
 * same arguments and result. Subclasses can swap the filter through setFilter, and every later
 * call then goes to the new one. Icons are the one case that is converted rather than passed
 * through.
 */
package com.melsanor.gui.swing.filechooser;

import com.melsanor.gui.filechooser.FileChooserFilter;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * Lets a Swing file chooser browse the file system of a <code>FileChooserFilter</code>.
 */
public class FileChooserViewWrapper extends FileSystemView
{
    /**
     * Not final: subclasses replace it through setFilter to change which tree is browsed.
     */
    private FileChooserFilter filter;

    public FileChooserViewWrapper(FileChooserFilter filter)
    {
        this.filter = filter;
    }

    protected void setFilter(FileChooserFilter filter)
    {
        // Takes effect on the next call; nothing here refreshes a chooser that is already showing
        // the old tree.
        this.filter = filter;
    }

    protected FileChooserFilter getFilter()
    {
        return filter;
    }

    public File[] getRoots()
    {
        return filter.getRoots();
    }

    public String getSystemDisplayName(File f)
    {
        return filter.getSystemDisplayName(f);
    }

    public File[] getFiles(File dir, boolean useFileHiding)
    {
        return filter.getFiles(dir, useFileHiding);
    }

    public File getParentDirectory(File dir)
    {
        return filter.getParentDirectory(dir);
    }

    public boolean isParent(File folder, File file)
    {
        return filter.isParent(folder, file);
    }

    public boolean isRoot(File f)
    {
        return filter.isRoot(f);
    }

    public File getHomeDirectory()
    {
        return filter.getHomeDirectory();
    }

    public File getDefaultDirectory()
    {
        return filter.getDefaultDirectory();
    }

    public File createFileObject(File dir, String filename)
    {
        return filter.createFileObject(dir, filename);
    }

    public File createFileObject(String path)
    {
        return filter.createFileObject(path);
    }

    /**
     * Only icons that are Swing icons are shown; anything else leaves the default icon.
     */
    public Icon getSystemIcon(File f)
    {
        // The filter's icon is typed as Object; anything that is not a Swing Icon, null included,
        // becomes null on the next line.
        Object icon = filter.getSystemIcon(f);
        return (icon instanceof Icon) ? (Icon)icon : null;
    }

    public String getSystemTypeDescription(File f)
    {
        return filter.getSystemTypeDescription(f);
    }

    public boolean isFileSystem(File f)
    {
        return filter.isFileSystem(f);
    }

    public File createNewFolder(File dir) throws IOException
    {
        return filter.createNewFolder(dir);
    }
}
