package com.melsanor.mrkaction;

import com.melsanor.util.Messages;

/***
 * <p>Generic markup file list note action class.</p>
 */


public class MrkActionFileListNotes extends MrkActionMultiMenu {


    private static final String NOTES_KEY = "FILE_LIST_NOTES";

    /***
     * <p>The constructor for a generic Markup file list note action class.</p>
     */
    public MrkActionFileListNotes() {
        // No submenu keys are given, so this is a single menu item.
        super(NOTES_KEY, NOTES_KEY, null);
    }


    /***
     * <p>Not implemented; only logs a debug message.</p>
     */
    public void choiceAction() {
        // Nothing happens when no markup bean is present.
        if (getMarkupBean() == null) { return; }
        Messages.debugMsg("Not implemented");
    }

}
