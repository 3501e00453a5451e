/*
 * A checkbox item that keeps both documents of a compare view on the same page. Its state is saved
 * in the profile under Options/SynchronizePages and read back when a view is added and when
 * enableAll runs. The item is enabled only when both documents have the same page count. It shows
 * as checked only when the saved value is true and the counts match.
 */
package com.melsanor.vueaction;

import com.melsanor.vueframe.CompareView;
import com.melsanor.vueframe.FrameView;

/**
 * Action to handle synchronization of two pages in a {@link com.melsanor.vueframe.CompareView}
 */
public class VueActionSynchronizePages extends VueActionMultiMenu {

    private static final String[] viewKeys = {
        "VIEW_SYNCHRONIZE_PAGES"
    };

    private static final String profileKey = "SynchronizePages";

    public VueActionSynchronizePages() {
        super(null, null, viewKeys, null);
        setCheckboxes(true);
        setItemView((byte) 0, 1);
    }

    @Override
    public void addViewToContext(Object view, String name) {
        super.addViewToContext(view, name);
        // Restores the saved checkbox state, defaulting to false when nothing is stored.
        setChoice(0, getProfile().getBoolean("Options",
                                             profileKey,
                                             false));
    }

    @Override
    public void choiceAction(int choice) {
        switch (choice) {
            case 0:
                boolean value = getChoice(choice);
                // The choice is saved before it is applied, so it persists even when the active
                // view is not a compare view.
                getProfile().addBoolean("Options",
                                        profileKey,
                                        value);
                if (getFrame().getActiveView() instanceof CompareView) {
                    CompareView compView =
                        (CompareView) getFrame().getActiveView();
                    if (value) {
                        // match the first document's current page
                        int pageNum = compView.getFirstDocument().getPage();
                        // Turning the option on shows the first document's current page on both
                        // sides; for example, if the first document is on page 3, this calls
                        // showPages(3, 3).
                        compView.showPages(pageNum, pageNum);
                    } else {
                        // Turning the option off restores the pages from the view's own saved page
                        // state.
                        compView.restorePageState(compView.getPageState());
                    }
                }
                break;
        }
    }

    @Override
    protected void enableAll() {
        // Runs the page-count check against whichever view is active now.
        FrameView frameView = getFrame().getActiveView();
        if (frameView instanceof CompareView) {
            CompareView compView = (CompareView) frameView;
            // enabled if # of pages match
            boolean value = ((compView.getFirstDocument().getPagesNumber() ==
                              compView.getSecondDocument().getPagesNumber()));
            setEnabled(value);
            setChoice(0, getProfile().getBoolean("Options",
                                                 profileKey,
                                                 false) && value);
        } else {
            // For any other view the item is disabled and unchecked, while the saved profile value
            // is left unchanged.
            setEnabled(false);
            setChoice(0, false);
        }
    }

}
