package com.melsanor.mrkaction;

import com.melsanor.vuebean.event.VueEvent;

/***
 * <p>Generic markup clipboard action class.  This action class selects the 
 * markup copy and paste actions.</p>
 */


public class MrkActionClipboard extends MrkActionMultiMenu {

    // the keys and names for the copy/paste menu
    private static final String ACTION_NAMES[] = { "Copy", "Paste" };
    private static final String MENU_KEYS[] = { "EDIT_COPY", "EDIT_PASTE" };

    
    /***
     * <p>The constructor for a generic markup clipboard action class.</p>
     */
    public MrkActionClipboard() {
        super(null, null, MENU_KEYS, ACTION_NAMES);
        setCheckboxes(false);
        setExclusion(false);
        // Both items start disabled until updateData reads the clipboard state.
        setEnabledAllChoices(false);
    }


    /***
     * <p>Selects the proper action per the menu choice.</p>
     * 
     * @param choice the menu choice
     */
    public void choiceAction(int choice) {
        switch (choice) {
            case 0:
                getMarkupBean().clipboardCopy();
                break;
            case 1:
                getMarkupBean().clipboardPaste();
                break;
        }
        // Copy and paste change what the clipboard allows next, so refresh both items after either
        // one.
        updateData();
    }


    /***
     * <p>Updates all the data specific to this class.</p>
     */
    public void updateData() {
        setEnabledChoice(0, getMarkupBean().clipboardCanCopy());
        setEnabledChoice(1, getMarkupBean().clipboardCanPaste());
    }


    /***
     * <p>Perform the necessary event work when File events are sent.</p>
     * 
     * @param event the File event parameters
     */
    public void onFileEvent(VueEvent event) {
        super.onFileEvent(event);
        // The markup bean can be null after file events, so check it before refreshing.
        if (getMarkupBean() != null) { updateData(); }
    }

}
