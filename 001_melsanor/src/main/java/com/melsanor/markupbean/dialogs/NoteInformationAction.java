package com.melsanor.markupbean.dialogs;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Opens the note information dialog and, only when it is confirmed, copies the edited name, author
 * and keywords back into the note dialog.
 */
class NoteInformationAction implements ActionListener {

    /**
     * The NoteDialog - {@link NoteDialog} that this action is associated with.
     */
    private final NoteDialog	noteDialog;

    /**
     * Constructor.
     *
     * @param	dlg The NoteDialog - {@link NoteDialog} that this action is associated with.
     */
    NoteInformationAction(NoteDialog dlg) {
        noteDialog = dlg;
    }

    /**
     * The action.
     *
     * @param e The event.
     */
    public void actionPerformed(ActionEvent e) {
        NoteInformationDialog infDlg = new NoteInformationDialog((Frame) noteDialog.getOwner(), noteDialog.getNoteName(), noteDialog.getAuthor(), noteDialog.getKeywords());
        infDlg.show();
        // On cancel the note dialog keeps its previous name, author and keywords.
        if (infDlg.getResult()) {
            noteDialog.m_name = (infDlg.getName());
            noteDialog.m_author = (infDlg.getAuthor());
            noteDialog.m_keywords = (infDlg.getKeywords());
        }
    }
}
