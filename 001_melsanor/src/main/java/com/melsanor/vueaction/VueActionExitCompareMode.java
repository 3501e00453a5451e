package com.melsanor.vueaction;

/**
 * A class that allows the user to exit the current compare mode
 */

public class VueActionExitCompareMode extends VueActionMultiMenu {
    private static final String[] menuKeys = { "RMB_EXIT_COMPARE_MODE" }; //$NON-NLS-1$

    /**
     * Constructor
     * 
     */
    public VueActionExitCompareMode() {
        super(null, null, menuKeys, null);
        setCheckboxes(false);
        setExclusion(false);
    }

    public void choiceAction(int ndx) {
        // Any menu index exits compare mode; there is only one choice.
        getFrame().getController().exitCompareMode();
    }
}
