/*
 * Runs a measurement menu whose choice 0 is a title and whose choices 1 to 5 open pages 0 to 4 of
 * one MeasureEntitiesDialog, kept in measureDialog while open. The dialog is built on first use
 * and dropped in onDialogClosing, which remembers the last page so picking the title later reopens
 * it. View, markup and model events are forwarded to the dialog while it is showing, and file or
 * page switches, cancel, conflicts, exiting markup mode or hidden markup close it. Measure state
 * leaves through notifyMeasureEvent with the selected page index put first. Remote measure events
 * from a locked collaborative view are replayed through applyRemoteInfo.
 */
package com.melsanor.mrkaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.MeasureInfo;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.gui.CChangeListener;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.MeasureEntitiesDialog;
import com.melsanor.smaction.dialogs.MeasureLengthPage;
import com.melsanor.smaction.dialogs.MeasurePage;
import com.melsanor.smaction.dialogs.MeasureSurfacePage;
import com.melsanor.smaction.dialogs.MinDistancePage;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Graphics;
import java.util.EventObject;

public class MrkAction3DMeasure extends MrkActionMultiMenu implements CChangeListener {
    private static final String MEASUREMENT_MARKUP_NAME = "MARKUP_MEASUREMENT";

    /**
     * Parallel to MENU_LABELS: index 0 is the title and 1 to 5 are the pages, so choice k always
     * stands for dialog page k - 1.
     */
    private static final String[] ENTITY_KEYS = new String[] { "ENTITIES_MEASURE_3D", "SMVIEW_MEASURE_DISTANCE",
            "SMVIEW_MEASURE_ANGLE", "SMVIEW_MEASURE_ARC", "SMVIEW_MEASURE_MINDISTANCE", "SMVIEW_MEASURE_VERTEX" };

    /**
     * Its length bounds the loop in stateChanged that clears every page choice from 1 upward.
     */
    private static final String[] MENU_LABELS = new String[] { "Measure", "Distance", "Angle", "Arc", "MinDistance", "Vertex" };

    /**
     * Page index of "MinDistance" (choice 4 minus the title offset); remote measure commands are
     * only applied while this page is selected or no dialog exists.
     */
    private static final int MIN_DISTANCE_INDEX = 3;

    /**
     * Null whenever no dialog exists; set only in showPage and cleared in onDialogClosing, so
     * handlers test it before forwarding.
     */
    private MeasureEntitiesDialog measureDialog = null;

    /**
     * Page index restored when the title choice is picked; starts at page 0, the Distance page.
     */
    private int lastSelectedIndex = 0;

    public MrkAction3DMeasure() {
        super(MEASUREMENT_MARKUP_NAME, null, ENTITY_KEYS, MENU_LABELS);
        setCheckboxes(true);
        setViewListener(true);
        setMarkupListener(true);
        setModelListener(true);
        setCollaborationEventListener(true);
    }

    @Override
    public void onFileEvent(final VueEvent e) {
        // The superclass handles the event first; active-view changes then recompute enabled state
        // from the markup bean, while settings-file loading only disables and leaves the dialog
        // open.
        super.onFileEvent(e);
        switch (e.getEvent()) {
        case VueEvent.ONACTIVEVIEW:
            if (this.getMarkupBean() == null) {
                setEnabled(false);
            } else {
                setEnabled(true);
            }
            closeDialog();
            break;
        case VueEvent.ONSETFILE:
        case VueEvent.ONSETPAGE:
            closeDialog();
            break;
        case VueEvent.ONSETTINGFILE:
            setEnabled(false);
            break;
        }
    }

