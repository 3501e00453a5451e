package com.melsanor.mrkaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.gui.CChangeListener;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.AreaMarkupDialog;
import com.melsanor.mrkaction.dialogs.ArcDimensionDialog;
import com.melsanor.mrkaction.dialogs.DistanceMarkupDialog;
import com.melsanor.mrkaction.dialogs.MarkupActionDialog;
import com.melsanor.mrkaction.dialogs.MarkupCreationTool;
import com.melsanor.mrkaction.dialogs.MarkupPanelDialog;
import com.melsanor.vueaction.MeasureAction;
import com.melsanor.vueaction.dialogs.MeasureDialog2;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.EventObject;

/***
 * <p>Generic markup measurement action class.  This action class shows and
 * hides the proper measurement components as well.</p>
 *
 * <p>The submenus currently supported here are Measure, Distance, 
 * Area, Angle, Arc, and Minimum Distance.</p>
 */


public class MrkActionAnalysisMeasure extends MrkActionMultiMenu implements MeasureAction, CChangeListener {

    // the key for the measurement menu
    private static final String MEASUREMENT_MENU_KEY = "MARKUP_MEASUREMENT";

    // the keys and names for the various menus
    private static final String MENU_KEYS[] = { 
            "MARKUP_MEASURE_",
            "MARKUP_MEASURE_DISTANCE",
            "MARKUP_MEASURE_AREA",
            "MARKUP_MEASURE_ANGLE",
            "MARKUP_MEASURE_ARC",
            "MARKUP_MEASURE_MINIMUM_DISTANCE"
    };

    // the choices for the various menus
    private static final int CHOICE_DISTANCE = 1;
    /**
     * Each choice is a menu index, and the panel index is the choice minus one, so Distance (1) is
     * panel 0.
     */
    private static final int CHOICE_AREA = 2;
    private static final int CHOICE_ANGLE = 3;
    private static final int CHOICE_ARC = 4;
    private static final int CHOICE_MIN_DISTANCE = 5;

    // the action names for the various menus
    private static final String MENU_NAMES[] = {
            "Measure",
            "Distance",
            "Area",
            "Angle",
            "Arc",
            "MinDistance"
    };

    // the ecad measure key
    private static final String ECAD_MEASURE_KEY="EcadMeasure";

    // the property names for the ecad length, angle and perimeter units
    private static final String LENGTH_UNIT_PROPERTY = "LengthUnit";
    private static final String ANGLE_UNIT_PROPERTY = "AngleUnit";
    private static final String PERIMETER_UNIT_PROPERTY= "PerimeterUnit";

    // no choice selected
    private static final int NO_CHOICE = -1;

    // The Markup entities that make this a measurement operation
    private static String [] EXCLUDED_ENTITY_NAMES = { "MarkupArea", "Markup3DAngle",
                                                      "Markup3DArc", "MarkupDistance", "MarkupCDistance" };

    // the measurement dialog
    private MeasureDialog2 measureDialog;

    // the mouse point filter for the measurement actions
    private MarkupCreationTool measureMouseFilter = null;

    // the generic mouse listener reference
    private MouseListener mouseListener = null;

    // the generic mouse motion listener reference
    private MouseMotionListener mouseMotionListener = null;

    // the last choice selected from the form
    private int currentChoice = NO_CHOICE;

    // the last dialog that was displayed
    private int lastChoice = CHOICE_DISTANCE-1;


    /***
     * <p>The constructor for a generic markup measurement action class.</p>
     */
    public MrkActionAnalysisMeasure() {
        // The menu key, the key array and the name array line up index by index, and index 0 is
        // the top-level Measure entry.
        super(MEASUREMENT_MENU_KEY, null, null, MENU_KEYS, MENU_NAMES);
        setCheckboxes(true);
        setMarkupListener(true);
        setViewListener(true);
        setCollaborationEventListener(true);
    }


    /***
     * <p>Perform the proper submenu action.</p>
     * 
     * @param choice the menu choice
     */
    public void choiceAction(int choice) {
        // Uncheck the old submenu first so that only one measurement choice stays checked.
        setChoice(currentChoice, false);
        // If the toggle leaves this choice unchecked, NO_CHOICE is stored and the dialog closes
        // below.
        currentChoice = getChoice(choice) ? choice : NO_CHOICE;
        if (currentChoice > 0) {
            // lastChoice is kept as a panel index, one less than the menu choice.
            lastChoice = currentChoice-1;
        }
        // Switch the markup bean to action mode 'S' before a dialog opens or closes.
        getMarkupBean().setActionMode('S');
        if (currentChoice == NO_CHOICE) {
            closeDialog();
        } else {
            showDialog(lastChoice, false);
        }
    }


