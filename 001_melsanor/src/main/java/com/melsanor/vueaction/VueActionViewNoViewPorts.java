/*
 * Toggles a checkbox option that, in a compare view, sets both compared beans to tile mode 2 when
 * checked or -1 when unchecked, then zooms the first bean to fit. The checkbox is loaded from the
 * profile when added to a context and saved back on each toggle.
 */
package com.melsanor.vueaction;

import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.CompareInternalFrame;

/**
 * An option for viewing no viewports.
 */
public class VueActionViewNoViewPorts extends VueActionMultiMenu {

    // choices
    private static final String [] CHOICE_KEYS = { "VIEW_NOVIEWPORTS" };

    // key for whole option
    private static final String OPTION_KEY = "NOVIEWPORTS";

    public VueActionViewNoViewPorts() {
        super(null, null, CHOICE_KEYS, null);
        setCheckboxes(true);
        setItemView((byte) 0, 1);
    }// end method

    public void addViewToContext(Object c, String id) {
        super.addViewToContext(c, id);
        // Starts from the saved NOVIEWPORTS option, false when absent.
        setChoice(0, getProfile().getBoolean("Options", OPTION_KEY, false));
    }// end method

    public void choiceAction(int choice) {
        switch (choice) {
        case 0: // toggle option
            boolean noViews = getChoice(choice);
            if (getFrame().getActiveView() instanceof CompareInternalFrame) {
                CompareInternalFrame cf = (CompareInternalFrame) getFrame().getActiveView();
                // Both beans get the same value, e.g. checked gives 2 for each.
                int tileMode = noViews ? 2 : -1;
                cf.getFirstVueBean().setTileMode(tileMode);
                cf.getSecondVueBean().setTileMode(tileMode);
                cf.getFirstVueBean().getController().zoomFit();
            }
            // Saved whether or not a compare frame is active.
            getProfile().addBoolean("Options", OPTION_KEY, noViews);
            break;
        }
    }// end method

    public void onFileEvent(VueEvent ev) {
        switch (ev.getEvent()) {
        case VueEvent.ONACTIVEVIEW:
            // Enabled only for file type 2, recomputed only on active-view changes.
            setEnabled(getPerformer().getFileType() == 2);
            break;
        }
    }// end method

}// end class