    @Override
    public void choiceAction(final int index) {
        // Passed to the dialog as its lock flag, so pages open read-only while a collaborative
        // view is locked.
        final boolean inCollab = this.isInClbModeAndViewLocked();
        // The choice already holds its new checked state, so true means it was just checked.
        if (this.getChoice(index)) {
            if (index == 0) {
                // Title picked: reopen the remembered page and check its choice too, e.g.
                // lastSelectedIndex 3 checks choice 4.
                this.showPage(inCollab, this.lastSelectedIndex);
                this.setChoice(this.lastSelectedIndex + 1, true);
            } else {
                // Page choice k shows page k - 1, e.g. choice 2 opens page 1 (Angle).
                this.showPage(inCollab, index - 1);
            }
        } else {
            // Unchecking: the current page's choice is cleared first; unchecking the title or that
            // same page closes the dialog, any other page switches to it.
            this.setChoice(this.measureDialog.getSelectedIndex() + 1, false);
            if ((index == 0) || (index == (this.measureDialog.getSelectedIndex() + 1))) {
                this.closeDialog();
            } else {
                this.measureDialog.setSelectedIndex(index - 1, inCollab);
            }
        }
    }

    private void showPage(final boolean lock, final int pageIndex) {
        // First call builds the dialog, registers it as dialog listener and this action as its
        // change listener, then opens it on the page; later calls only switch page and re-show it
        // if hidden.
        if (this.measureDialog == null) {
            this.measureDialog = new MeasureEntitiesDialog(this.getFrame());
            this.addDialogListener(this.measureDialog);
            this.measureDialog.addChangeListener(this);
            this.measureDialog.open(lock, pageIndex);
        } else {
            this.measureDialog.setSelectedIndex(pageIndex, lock);
            if (!this.measureDialog.isShowing()) {
                this.measureDialog.show();
            }
        }

        // Reports the operation with feature 8 from getFeature.
        this.notifyOperationChanged(2, this.getFeature());
        //- Choice index "0" is the title (Features title:Measure)
        this.setChoice(0, true);
    }

    @Override
    protected void onDialogClosing() {
        final MarkupBean markupBean = this.getMarkupBean();
        // Mode 'A' means an entity is being created; it is aborted so no half-built markup
        // remains.
        if (markupBean != null && markupBean.getActionMode() == 'A') {
            markupBean.entityCreationAborted();
        }
        // Read before measureDialog is nulled, so the title choice can reopen this page later.
        this.lastSelectedIndex = this.measureDialog.getSelectedIndex();
        this.setChoice(this.lastSelectedIndex + 1, false);
        this.setChoice(0, false);
        this.measureDialog = null;

        // Since measureDialog is already null here, notifyMeasureEvent stamps the broadcast info
        // with page index -1.
        this.notifyOperationChanged(3, 5);
        if (this.getPerformer().is3dPage()) {
            this.notifyMeasureEvent(new MeasureInfo(1, 2));
        }
    }

    private void closeDialog() {
        if (this.measureDialog != null) {
            this.measureDialog.close();
        }
    }

    public void stateChanged(final EventObject arg0) {
        if (this.measureDialog != null) {
            // First deselect all page buttons.
            for (int i = 1; i < MENU_LABELS.length; i++) {
                this.setChoice(i, false);
            }
            this.measureDialog.stateChanged(arg0);
            this.setChoice(this.measureDialog.getSelectedIndex() + 1, true);
        }
    }