    /***
     *  Add/remove the mouse listeners.
     */
    private void updateMouseListeners() {
        VueMouseToolManager mouseToolManager = getPerformer().getMouseToolManager();
        // Remove the old listeners before installing new ones so a tab switch never leaves two
        // listeners on slot 2.
        mouseToolManager.removeMouseListener(2, mouseListener);
        mouseToolManager.removeMouseMotionListener(2, mouseMotionListener);
        // Minimum distance, panel 4 (choice 5), uses the listener of its own panel and no point
        // filter. Every other panel routes mouse input through the shared creation tool.
        if (measureDialog.getActiveIndex()+1 != CHOICE_MIN_DISTANCE) {
            mouseListener = measureMouseFilter;
            mouseMotionListener = measureMouseFilter;
            getPerformer().getMarkupBean().setMousePointFilter(measureMouseFilter);
        } else {
            mouseListener = ((DistanceMarkupDialog)measureDialog.getActivePanel()).getSnapListener();
            mouseMotionListener = null;
            getPerformer().getMarkupBean().setMousePointFilter(null);
        }
        mouseToolManager.setMouseListener(2, mouseListener);
        mouseToolManager.setMouseMotionListener(2, mouseMotionListener);
   }


    /***
     * <p>Show the measurement dialog.</p>
     *
     * @param panelIndex the panel to become the active one
     * @param ignoreActive whether or not to show that it is active regardless of 
     * the current active panel
     */
    private void showDialog(int panelIndex, boolean ignoreActive) {
        // Check the top-level Measure entry while any measurement panel is showing.
        setChoice(0, true);

        if (measureDialog == null) {
            measureDialog = new MeasureDialog2(getFrame(), "MEASUREMENT_ENTITIES");
            measureDialog.addTabChangeListener(this);
            measureMouseFilter = new MarkupCreationTool(getPerformer());
            measureMouseFilter.setCallback(measureDialog);
            measureDialog.setSelectionCallback(measureMouseFilter);
            getFrame().getActiveBean().getVueEventBroadcaster().addViewListener(measureMouseFilter);
            addDialogListener(measureDialog);
            // Panels must be added in menu order so that panel index plus one matches the CHOICE_
            // constants.
            measureDialog.addPanel(new MarkupPanelDialog(measureDialog));
            measureDialog.addPanel(new MarkupActionDialog(measureDialog));
            measureDialog.addPanel(new AreaMarkupDialog(measureDialog));
            measureDialog.addPanel(new ArcDimensionDialog(measureDialog));
            // The minimum distance panel is added only for files with the dimension hint and a
            // block value of 0. Otherwise panel 4 does not exist.
            boolean showMinDistance = hasDimensionHint() &&
                    getPerformer().getBlock() == 0;
            if (showMinDistance) {
                measureDialog.addPanel(new DistanceMarkupDialog(measureDialog));
            } else if (lastChoice == CHOICE_MIN_DISTANCE-1) {
                lastChoice = 0;
                panelIndex = lastChoice;
            }
        }
        // Clear the selection so an earlier selection does not feed the new measurement.
        getMarkupBean().selectionClear();
        updateMouseListeners();
        measureDialog.showPanel(panelIndex, ignoreActive);
        notifyOperationChanged(2);
    }


    /***
     * <p>Perform the necessary event work when markup events are sent.</p>
     * 
     * @param event the markup event parameters
     */
    public void onMarkupEvent(VueEvent event) {
        switch (event.getEvent()) {
            case VueEvent.ONEXITMARKUPMODE:
                if (measureDialog != null) {
                    closeDialog();
                }
                break;
        }
    }


    /***
     * <p>Perform the necessary event work when Markup events are sent.</p>
     * 
     * @param event the Markup event parameters
     */
    public void onMarkupEvent(MarkupEvent event) {
        switch (event.getEvent()) {
            case MarkupEvent.ONCANCEL:
                closeDialog();
                break;
            case MarkupEvent.ONMODECHANGED:
                setEnabledByCurrentState();
                // An 'A' action mode while measuring means another tool was chosen. The dialog
                // stays open only if the active entity is one of the measurement entities.
                if (currentChoice != NO_CHOICE && ((Character)event.getParameter()).charValue() == 'A') {
                    String entityName = getMarkupBean().getMarkupEntityName();
                    if (entityName != null) {
                        for (int i = 0; i < EXCLUDED_ENTITY_NAMES.length; i++) {
                            // This is a substring match, so any entity name that contains an
                            // excluded name counts as a measurement entity.
                            if (entityName.indexOf(EXCLUDED_ENTITY_NAMES[i]) >= 0) {return;}
                        }
                    }
                    // Set mode 'A' after closing, because closing runs clean-up that could change
                    // the bean state.
                    closeDialog();
                    getMarkupBean().setActionMode('A');
                }
                break;
            case MarkupEvent.ONACTIVEMARKUPCHANGED:
                // fall through
            case MarkupEvent.ONMARKUPCHANGED:
                setEnabledByCurrentState();
                break;
        }
    }


