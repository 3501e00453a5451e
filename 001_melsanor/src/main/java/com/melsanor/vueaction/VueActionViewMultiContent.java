package com.melsanor.vueaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.gui.CContainer;
import com.melsanor.gui.CToolBar;
import com.melsanor.vueaction.dialogs.NumberDialog;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.Component;
import java.util.Enumeration;

/**
 * An action for changing view multi-content.
 */
public class VueActionViewMultiContent extends VueActionMultiMenu implements VueViewListener {

    // Choice indices
    private static final int CHOICE_FIRST = 0;
    /**
     * Choice indices must match the positions in CHOICE_KEYS and CHOICE_LABELS, since choiceAction
     * and setEnabledChoice work on these positions.
     */
    private static final int CHOICE_PREV = 1;
    private static final int CHOICE_NEXT = 2;
    private static final int CHOICE_LAST = 3;
    private static final int CHOICE_NUMBER = 4;

    private static final boolean SHOW_CHECKBOXES = false;
    private static final String [] CHOICE_KEYS = { "VIEW_MULTICONTENT_FIRST", "VIEW_MULTICONTENT_PREV",
            "VIEW_MULTICONTENT_NEXT", "VIEW_MULTICONTENT_LAST", "VIEW_MULTICONTENT_NUM" };
    private static final String [] CHOICE_LABELS = { "First", "Previous", "Next", "Last", "Number" };
    private static final String VIEW_KEY = "VIEW_MULTICONTENT";

    public VueActionViewMultiContent() {
        super(VIEW_KEY, null, VIEW_KEY, CHOICE_KEYS, CHOICE_LABELS);
        setCheckboxes(SHOW_CHECKBOXES);
        setItemView((byte) 0, 1);
        setItemView((byte) 1, 2);
        setCollaborationEventListener(true);
    }// end method

    public void addViewToContext(Object c, String id) {
        super.addViewToContext(c, id);
        setEnabledByCurrentState();
    }

    // enables/disables everything according to the new number of documents and
    // current document
    private void updateEnabledStates(int index, int size) {
        // menu enabled only if there is more than one document
        boolean enabled = size > 1;
        setEnabled(enabled);
        setVisible(enabled);
        if (enabled) {
            // Document indices are 1-based, so First and Previous are offered only when past the
            // first document, e.g. index 2 of 5 enables both.
            setEnabledChoice(CHOICE_FIRST, index > 1);
            setEnabledChoice(CHOICE_PREV, index > 1);
            // Next and Last stay enabled while index is below size, e.g. index 5 of 5 disables
            // both.
            setEnabledChoice(CHOICE_NEXT, index < size);
            setEnabledChoice(CHOICE_LAST, index < size);
            setEnabledChoice(CHOICE_NUMBER, enabled);
        }
        // hide the toolbars that have no visible buttons left
        Enumeration contexts = getContexts();
        while (contexts.hasMoreElements()) {
            Object context = contexts.nextElement();
            if (context instanceof CToolBar) {
                CToolBar toolBar = (CToolBar)context;
                boolean vis = hasVisibleComponent(toolBar);
                // The toolbar's visibility is set only when it differs, which avoids needless
                // layout work on every state update.
                if (toolBar.isVisible() != vis) toolBar.setVisible(vis);
            }// end if
        }// end while
    }// end method

    // returns if the toolbar contains visible components as children
    private boolean hasVisibleComponent(CContainer toolBar) {
        Component components [] = toolBar.getComponents();
        // A null component array is treated as a toolbar with nothing visible.
        for (int i = 0; components != null && i < components.length; ++i) {
            if (components[i].isVisible()) return true;
        }// end for
        return false;
    }// end method

    private void setPerformerIndex(int index) {
        getPerformer().setMultiContentIndex(index);
    }// end method

    private int getPerformerIndex() {
        return getPerformer().getMultiContentIndex();
    }// end method

    private int getPerformerSize() {
        return getPerformer().getMultiContentSize();
    }// end method

    /**
     * Works out the target document from the current 1-based index, clamps it to 1..size and
     * switches only when it differs.
     */
    public void choiceAction(int choice) {
        // set the vue's document
        int idx = getPerformerIndex();
        int index = idx;
        int pageCount = getPerformerSize();

        // get the new document number according to the chosen action
        switch (choice) {
        case CHOICE_PREV:
            --index;
            break;
        case CHOICE_NEXT:
            ++index;
            break;
        case CHOICE_FIRST:
            index = 1;
            break;
        case CHOICE_LAST:
            index = pageCount;
            break;
        case CHOICE_NUMBER:
            // get the document number from a dialog
            NumberDialog dialog = new NumberDialog(getFrame(),
                    "DOCUMENTNUMBER", "GOTODOCUMENT", pageCount);
            dialog.setNumber(idx);
            dialog.show();
            // A cancelled dialog leaves the index unchanged, so the clamp and switch below become
            // no-ops.
            if (dialog.isConfirmed()) index = dialog.getNumber();
            break;
        default:
            return;
        }// end switch

        // make sure the document number is valid
        index = Math.max(Math.min(index, pageCount), 1);
        // update the document-change menus
        updateEnabledStates(index, getPerformerSize());
        if (index != idx) setPerformerIndex(index);
    }// end method

    public void onFileEvent(VueEvent event) {
        switch (event.getEvent()) {
        // Falls through on purpose, so event 1 is handled the same way as event 4.
        case VueEvent.ONACTIVEVIEW:
            // re-enable menu if necessary
        case VueEvent.ONSETFILE:
            setEnabledByCurrentState();
            break;
        case VueEvent.ONSETTINGFILE:
        case VueEvent.ONCLOSEFILE:
            setEnabled(false);
            break;
        }// end switch
    }// end method

    public void onCollaborationEvent(CollaborationEvent event) {
        switch (event.getEvent()) {
        case CollaborationEvent.ONJOINSESSION:
        case CollaborationEvent.ONLEAVESESSION:
        case CollaborationEvent.ONGRANTCONTROL:
        case CollaborationEvent.ONDENYSETFILE:
        case CollaborationEvent.ONGRANTSETFILE:
            setEnabledByCurrentState();
            break;
        case CollaborationEvent.ONREQUESTSETFILE:
            setEnabled(false);
            break;
        }// end switch
    }// end method

    // sets the enabled and visible menu items
    // according to the current state
    protected void setEnabledByCurrentState() {
        int index = 0;
        int size = 0;
        // Index and size stay 0 when there is no performer or file, or when a collaboration
        // session has another controller; size 0 then disables and hides the menu.
        if (getPerformer() != null && getPerformer().getFileInfo() != null) {
            CollaborationBean clb = getPerformer().getCollaborationBean();
            if (clb == null || !clb.isInSession() || clb.isController()) {
                index = getPerformerIndex();
                size = getPerformerSize();
            }// end if
        }// end if
        updateEnabledStates(index, size);
    }// end method

}// end class