    public void onMarkupEvent(final MarkupEvent e) {
        if (e.getEvent() == MarkupEvent.ONMODECHANGED) {
            // Visible only when the performer shows markup, an active markup exists and is
            // visible, and the active layer is absent or visible.
            final boolean isMarkupVisible = this.getPerformer().isMarkupVisible() && (this.getMarkupBean().getActiveMarkup() != null)
                    && this.getMarkupBean().getActiveMarkup().isVisible() && ((this.getMarkupBean().getActiveMarkupLayer() == null) || this.getMarkupBean().getActiveMarkupLayer().isVisible());

            this.setEnabled(isMarkupVisible);
            if (!isMarkupVisible) {
                this.closeDialog();
            } else {
                // The mode arrives as a Character parameter.
                final char newModeId = ((Character) e.getParameter()).charValue();
                if (this.measureDialog != null && this.measureDialog.isVisible()) {
                    this.measureDialog.onActionModeChanged(newModeId);
                }

                // For every mode except 'D' the superclass handling also runs.
                if (newModeId != 'D') {
                    super.onMarkupEvent(e);
                }
            }
        } else if ((e.getEvent() == MarkupEvent.ONACTIVEMARKUPCHANGED) || (e.getEvent() == MarkupEvent.ONMARKUPCHANGED)) {
            // Same visibility test as above without the performer check; it drives both the dialog
            // and this action.
            boolean activeOnScreen = true;
            if (!this.getMarkupBean().getActiveMarkup().isVisible()) {
                activeOnScreen = false;
            } else if ((this.getMarkupBean().getActiveMarkupLayer() != null) && !this.getMarkupBean().getActiveMarkupLayer().isVisible()) {
                activeOnScreen = false;
            }

            if (this.measureDialog != null && this.measureDialog.isVisible()) {
                this.measureDialog.onMarkupChanged(e);
                this.measureDialog.setEnabled(activeOnScreen);
            }

            this.setEnabled(activeOnScreen);
        } else if (e.getEvent() == MarkupEvent.ONCREATEMARKUP) {
            // A newly created markup is handed to the dialog as the selected one.
            if (this.measureDialog != null && this.measureDialog.isVisible()) {
                this.measureDialog.onMarkupSelected(e);
            }
        } else if (e.getEvent() == MarkupEvent.ONCANCEL) {
            this.closeDialog();
        } else {
            super.onMarkupEvent(e);
        }
    }

    public void onCollaborationEvent(final CollaborationEvent e) {
        switch (e.getEvent()) {
        case CollaborationEvent.ONREMOTEMODELEVENT: {
            // Remote measure events are applied only while in collaboration mode with the view
            // locked.
            if (!this.isInClbModeAndViewLocked()) {
                break;
            }

            final RemoteModelEvent rme = (RemoteModelEvent) e.getParameter();
            if (rme != null && rme.getEvent() == RemoteModelEvent.ONMEASUREEVENTS) {
                // Ensure that the measure info is of type "measure"
                final MeasureInfo measureInfo = (MeasureInfo) rme.getParameter();
                // Only type 1 infos are applied; any failure is logged so the exception does not
                // leave this listener.
                if ((measureInfo != null) && (measureInfo.getType() == 1)) {
                    try {
                        this.applyRemoteInfo(measureInfo);
                    } catch (final Exception exception) {
                        Messages.error("Failed to apply ONMEASUREEVENT remote event: ", exception);
                    }
                }
            }
        }
            break;
        case CollaborationEvent.ONLOCKUNLOCKVIEW: {
            // Apply the read-only state to pages that have snap options.
            if (this.measureDialog == null) {
                break;
            }
            final MeasurePage page = this.measureDialog.getSelectedPage();
            if (this.isSnapPage(page)) {
                page.setReadOnly(((Boolean) e.getParameter()).booleanValue());
                page.updateSnapOptions();
            }
        }
            break;
        }

    }

    private void applyRemoteInfo(final MeasureInfo measureInfo) {
        // With a dialog open, remote commands apply only while page 3 (MinDistance) is selected;
        // with no dialog they always apply.
        if ((this.measureDialog != null) && (this.measureDialog.getSelectedIndex() != MIN_DISTANCE_INDEX)) {
            return;
        }

        // Command 1 opens the page in info 0, 2 closes, 3 resets, 4 opens the page and passes the
        // info to it; e.g. info 0 = 2 checks choice 3 and shows page 2 locked.
        switch (measureInfo.getCommand()) {
        case 1: {
            final int index = ((Integer) measureInfo.getInfo(0)).intValue();
            this.setChoice(index + 1, true);
            this.showPage(true, index);
            break;
        }
        case 2:
            this.closeDialog();
            break;
        case 3:
            this.measureDialog.reset();
            break;
        case 4: {
            final int updateIndex = ((Integer) measureInfo.getInfo(0)).intValue();
            this.setChoice(updateIndex + 1, true);
            this.showPage(true, updateIndex);
            this.measureDialog.getSelectedPage().updateOnRemoteEvent(measureInfo);
            break;
        }
        }
    }