    /**
     * <p>This method is used to handle any final clean-up which may be necessary when
     * the dialog is closed.</p>
     */
    protected void onDialogClosing() {
        // Clean-up order: detach the filter and listeners, then remember the active panel, then
        // check the matching submenu again.
        setChoice(0, false);
        if (measureMouseFilter != null) {
            getFrame().getActiveBean().getVueEventBroadcaster().removeViewListener(measureMouseFilter);
            measureMouseFilter = null;
            VueMouseToolManager mouseToolManager = getPerformer().getMouseToolManager();
            mouseToolManager.removeMouseListener(2, mouseListener);
            mouseToolManager.removeMouseMotionListener(2, mouseMotionListener);
            mouseListener = null;
            mouseMotionListener = null;
        }
        if (measureDialog != null) {
            // Remember the active tab so the next time the dialog opens it shows the same panel.
            lastChoice = measureDialog.getActiveIndex();
            measureDialog = null;
        }
        setChoice(lastChoice+1, false);
        currentChoice = NO_CHOICE;
        MarkupBean markupBean = getPerformer().getMarkupBean();
        if (markupBean != null) {
            // Clearing DimensionSettings and the point filter stops any measurement state from
            // reaching later markup tools.
            markupBean.setProperty("DimensionSettings", null);
            markupBean.setMousePointFilter(null);
        }
        notifyOperationChanged(3);
    }


    /***
     * <p>Gets the markup license feature performed by this class.</p>
     * 
     * @return the markup license feature
     */
    protected int getFeature() { return 25; }


    /***
     * <p>Closes the measurement dialog.</p>
     */
    public void closeDialog() {
        if (measureDialog != null) {
            measureDialog.close();
        }
    }


    /***
     * <p>Perform the necessary event work when View events are sent.</p>
     * 
     * @param event the view event parameters
     */
    public void onViewEvent(VueEvent event) {
        switch (event.getEvent()) {
            case VueEvent.ONVIEWCHANGED:
                setEnabledByCurrentState();
                break;
        }
    }


    /***
     * <p>Perform the necessary event work when file events are sent.</p>
     * 
     * @param event the file event parameters
     */
    public void onFileEvent(VueEvent event) {
        super.onFileEvent(event);
        switch (event.getEvent()) {
            case VueEvent.ONACTIVEVIEW:
            case VueEvent.ONSETPAGE:
                closeDialog();
                setEnabledByCurrentState();
                break;
            case VueEvent.ONSETTINGFILE:
                setEnabled(false);
                closeDialog();
                break;
        }
    }


    /***
     * <p>Does this opened file have the dimensioning hint which indicates
     * that the minimum distance measurement functionality should be supported.</p>
     *
     * @return whether or not the file carries the dimensional hint
     */
    private boolean hasDimensionHint() {
        PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
        // Bit 0x100000 of the file hints marks a file that supports minimum distance. A missing
        // file info counts as no hint.
        return fileInfo != null && (fileInfo.getHints() & 0x100000) != 0;
    }


    /***
     * <p>Set enabled status according to current state.</p>
     */
    protected void setEnabledByCurrentState() {
        // Every condition is needed: a visible, writable active markup, a visible, writable
        // active layer, and product support.
        boolean enable = getProduct().isMeasureSupported() &&
                         getPerformer().isMarkupVisible() &&
                         getMarkupBean() != null &&
                         getMarkupBean().getActiveMarkup() != null &&
                         getMarkupBean().getActiveMarkup().isVisible() &&
                         !getMarkupBean().getActiveMarkup().isReadOnly() &&
                         getMarkupBean().getActiveMarkupLayer() != null &&
                         !getMarkupBean().getActiveMarkupLayer().isReadOnly() &&
                         getMarkupBean().getActiveMarkupLayer().isVisible();
        setEnabled(enable);
        if (measureDialog != null && measureDialog.isVisible()) {
            measureDialog.setEnabled(enable);
        }

        // this last part is for minimum distance, which is only for dimensioned files
        boolean showMinDistance = hasDimensionHint() &&
                getPerformer().getBlock() == 0;
        // This only ever disables minimum distance. It is enabled elsewhere.
        if (!showMinDistance) {
            setEnabledChoice(CHOICE_MIN_DISTANCE, false);
        }
    }
    
    
    /***
     * <p>Handles any action when a dialog tab is changed.</p>
     * 
     * @param event is the EventObject that was fired
     */
    public void stateChanged(EventObject event) {
        if (measureDialog != null) {
            // Uncheck the previously checked submenu before the dialog updates its active tab.
            if (currentChoice > 0) {
                setChoice(currentChoice, false);
            }
            measureDialog.stateChanged(event);
            int oldDialog = currentChoice;
            currentChoice = measureDialog.getActiveIndex()+1;
            // Rebind the listeners when the tab changes, and also whenever minimum distance is
            // involved, because that panel owns its own mouse listener.
            if (oldDialog != currentChoice || oldDialog == CHOICE_MIN_DISTANCE || 
                    currentChoice == CHOICE_MIN_DISTANCE) {
                updateMouseListeners();
            }
            setChoice(currentChoice, true);
        }
    }

}
