package com.melsanor.gui.swing.filechooser;

import com.melsanor.gui.filechooser.FileChooserFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;

/**
 * Combo box in place of the "look in" box of a file chooser: it lists the sub views of every file
 * system of the view adapter; choosing one makes it the browsed one and shows its home folder.
 */
public class DirectoryComboBox extends JComboBox implements PropertyChangeListener, ActionListener
{
    private final JFileChooser chooser;
    private final FileSystemViewAdapter view;
    private final int[] filterOfEntry;
    private final int[] subViewOfEntry;

    public DirectoryComboBox(JFileChooser chooser, FileSystemViewAdapter view)
    {
        this.chooser = chooser;
        this.view = view;
        FileChooserFilter[] filters = view.getFilters();
        // A filter without sub views still takes one entry; e.g. filters with 0, 2 and 3 sub views
        // give 1 + 2 + 3 = 6 entries.
        int count = 0;
        for (int i = 0; i < filters.length; i++)
        {
            count += Math.max(1, filters[i].getNumSubViews());
        }
        filterOfEntry = new int[count];
        subViewOfEntry = new int[count];
        int entry = 0;
        for (int i = 0; i < filters.length; i++)
        {
            int subViews = filters[i].getNumSubViews();
            if (subViews <= 0)
            {
                filterOfEntry[entry] = i;
                // -1 marks an entry that stands for the whole filter, named after its home folder.
                subViewOfEntry[entry] = -1;
                addItem(filters[i].getSystemDisplayName(filters[i].getHomeDirectory()));
                entry++;
            }
            for (int j = 0; j < subViews; j++)
            {
                filterOfEntry[entry] = i;
                subViewOfEntry[entry] = j;
                addItem(filters[i].getSubViewDisplayName(j));
                entry++;
            }
        }
        // Added after the items, so filling the box never switches the view.
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent e)
    {
        int entry = getSelectedIndex();
        // No entry is selected.
        if (entry < 0)
        {
            return;
        }
        view.setActiveFilter(filterOfEntry[entry]);
        if (subViewOfEntry[entry] >= 0)
        {
            // Only entries of a sub view choose it; a whole-filter entry keeps the filter's active
            // sub view.
            view.getFilter().setActiveSubView(subViewOfEntry[entry]);
        }
        // The chooser moves to the home folder of the newly chosen view.
        chooser.setCurrentDirectory(view.getHomeDirectory());
    }

    /**
     * Keeps the adapter's current folder in step with the chooser.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(e.getPropertyName()))
        {
            // The new value of this property is taken to be a File.
            view.setCurrentDirectory((File)e.getNewValue());
        }
    }
}
