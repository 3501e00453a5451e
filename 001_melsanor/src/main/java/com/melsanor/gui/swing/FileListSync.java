/*
 * Finds the first JList inside a file chooser's component tree and hangs a ListClickHandler on it,
 * which reaches the list, its file names and the chooser's name field through the static
 * accessors. getFileNames turns the list model into display names in list order, using the
 * chooser's getName for File entries. When no JList is found, no handler is added and fileList
 * stays null.
 */
package com.melsanor.gui.swing;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;

/**
 * Copies the name of a file pressed in the list of a file chooser into its name field, also for
 * folders, which the chooser itself leaves out.
 */
class FileListSync
{
    private final FileChooserImpl chooser;
    private final JTextField fileNameField;
    private final JList fileList;

    FileListSync(FileChooserImpl chooser, JTextField fileNameField)
    {
        this.chooser = chooser;
        this.fileNameField = fileNameField;
        this.fileList = findList(chooser);
        if (fileList != null)
        {
            fileList.addMouseListener(new ListClickHandler(this));
        }
    }

    /**
     * Depth-first search in component order; a JList is returned as soon as it is met, before its
     * own children are searched, and null means none was found.
     */
    private static JList findList(Container container)
    {
        Component[] components = container.getComponents();
        for (int i = 0; i < components.length; i++)
        {
            if (components[i] instanceof JList)
            {
                return (JList)components[i];
            }
            if (components[i] instanceof Container)
            {
                JList list = findList((Container)components[i]);
                if (list != null)
                {
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * The names of the files the list shows, in list order.
     */
    private String[] getFileNames()
    {
        ListModel model = fileList.getModel();
        // Sized from the model at call time, so the names match the entries shown right now.
        String[] names = new String[model.getSize()];
        for (int i = 0; i < names.length; i++)
        {
            Object entry = model.getElementAt(i);
            // Entries that are not Files become their String.valueOf text; a null entry becomes
            // the text null.
            names[i] = (entry instanceof File) ? chooser.getName((File)entry) : String.valueOf(entry);
        }
        return names;
    }

    /**
     * These static accessors let ListClickHandler reach the private state of a sync object.
     */
    static JList getFileList(FileListSync sync)
    {
        return sync.fileList;
    }

    static String[] getFileNames(FileListSync sync)
    {
        return sync.getFileNames();
    }

    static JTextField getFileNameField(FileListSync sync)
    {
        return sync.fileNameField;
    }
}
