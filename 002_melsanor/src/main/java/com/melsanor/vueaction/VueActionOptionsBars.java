package com.melsanor.vueaction;

import com.melsanor.vueframe.VueFrame;

/**
 * Multi menu command for controlling bars; tool bars and the
 * status bar.
 */
public class VueActionOptionsBars extends VueActionMultiMenu
{
    private static final String emptyName = null;
    private static final String[] choiceKeys = new String[] {
	"OPTIONS_TOOLBARS"                         ,
        "OPTIONS_STATUSBAR"
    };
    private static final String[] choiceLabels = new String[] {
	"Toolbars",
        "Status bar"
    };

    // index constants
    private static final int TOOLBARS_INDEX = 0;
    /**
     * These indexes must match the positions in choiceKeys and choiceLabels.
     */
    private static final int STATUSBAR_INDEX = 1;

    /**
     * Constructor; provides defaults for the required superclass
     * constructor.
     */
    public VueActionOptionsBars() {
        super(emptyName, null, emptyName, choiceKeys, choiceLabels);
        setItemView((byte) 0, 1);

	//set the presentation method of the menu items to be checkboxes
	setCheckboxes(true);
	// Toolbars and status bar are independent, so both checkboxes may be on at once.
	setExclusion(false);
    }

    /**
     * Inherited method to add a vue bean to the context.  This performs
     * the default behavior but then checks the availability of status bars
     * and tool bars.
     *
     * @param performer view to be added to the context
     * @param key map key under which to store the performer bean
     */
    public void addViewToContext(Object performer, String key) {
	super.addViewToContext(performer, key);

        setEnabled(true);
        // The checkboxes are re-read from the frame each time a view joins the context, so the
        // menu shows the frame's actual bars.
        setChoice(TOOLBARS_INDEX, getFrame().areToolBarsVisible());
        setChoice(STATUSBAR_INDEX, getFrame().isStatusBarVisible());
    }

    /**
     * Method invoked when one of the menu items is chosen.
     *
     * @param index selected index into the choice labels
     */
    public void choiceAction(int index) {

        // get the frame
	VueFrame frame = getFrame();

        // branch on the chosen element
        switch (index) {
        case TOOLBARS_INDEX:
            // Each choice flips the frame's current visibility instead of reading the checkbox;
            // any other index is ignored.
            frame.setToolBarsVisible(!frame.areToolBarsVisible());
            break;

        case STATUSBAR_INDEX:
            frame.setStatusBarVisible(!frame.isStatusBarVisible());
            break;
        }
    }
}
