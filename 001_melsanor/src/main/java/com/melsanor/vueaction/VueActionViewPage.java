package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.vueaction.dialogs.NumberDialog;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.CompareInternalFrame;

/**
 * An action for changing view page.
 */
public class VueActionViewPage extends VueActionMultiMenu {

    // Choice indices
    private static final int CHOICE_PREV = 0;
    private static final int CHOICE_NUMBER = 1;
    private static final int CHOICE_NEXT = 2;

    private static final String [] CHOICE_KEYS = { "VIEW_PAGE_PREV", "VIEW_PAGE_NUM", "VIEW_PAGE_NEXT" };
    private static final String [] CHOICE_LABELS = { "Previous", "Number", "Next" };
    private static final String VIEW_KEY = "VIEW_PAGE";

    public VueActionViewPage() {
        super(VIEW_KEY, null, VIEW_KEY, CHOICE_KEYS, CHOICE_LABELS);
        setCollaborationEventListener(true);
    }// end method

    // Get the page number of the frame that will actually be flipped
    private int getCurrentPage() {
        int page = 0;
        if (getFrame().getActiveView() instanceof CompareInternalFrame) {
            page = ((CompareInternalFrame) getFrame().getActiveView()).getCurrentPage();
        } else {
            page = getPerformer().getPage();
        }// end if
        return page;
    }// end method

    // Get the PAN_CtlFileInfo object of the frame that will actually be flipped
    private PAN_CtlFileInfo getActiveFileInfo() {
        PAN_CtlFileInfo fi = null;
        if (getFrame().getActiveView() instanceof CompareInternalFrame) {
            CompareInternalFrame cf = (CompareInternalFrame) getFrame().getActiveView();
            fi = cf.getCurrentFileInfo();
        } else {
            fi = getPerformer().getFileInfo();
        }// end if
        return fi;
    }// end method
    
    private int getPageCount() {
        int pageCount;
        if (getFrame().getActiveView() instanceof CompareInternalFrame) {
            CompareInternalFrame frame = (CompareInternalFrame) getFrame().getActiveView();
            // With synchronized pages, the smaller of the two page counts is used so that both
            // views can reach the page, e.g. 7 and 4 give 4.
            if (getProfile().getBoolean("Options", "SynchronizePages", false)) {
                int firstPageCount = frame.getPageCount(frame.getFirstVueBean());
                int secondPageCount = frame.getPageCount(frame.getSecondVueBean());
                pageCount = Math.min(firstPageCount, secondPageCount);
            } else {
                pageCount = frame.getPageCount(getPerformer());
            }// end if
        } else {
            PAN_CtlFileInfo fi = getPerformer().getFileInfo();
            // With no file info the page count is 0.
            pageCount = fi != null ? fi.getPagesNumber() : 0;
        }// end if        
        return pageCount;
    }// end method
    
    // enables/disables everything according to the new number of pages and
    // current page
    private void updateChoiceStates(int index) {
        int size = getPageCount();        
        // menu enabled only if there is more than one page
        boolean enabled = size > 1 || size < 0;
        setEnabled(enabled);
        if (!enabled) return;
        setEnabledChoice(CHOICE_PREV, index > 1);
        setEnabledChoice(CHOICE_NEXT, index < size || size < 0);
        setEnabledChoice(CHOICE_NUMBER, enabled);
    }// end method

    public void choiceAction(int choice) {
        // Page changes are ignored while the view is locked by collaboration.
        if (isInClbModeAndViewLocked()) return;
        // set the vue's page
        int page = getCurrentPage();
        int index = page;
        int pageCount = getPageCount();
        // get the new page number according to the chosen action
        switch (choice) {
        case CHOICE_PREV:
            --index;
            break;
        case CHOICE_NEXT:
            ++index;
            break;
        case CHOICE_NUMBER:
            // get the page number from a dialog
            NumberDialog dialog = new NumberDialog(getFrame(),
                    "PGNUMBER", "GOTO", pageCount);
            dialog.setNumber(page);
            dialog.show();
            if (dialog.isConfirmed()) index = dialog.getNumber();
            break;
        default:
            return;
        }// end switch
        // make sure the page number is valid
        index = pageCount > 0 ? Math.min(index, pageCount) : index;
        index = Math.max(index, 1);
        // queue the page change
        if (index != page) {
            getPerformer().getRootJobGroup().add(new ViewPageJob(this, "Set Page", index));
        }// end if
    }// end method
    
    public void onFileEvent(VueEvent event) {
        switch (event.getEvent()) {
        case VueEvent.ONACTIVEVIEW:
        case VueEvent.ONSETFILE:
        case VueEvent.ONFILEINFOCHANGED:
            // re-enable menu if necessary
            if (getPerformer() != null && getPerformer().getFileInfo() != null) {
                setEnabledByCurrentState();
            }// end if
            break;
        case VueEvent.ONSETTINGFILE:
        case VueEvent.ONCLOSEFILE:
            setEnabled(false);
            break;
        }// end switch
    }// end method

    protected void enableAll() {
        // Compare beans always keep the page menu disabled.
        if (getPerformer() instanceof CompareVueBean) {
            setEnabled(false);
        } else {
            updateChoiceStates(getCurrentPage());
        }// end if
    }// end method
}// end class
