package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.vueframe.DocumentView;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;

/**
 * Multi menu command for controlling the drawing of
 * added/deleted/unchanged records in a compare view.
 */
public class VueActionOptionsCompare extends VueActionMultiMenu
{
    private final static String PROFILE_SECTION = "Compare";
    /**
     * Order must match choiceKeys: index 0, 1 and 2 mean additions, deletions and unchanged
     * throughout this class.
     */
    private final static String[] profileKeys = new String[] {
	"ViewAdditions", "ViewDeletions", "ViewUnchanged"
    };

    private static final String emptyName = null;
    private static final String[] choiceKeys = new String[] {
        "OPTIONS_COMPARE_ADDITIONS", "OPTIONS_COMPARE_DELETIONS",
        "OPTIONS_COMPARE_UNCHANGED"
    };
    private static final String[] choiceLabels = new String[] {
        "ViewAdditions",
        "ViewDeletions",
        "ViewUnchanged"
    };

    /**
     * Constructor; sets up defaults for superclass constructor.
     */
    public VueActionOptionsCompare() {
        super(emptyName, null, emptyName, choiceKeys, choiceLabels);

        setItemView((byte) 0, 1);

	//set the presentation method of the menu items to be checkboxes
	setCheckboxes(true);
    }

    /**
     * Inherited method to add a vue bean to the context.  This performs
     * the default behavior and then sets the check boxes to match the
     * current settings of the compare bean.
     *
     * @param performer view to be added to the context
     * @param key map key under which to store the performer bean
     */
    public void addViewToContext(Object performer, String key) {

        super.addViewToContext(performer, key);

        CompareVueBean diffBean = null;
        if (getFrame().getActiveView() instanceof DocumentView) {
            diffBean = ((DocumentView)getFrame().getActiveView()).getCompareBean();
        }
        // instanceof is false for null, so the checkboxes keep their state when the view has no
        // compare bean.
        if (diffBean instanceof CompareVueBean) {
            setChoice(0, diffBean.isAddedEnabled());
            setChoice(1, diffBean.isDeletedEnabled());
            setChoice(2, diffBean.isUnchangedEnabled());
        }

	// should always be enabled
        setEnabled(true);
    }

    /**
     * Convenience method to set a view option and add it to the store.
     *
     * @param view         view on which to enable/disable
     * @param optionNumber number of the view option to change
     * @param on           on/off flag
     */
    private void setViewOption(DocumentView view, int optionNumber, boolean on) {
        // Each option is applied to the view and also written to the "Compare" profile section;
        // numbers outside 0 to 2 do nothing.
        switch (optionNumber) {
        case 0: // additions
            view.setAddedVisible(on);
            getProfile().addBoolean(PROFILE_SECTION, profileKeys[0], on);
            break;

        case 1: // deletions
            view.setDeletedVisible(on);
            getProfile().addBoolean(PROFILE_SECTION, profileKeys[1], on);
            break;
        case 2: // unchanged
            view.setUnchangedVisible(on);
            getProfile().addBoolean(PROFILE_SECTION, profileKeys[2], on);
            break;
        }
    }

    /**
     * Method invoked when one of the menu items is chosen.  Note that the
     * window must be a document window of type compare in order to handle this.
     *
     * @param optionNumber selected index into the choice labels
     */
    public void choiceAction(int optionNumber) {

        // While a non-document view is active, choices are not applied to any view.
        if (!(getFrame().getActiveView() instanceof DocumentView)) {
            return;
        }

        // get the view
        DocumentView view = (DocumentView)getFrame().getActiveView();
        boolean on = true;

        // check to see if the index of the chosen element matches one of our
        // legal choices; if so, set the matching option and record it for future
        // reference
        if(optionNumber >= 0 && optionNumber < profileKeys.length) {
            // get the status of the checkbox
            on = super.getChoice(optionNumber);
            // The view takes the checkbox state rather than flipping its own setting, unlike the
            // bars menu.
            setViewOption(view, optionNumber, on);
            CompareVueBean diff = view.getCompareBean();
            // The compare bean is redrawn only when it exists, so the new visibility shows at
            // once.
            if (diff instanceof CompareVueBean) {
                ((CompareVueBean)diff).reRender();
            }
        }
    }

    /**
     * Method invoked when we get an event in the file area.  Depending on
     * the event, the current choices are applied to the view and the
     * action is enabled only when both sides hold files of the same type.
     *
     * @param e event we have caught
     */
    public void onFileEvent(VueEvent e) {

        if (!(getFrame().getActiveView() instanceof DocumentView)) {
            return;
        }

        // Event code 1 re-applies all three checkbox states to the active view.
        if (e.getEvent() == VueEvent.ONACTIVEVIEW) {
            try {
                // set the options
                applyChoices((DocumentView)getFrame().getActiveView());
            }
            catch (Exception pe) {
            }
        }

        // For event code 18, only events from the view's left or right bean change whether this
        // action is enabled.
        if (e.getEvent() == 18) {
            Object source = e.getSource();
            if (source instanceof VueBean) {
                // get the active view
                DocumentView view = (DocumentView)getFrame().getActiveView();

                // get the source beans
                VueBean bl = view.getLeftBean();
                VueBean br = view.getRightBean();

                // only react to events from the two side beans
                if (source == bl || source == br) {
                    PAN_CtlFileInfo fiLeft = bl.getFileInfo();
                    PAN_CtlFileInfo fiRight = br.getFileInfo();

                    // Both sides need file info of the same type; if either is missing or the
                    // types differ, the menu is disabled and choices are not applied.
                    if (fiLeft != null && fiRight != null
                            && fiLeft.getType() == fiRight.getType()) {
                        setEnabled(true);
                        applyChoices(view);
                    }
                    else {
                        setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Applies the current check box states to the view.
     *
     * @param v view on which to apply the options
     */
    private void applyChoices(DocumentView v) {
        // Each call also writes the profile, so applying choices rewrites all three stored values.
        setViewOption(v, 0, super.getChoice(0));
        setViewOption(v, 1, super.getChoice(1));
        setViewOption(v, 2, super.getChoice(2));
    }

    /**
     * Method to handle the active side bean in a view changing.  This happens
     * when the active view window is changed and we need to enable/disable
     * the main part of this menu item based on which view (if any) has become
     * active.
     *
     * @param e the vue event in question
     */
    public void onViewEvent(VueEvent e) {
        Object source = e.getSource();

        // With no document view active, the enabled state keeps its last value.
        if (!(getFrame().getActiveView() instanceof DocumentView)) {
            return;
        }

        if (!(source instanceof VueBean)) {
            return;
        }

        DocumentView view = (DocumentView)getFrame().getActiveView();

        // look for view activation
        if (e.getEvent() == VueEvent.ONVIEWCHANGED) {

            // enable or disable based on whether it is one of our sub beans
            if (source == view.getLeftBean()  ||
                source == view.getRightBean() ||
                source == view.getCompareBean()) {
                // Activation of the left, right or compare bean enables the menu; any other bean
                // disables it.
                setEnabled(true);
            }
            else {
		setEnabled(false);
            }
        }
    }
}