    public void notifyMeasureEvent(final MeasureInfo measureInfo) {
        // -1 when no dialog exists.
        int selectedIndex = -1;
        if (this.measureDialog != null) {
            selectedIndex = this.measureDialog.getSelectedIndex();
        }
        // Put at position 0, which is where applyRemoteInfo reads the page index for commands 1
        // and 4.
        measureInfo.addInfo(0, new Integer(selectedIndex));
        final VueModelEvent modelEvent = new VueModelEvent(VueModelEvent.ONMEASUREEVENTS, null, null, measureInfo);
        this.getPerformer().getVueEventBroadcaster().notifyListeners(modelEvent);
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    @Override
    public void addViewToContext(final Object view, final String viewType) {
        super.addViewToContext(view, viewType);
        if (getMarkupBean() != null) {
            // The handler gets this action so it can reach the 3D controller through
            // controller3DOf.
            getMarkupBean().setProperty("RayTrace", new RayTraceHandler(this));
        }
    }
    protected MeasureEntitiesDialog getMeasureDialog() {
        return this.measureDialog;
    }

    private Vue3DController getController3D() {
        // Walks frame, active bean and controller to the 3D controller.
        return this.getFrame().getActiveBean().getController().get3DController();
    }

    @Override
    public void onViewEvent(final VueEvent e) {
        switch (e.getEvent()) {
        case VueEvent.ONREFRESHED:
            // On repaint the dialog draws into the Graphics parameter only while it is showing.
            if ((this.getMeasureDialog() != null) && this.getMeasureDialog().isShowing() && (e.getParameter() instanceof Graphics)) {
                this.getMeasureDialog().draw((Graphics) e.getParameter());
            }
            break;
        default:
            super.onViewEvent(e);
            break;
        }
    }

    @Override
    protected int getFeature() {
        // Feature id 8, passed to notifyOperationChanged in showPage.
        return 8;
    }
    @Override
    protected void onConflictOpInvoked(final int op) {
        // Conflicting operations close the dialog both when invoked and while being performed.
        this.closeDialog();
    }
    @Override
    protected void onConflictOpPerforming(final int op) {
        this.closeDialog();
    }

    public void onModelEvent(final VueModelEvent e) {
        // Ignored outside 3D pages or without a performer.
        if ((this.getPerformer() == null) || !this.getPerformer().is3dPage()) {
            return;
        }

        // While the dialog shows, only entity, coordinate-system and selection changes go to it
        // and the superclass sees none of them.
        if ((this.measureDialog != null) && this.measureDialog.isShowing()) {
            if (e.getType() == VueModelEvent.ONENTITYCHANGED) {
                this.measureDialog.onEntityChanged();
            } else if (e.getType() == VueModelEvent.ONCOORDINATESYSTEMCHANGED) {
                this.measureDialog.onCoordinateSystemChanged();
            } else if (e.getType() == VueModelEvent.ONSELECTIONCHANGED) {
                this.measureDialog.onSelectionChanged();
            }
        } else {
            super.onModelEvent(e);
        }
    }
    @Override
    public void onMarkupEvent(final VueEvent e) {
        // Leaving markup mode closes the dialog before superclass handling.
        if (e.getEvent() == VueEvent.ONEXITMARKUPMODE) {
            this.closeDialog();
        }

        super.onMarkupEvent(e);
    }

    public String getEntityClassName() {
        // Empty string when no dialog is open.
        String entities = "";
        if (this.measureDialog != null) {
            entities = this.measureDialog.getMeasureClassName();
        }
        return entities;
    }

    /**
     * Return whether the page has snap options (min distance, length or surface measure).
     * @param page the current page.
     * @return true/false the decision.
     */
    private boolean isSnapPage(final MeasurePage page) {
        return page instanceof MinDistancePage || page instanceof MeasureLengthPage || page instanceof MeasureSurfacePage;
    }

    /** Gives RayTraceHandler access to the 3D controller. */
    static Vue3DController controller3DOf(final MrkAction3DMeasure action) {
        return action.getController3D();
    }
}
