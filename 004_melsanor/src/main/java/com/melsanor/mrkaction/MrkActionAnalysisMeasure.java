/*
 * Offers a measurement menu with a top entry plus distance, area, angle, arc and minimum-distance
 * sub-choices. Picking a sub-choice opens a MeasureDialog that is created on first use. The dialog
 * is linked both ways to a MeasureFilter, which is registered as a view listener and installed as
 * the mouse listener in slot 2 of the mouse tool manager. Changes made in the dialog come back
 * through stateChanged, which keeps the checked menu entry in step and swaps the mouse listeners
 * when needed. onDialogClosing undoes this wiring and remembers the last selected control. Markup,
 * view and file events update the enabled state or close the dialog.
 */
package com.melsanor.mrkaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.gui.CChangeListener;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.AngleMeasureControl;
import com.melsanor.mrkaction.dialogs.ArcMeasureControl;
import com.melsanor.mrkaction.dialogs.AreaMeasureControl;
import com.melsanor.mrkaction.dialogs.DistanceMeasureControl;
import com.melsanor.mrkaction.dialogs.MeasureFilter;
import com.melsanor.mrkaction.dialogs.MinDistanceMeasureControl;
import com.melsanor.vueaction.UnitCodes;
import com.melsanor.vueaction.dialogs.MeasureDialog;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.EventObject;

