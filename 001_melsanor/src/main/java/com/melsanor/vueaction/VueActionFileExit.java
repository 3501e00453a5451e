package com.melsanor.vueaction;

import com.melsanor.gui.GUIFactory;

/**
 * The File Exit action. When the File Exit menu choice is selected, this action
 * starts exiting the application. The action stays disabled once exiting has
 * started.
 */
public final class VueActionFileExit extends VueActionMultiMenu {
    private static final String[] menuKeys = { "FILE_EXIT" };

    /**
     * Constructor
     */
    public VueActionFileExit() {
        super(null, null, menuKeys, null);
        setCheckboxes(false);
        setItemView((byte) 0, 1);
        setExclusion(false);
    }

    /**
     * Is used to enable or disable the exit option depending on the state of
     * the application
     * 
     * @return <code>true</code>if and only if exit has not started
     */
    private boolean canExit()
    {
        return !getFrame().isExiting();
    }

    /**
     * Overridden to keep exit disabled once exiting has started.
     */
    public void addViewToContext(Object key, String displayKey) {
        // Once exiting has started, newly added views do not re-enable Exit.
        if (!canExit()) {
            return;
        }
        super.addViewToContext(key, displayKey);
        setEnabled(true);
    }

    /**
     * Starts exiting the application on the GUI thread.
     */
    public void choiceAction(int choice) {
        // Exit is deferred to the GUI thread instead of running inside the menu callback.
        GUIFactory.createUtilities().invokeLater(new ExitRunnable(this));
    }
}
