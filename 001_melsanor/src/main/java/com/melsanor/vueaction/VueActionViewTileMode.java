package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.CompareInternalFrame;

/**
 * An action to change between Model/Paper view mode.
 */
public class VueActionViewTileMode extends VueActionMultiMenu {

    private static final String VIEW_KEY = "VIEW_TILEMODE";

    // choices
    private static final String [] CHOICE_KEYS = { "VIEW_TM_AUTO", "VIEW_TM_MODEL", "VIEW_TM_PAPER" };

    private static final String [] CHOICE_LABELS = null;

    /**
     * Values line up with CHOICE_KEYS: Auto is -1, Model is 1 and Paper is 0.
     */
    private static final int [] TILE_MODE_VALUES = { -1, 1, 0 };

    // option
    private static final String OPTION_KEY = "TILEMODE";

    // inits to the Auto tile mode, the default
    private int currentTileMode = -1;

    public VueActionViewTileMode() {
        super(VIEW_KEY, null, VIEW_KEY, CHOICE_KEYS, CHOICE_LABELS);
        setItemView((byte) 0, 1);
        setCheckboxes(true);
        setExclusion(true);
    }// end method

    public void choiceAction(int choice) {
        // An out-of-range choice falls back to Auto.
        if (choice < 0 || choice >= TILE_MODE_VALUES.length) {
            choice = 0;
        }// end if
        applyTileMode(TILE_MODE_VALUES[choice]);
        setChoice(choice);
    }// end method

    private void applyTileMode(int tileMode) {
        // only set the tile mode if it has changed
        if (tileMode != currentTileMode) {
            // change the tile mode and redraw
            getPerformer().setTileMode(tileMode);
            // zoom to the extents of the page in the new tile mode
            PAN_CtlRange range = getPerformer().getPageSizeEx();
            getPerformer().setViewExtents(range);
            // remember the applied tile mode
            currentTileMode = tileMode;
        }// end if
        // save the option
        getProfile().addInteger("Options", "TILEMODE", tileMode);
    }// end method

    int getSavedTileMode() {
        // When nothing is saved, Auto (-1) is used.
        return getProfile().getInteger("Options", OPTION_KEY, -1);
    }// end method

    public void onFileEvent(VueEvent ev) {
        switch (ev.getEvent()) {
        case VueEvent.ONACTIVEVIEW:
            // enabled if the document is a graphic
            // in compare mode both documents must be of the same type
            Object source = ev.getSource();
            // In a compare frame both documents must be loaded and of the same type, otherwise the
            // action is disabled.
            if (getFrame().getActiveView() instanceof CompareInternalFrame && source instanceof VueBean) {
                CompareInternalFrame cf = (CompareInternalFrame) getFrame().getActiveView();
                PAN_CtlFileInfo info1 = cf.getFirstVueBean().getFileInfo();
                PAN_CtlFileInfo info2 = cf.getSecondVueBean().getFileInfo();
                if (info1 == null || info2 == null || info1.getType() != info2.getType()) {
                    setEnabled(false);
                    return;
                }// end if
            }// end if
            PAN_CtlFileInfo info = getPerformer().getFileInfo();
            // Only file type 2 enables the action, and the saved tile mode is then applied to the
            // performer.
            if (info != null && info.getType() == 2) {
                setEnabled(true);
                // apply the saved tile mode (a 3d page has no tile mode)
                if (!getPerformer().is3dPage())
                    applyTileMode(getSavedTileMode());
            } else {
                setEnabled(false);
            }// end if
            break;
        case VueEvent.ONSETFILE:
            // a new file is set: the saved tile mode is applied to it on the next event 1
            currentTileMode = Integer.MIN_VALUE;
            break;
        case VueEvent.ONSETTINGFILE:
            setEnabled(false);
            break;
        }// end switch
    }// end method

}// end class