public class MrkActionAnalysisMeasure extends MrkActionMultiMenu implements
        CChangeListener, UnitCodes {

    private static final String MEASUREMENT_KEY = "MARKUP_MEASUREMENT";
    /**
     * Index 0 is the top entry, and indices 1 to 5 line up with the CHOICE_ constants and with
     * MEASURE_LABELS.
     */
    private static final String[] MEASURE_KEYS = { "MARKUP_MEASURE_",
            "MARKUP_MEASURE_DISTANCE", "MARKUP_MEASURE_AREA",
            "MARKUP_MEASURE_ANGLE", "MARKUP_MEASURE_ARC",
            "MARKUP_MEASURE_MINIMUM_DISTANCE" };

    private static final int CHOICE_DISTANCE = 1;
    private static final int CHOICE_AREA = 2;
    private static final int CHOICE_ANGLE = 3;
    private static final int CHOICE_ARC = 4;
    private static final int CHOICE_MIN_DISTANCE = 5;
    private static final String[] MEASURE_LABELS = { "Measure", "Distance",
            "Area", "Angle", "Arc", "MinDistance" };

    private static final String ECAD_MEASURE_PROPERTY = "EcadMeasure";
    private static final String LENGTH_UNIT_PROPERTY = "LengthUnit";
    private static final String ANGLE_UNIT_PROPERTY = "AngleUnit";
    private static final String PERIMETER_UNIT_PROPERTY = "PerimeterUnit";

    private static final int NO_CHOICE = -1;

    /**
     * These are matched as substrings of the markup entity name in onMarkupEvent, so a name that
     * merely contains one of them also counts.
     */
    private static String[] EXCLUDED_ENTITY_NAMES = { "MarkupArea",
            "Markup3DAngle", "Markup3DArc", "MarkupDistance", "MarkupCDistance" };

    private MeasureDialog dialog;

    private MeasureFilter measureFilter = null;
    private MouseListener mouseListener = null;
    private MouseMotionListener mouseMotionListener = null;

    /**
     * Holds the 1-based menu choice (1 to 5), or NO_CHOICE when no measurement is active.
     */
    private int choice = NO_CHOICE;
    /**
     * Holds the 0-based dialog control index, which is choice minus one. It is passed to
     * showDialog and restored when the dialog closes.
     */
    private int lastChoice = 0;

    public MrkActionAnalysisMeasure() {
        super(MEASUREMENT_KEY, null, null, MEASURE_KEYS, MEASURE_LABELS);
        setCheckboxes(true);
        setMarkupListener(true);
        setViewListener(true);
        setCollaborationEventListener(true);
    }

    public void choiceAction(int aChoice) {
        // Unchecks the current choice before the new one is decided.
        setChoice(choice, false);
        // The new choice is kept only if getChoice reports it as set; otherwise choice becomes
        // NO_CHOICE. Example: for aChoice 3 (Angle), lastChoice becomes 2 and the dialog shows
        // control 2.
        choice = getChoice(aChoice) ? aChoice : NO_CHOICE;
        if (choice > 0) {
            lastChoice = choice - 1;
        }
        getMarkupBean().setActionMode('S');

        if (choice == NO_CHOICE) {
            closeDialog();
        } else {
            showDialog(lastChoice, false);
        } // else

    } // choiceAction

    /**
     * Requires a non-null dialog. When minimum distance is selected, the selected control must be
     * a MinDistanceMeasureControl or the cast fails.
     */
    private void updateMouseListeners() {
        VueMouseToolManager mgr = getPerformer().getMouseToolManager();
        // Removes the previous listeners from slot 2 first, so that switching controls does not
        // leave two listeners active at once.
        mgr.removeMouseListener(2, mouseListener);
        mgr.removeMouseMotionListener(2,
                mouseMotionListener);
        // Dialog index 4 plus one equals CHOICE_MIN_DISTANCE. Every other control shares the
        // filter as both mouse listener and point filter.
        if (dialog.getSelectedIndex() + 1 != CHOICE_MIN_DISTANCE) {
            mouseListener = measureFilter;
            mouseMotionListener = measureFilter;
            getPerformer().getMarkupBean().setMousePointFilter(measureFilter);
        } else {
            // Minimum distance uses the control's own mouse listener and no point filter
            mouseListener = ((MinDistanceMeasureControl) dialog.getSelectedControl())
                    .getMouseListener();
            mouseMotionListener = null;
            getPerformer().getMarkupBean().setMousePointFilter(null);
        }
        mgr.setMouseListener(2, mouseListener);
        mgr.setMouseMotionListener(2,
                mouseMotionListener);
    } // updateMouseListeners

    private void showDialog(int dialogToShow, boolean forceCreate) {
        // Checks the top "Measure" entry while a dialog is showing; onDialogClosing unchecks it.
        setChoice(0, true);
        if (dialog == null) {
            // Create dialog
            dialog = new MeasureDialog(getFrame(),
                    "MEASUREMENT_ENTITIES");
            dialog.addChangeListener(this);

            // The filter and the dialog must reference each other before any controls are added.
            measureFilter = new MeasureFilter(getFrame(), getPerformer());
            measureFilter.setDialog(dialog);
            dialog.setMeasureFilter(measureFilter);

            getFrame().getVueEventBroadcaster().addViewListener(measureFilter);

            addDialogListener(dialog);

            // Add controls
            dialog.addControl(new DistanceMeasureControl(dialog));
            dialog.addControl(new AreaMeasureControl(dialog));
            dialog.addControl(new AngleMeasureControl(dialog));
            dialog.addControl(new ArcMeasureControl(dialog));
            // Minimum distance needs dimension support and block 0
            boolean supportsDimension = supportsDimensions() && (getPerformer().getBlock() == 0);
            // Controls are added in choice order, so the index of each control is its choice minus
            // one: 0 distance, 1 area, 2 angle, 3 arc, 4 minimum distance. This uses the same test
            // that setEnabledByCurrentState uses to disable the minimum-distance choice.
            if (supportsDimension) {
                dialog.addControl(new MinDistanceMeasureControl(dialog));
            } else if (lastChoice == CHOICE_MIN_DISTANCE) {
                lastChoice = 0;
            }
        } // if

        // Clears the selection before the listeners are installed, so a measurement does not start
        // from entities that were already selected.
        getMarkupBean().selectionClear(); // start from a fresh setting
        updateMouseListeners();

        // Display dialog
        dialog.showControl(dialogToShow, forceCreate);
        // Reports the operation change with code 2; onDialogClosing reports code 3.
        notifyOperationChanged(2);
    } // showDialog

    public void onMarkupEvent(VueEvent vEvent) {
        super.onMarkupEvent(vEvent);

        switch (vEvent.getEvent()) {
        case VueEvent.ONEXITMARKUPMODE:
            if (dialog != null) {
                closeDialog();
            }
            break;
        default:
            break;
        }
    }

    public void onMarkupEvent(MarkupEvent markupEvent) {
        switch (markupEvent.getEvent()) {
        // Event 1 closes any open dialog; closeDialog does nothing when there is none.
        case 1:
            closeDialog();
            break;
        case 6:
            setEnabledByCurrentState();
            // Applies only while a measurement is active and the markup bean switches to action
            // mode 'A'.
            if (choice != NO_CHOICE
                    && ((Character) markupEvent.getParameter()).charValue() == 'A') {
                String name = getMarkupBean().getMarkupEntityName();
                if (name != null) {
                    // If the new entity name contains any excluded name, the method returns at
                    // once and the dialog stays open.
                    for (int i = 0; i < EXCLUDED_ENTITY_NAMES.length; i++) {
                        if (name.indexOf(EXCLUDED_ENTITY_NAMES[i]) >= 0) {
                            return;
                        } // if
                    } // for
                } // if
                closeDialog();

                // Sets mode 'A' again after the dialog closes.
                getMarkupBean().setActionMode('A');
            } // if
            break;
        case 10:
        case 12:
            setEnabledByCurrentState();
            break;
        default:
            break;
        } // switch
    } // onMarkupEvent

    protected void onDialogClosing() {
        // Unchecks the top entry first; the sub-choice is unchecked further down, once the
        // dialog's last index is known.
        setChoice(0, false);
        if (measureFilter != null) {
            getFrame().getVueEventBroadcaster().removeViewListener(
                    measureFilter);
            measureFilter = null;
            VueMouseToolManager mgr = getPerformer().getMouseToolManager();
            // Mouse listeners are detached only inside this block, that is, only while a filter
            // still exists.
            mgr.removeMouseListener(2,
                    mouseListener);
            mgr.removeMouseMotionListener(2,
                    mouseMotionListener);
            mouseListener = null;
            mouseMotionListener = null;
        } // if
        if (dialog != null) {
            // Keeps the dialog's selected index so the next showDialog reopens the same control.
            lastChoice = dialog.getSelectedIndex();
            dialog = null;
        } // if
        // Converts the 0-based index back to the 1-based menu choice.
        setChoice(lastChoice + 1, false);
        choice = NO_CHOICE;
        MarkupBean mb = getPerformer().getMarkupBean();
        if (mb != null) {
            // Clears the dimension settings and the point filter so that later markup work is not
            // filtered by the finished measurement.
            mb.setProperty("DimensionSettings", null);
            mb.setMousePointFilter(null);
        } // if
        notifyOperationChanged(3);
    } // onDialogClosing

    protected int getFeature() {
        return 25;
    }

    public void closeDialog() {
        if (dialog != null) {
            dialog.close();
        } // if
    } // closeDialog

    public void onViewEvent(VueEvent vEvent) {
        switch (vEvent.getEvent()) {
        case VueEvent.ONVIEWCHANGED:
            setEnabledByCurrentState();
        }
    } // onViewEvent

    public void onFileEvent(VueEvent vEvent) {
        super.onFileEvent(vEvent);
        switch (vEvent.getEvent()) {
        case 6:
        case 19:
            // File events 6 and 19 disable the action and close the dialog; event 18 recomputes
            // the enabled state.
            setEnabled(false);
            closeDialog();
            break;
        case 18:
            setEnabledByCurrentState();
            break;
        }
    } // onFileEvent

    private boolean supportsDimensions() {
        PAN_CtlFileInfo fileinfo = getPerformer().getFileInfo();
        if (fileinfo != null) {
            // A null file info counts as no support.
            return ((fileinfo.getHints() & 0x100000) != 0);
        } else {
            return false;
        }
    } // supportsDimensions

    protected void setEnabledByCurrentState(){
        // The conditions are chained with &&, so each null check stops evaluation before a later
        // call could dereference null.
        boolean doEnable = getProduct().isMarkupEnabled()
                && getPerformer().isMarkupVisible() // markup is visible
                && (getMarkupBean() != null)
                && (getMarkupBean().getActiveMarkup() != null) // there is an active markup
                && getMarkupBean().getActiveMarkup().isVisible() // which is visible
                && !getMarkupBean().getActiveMarkup().isReadOnly() // and not read only
                && hasActiveLayer()
                && (getMarkupBean().getActiveMarkupLayer() != null)
                && getMarkupBean().getActiveMarkupLayer().isVisible(); // active layer is not hidden
        setEnabled(doEnable);
        if (dialog != null) {
            if (dialog.isVisible()) {
                dialog.setEnabled(doEnable);
            }
        } // if
        // Disables minimum distance when the file lacks dimension support or the block is not 0.
        // This matches the condition showDialog uses to leave that control out.
        if (!supportsDimensions() || getPerformer().getBlock() != 0) {
            setEnabledChoice(CHOICE_MIN_DISTANCE, false);
        } // if
    } // setEnabledByCurrentState

    public void stateChanged(EventObject evt) {
        if (dialog != null) {
            if (choice > 0) {
                // Unchecks the old choice before the dialog handles the event.
                setChoice(choice, false);
            }
            dialog.stateChanged(evt);

            int old = choice;
            // Example: dialog index 1 gives choice 2 (Area).
            choice = dialog.getSelectedIndex() + 1;
            // The listeners are also rebuilt when minimum distance is on either side, because that
            // control supplies its own mouse listener instead of the filter.
            if (old != choice || old == CHOICE_MIN_DISTANCE
                    || choice == CHOICE_MIN_DISTANCE) {
                updateMouseListeners();
            } // if

            setChoice(choice, true);
        }
    } // stateChanged

} // MrkActionAnalysisMeasure
