package com.melsanor.smaction.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

/**
 * Browse button of the background image dialog: lets the user pick an image file and puts its
 * path into the dialog's path field. Cancelling the file dialog leaves the field unchanged.
 */
class BrowseButtonListener implements ActionListener
{
    private final BackgroundImageEditDialog dialog;

    BrowseButtonListener(BackgroundImageEditDialog dialog)
    {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e)
    {
        BackgroundImageEditDialog.showFileDialog(dialog);
        // The file is read after setVisible, which for a modal file dialog returns once the dialog
        // is closed.
        dialog.fileDialog.setVisible(true);
        String file = dialog.fileDialog.getFile();
        // getFile gives null when the dialog was cancelled.
        if (file != null)
        {
            // Joins the chosen directory and file name into one path.
            BackgroundImageEditDialog.getPathField(dialog).setText(new File(dialog.fileDialog.getDirectory(), file).getPath());
        }
    }
}
