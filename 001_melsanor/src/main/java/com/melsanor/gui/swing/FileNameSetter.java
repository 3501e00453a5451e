package com.melsanor.gui.swing;

import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * Puts a file name back into the name field of a file chooser, run later on the event thread.
 */
class FileNameSetter implements Runnable
{
    private final FileChooserImpl chooser;
    private final String filename;

    FileNameSetter(FileChooserImpl chooser, String filename)
    {
        this.chooser = chooser;
        this.filename = filename;
    }

    public void run()
    {
        FileChooserUI ui = chooser.getUI();
        // Only a BasicFileChooserUI can set the name field; with any other UI this does nothing.
        if (ui instanceof BasicFileChooserUI)
        {
            ((BasicFileChooserUI)ui).setFileName(filename);
        }
    }
}
