package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.CompareView;

/**
 * This class displays menu options to control if differences in 2 maps will be
 * shown
 */
public class VueActionOptionsCompare extends VueActionMultiMenu {

    private static final String profileSectionName = "Compare";
    private static final String[] viewNames = { "ViewAdditions", "ViewDeletions",
            "ViewUnchanged" };
    private static final String menuTitle = null;
    /**
     * Order must match viewNames and applyChoice: index 0 is additions, 1 deletions, 2 unchanged.
     */
    private static final String[] choiceLabels = { "OPTIONS_COMPARE_ADDITIONS",
            "OPTIONS_COMPARE_DELETIONS", "OPTIONS_COMPARE_UNCHANGED" };
    private static final String[] viewKeys = { "ViewAdditions", "ViewDeletions",
            "ViewUnchanged" };

    /**
     * Constructor
     */
    public VueActionOptionsCompare() {
        super(menuTitle, null, menuTitle, choiceLabels, viewKeys);
        setItemView((byte) 0, 1);
        setCheckboxes(true);
    }

    /**
     * Adds the view and syncs the check boxes with the compare bean
     * 
     * @param viewObject
     *            view to add
     * @param viewName
     *            name of the view
     */
    @Override
    public void addViewToContext(Object viewObject, String viewName) {
        super.addViewToContext(viewObject, viewName);

        // The active view is only used when it is a CompareView, as in the other
        // handlers.
        CompareView cv = getFrame().getActiveView() instanceof CompareView
                ? (CompareView) getFrame().getActiveView() : null;
        CompareVueBean c = cv == null ? null : cv.getCompareBean();

        if (c instanceof CompareVueBean) {
            CompareVueBean cvb = (CompareVueBean) c;
            // check boxes follow what the compare bean currently shows
            setChoice(0, cvb.isAddedEnabled());
            // Choices 0 to 2 are set from the bean, so the check boxes follow its state rather
            // than the profile.
            setChoice(1, cvb.isDeletedEnabled());
            setChoice(2, cvb.isUnchangedEnabled());
        }

        // The action is enabled whenever a view is added, even if no compare bean is present.
        setEnabled(true);
    }

    /**
     * Applies one choice to the view and stores it in the profile
     * 
     * @param c1
     *            CompareView
     * @param i
     *            Index of component to be changed in view
     * @param value
     *            Boolean
     */
    private void applyChoice(CompareView c1, int i, boolean value) {
        switch (i) {
        case 0:
            c1.showAdditions(value);
            getProfile().addBoolean(profileSectionName, viewNames[0], value);
            break;
        case 1:
            c1.showDeletions(value);
            getProfile().addBoolean(profileSectionName, viewNames[1], value);
            break;
        case 2:
            c1.showUnchanged(value);
            getProfile().addBoolean(profileSectionName, viewNames[2], value);
            break;
        default:
            break;
        }
    }

    /**
     * Handles the menu events for additions, deletions and unchanged
     */
    @Override
    public void choiceAction(int ix) {
        CompareView c1;
        boolean value;

        if (!(getFrame().getActiveView() instanceof CompareView)) {
            return;
        }
        c1 = (CompareView) (getFrame().getActiveView());

        // Indexes outside 0 to 2 are ignored, so applyChoice never sees an unknown index from
        // here.
        if (ix < 0 || ix >= viewNames.length) {
            return;
        }
        // The new value comes from the menu state, then is applied to the view and saved under the
        // Compare profile section.
        value = super.getChoice(ix);
        applyChoice(c1, ix, value);

        // re-render so the change shows
        CompareVueBean c = c1.getCompareBean();
        if (c instanceof CompareVueBean) {
            ((CompareVueBean) c).reRender();
        }
    }

    /**
     * Applies the choices to the compare view and enables the action when both
     * files have the same type
     * 
     * @param ve
     *            VueEvent
     */
    @Override
    public void onFileEvent(VueEvent ve) {

        if (!(getFrame().getActiveView() instanceof CompareView)) {
            return;
        }
        // On event 1 all three choices are pushed to the view; any exception is dropped so the
        // event handling goes on.
        if (ve.getEvent() == 1) {
            try {
                CompareView cv = (CompareView) getFrame().getActiveView();
                applyAllChoices(cv);
            } catch (Exception e) {
            }
        }
        if (ve.getEvent() == 18) {
            Object o = ve.getSource();
            if (!(o instanceof VueBean)) {
                return;
            }
            // comparing views contains right and left ones
            CompareView p = (CompareView) getFrame().getActiveView();
            VueBean l = p.getLeftBean();
            VueBean r = p.getRightBean();
            // Only events from the left or right bean of this view count; events from other beans
            // leave the state unchanged.
            if (o == l || o == r) {
                PAN_CtlFileInfo left = l.getFileInfo();
                PAN_CtlFileInfo right = r.getFileInfo();
                // Comparison options need both files loaded and of the same type; if either file
                // info is missing the action is disabled.
                if (left == null || right == null
                        || left.getType() != right.getType()) {
                    setEnabled(false);
                } else {
                    setEnabled(true);
                    // Choices are applied again once both sides match, so a newly loaded pair
                    // shows the current options.
                    applyAllChoices(p);
                }
            }
        }
    }

    /**
     * Applies all the changes to the buttons in the view
     * 
     * @param cv
     *            CompareView
     */
    private void applyAllChoices(CompareView cv) {
        applyChoice(cv, 0, super.getChoice(0));
        applyChoice(cv, 1, super.getChoice(1));
        applyChoice(cv, 2, super.getChoice(2));
    }

    /**
     * Enables the action only when the event comes from one of the beans of the
     * active compare view.
     */
    @Override
    public void onViewEvent(VueEvent ve) {
        Object v = ve.getSource();

        if (!(getFrame().getActiveView() instanceof CompareView)) {
            return;
        }
        if (!(v instanceof VueBean)) {
            return;
        }
        CompareView cv = (CompareView) (getFrame().getActiveView());
        // Only event 3020 changes the enabled state; other events leave it as it is.
        boolean isComparing = (ve.getEvent() == 3020);

        if (isComparing) {
            // Unlike onFileEvent, the compare bean itself also counts as a valid source here.
            if (v == cv.getLeftBean() || v == cv.getRightBean() || v == cv.getCompareBean()) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }

        }
    }
}
