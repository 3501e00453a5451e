package com.melsanor.markupbean.dialogs;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Opens a text search dialog over the note dialog's text area.
 */
class TextSearchAction implements ActionListener {

    /**
     * The NoteDialog - {@link NoteDialog} that this action is associated with.
     */
    private final NoteDialog	noteDialog;

    /**
     * Constructor.
     *
     * @param	dlg The parent NoteDialog - {@link NoteDialog} that this action is associated with.
     */
    TextSearchAction(NoteDialog dlg) {
        noteDialog = dlg;
    }

    /**
     * The action.
     *
     * @param e The event.
     */
    public void actionPerformed(ActionEvent e) {
        TextSearchDialog searchDlg = new TextSearchDialog((Frame) noteDialog.getOwner(), noteDialog.textArea);

        // The search dialog works on the text area directly, so nothing is copied back after it
        // closes.
        searchDlg.show();
    }
}
