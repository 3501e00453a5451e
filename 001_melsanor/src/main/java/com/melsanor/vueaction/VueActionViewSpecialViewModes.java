package com.melsanor.vueaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.RemoteViewEvent;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Point;

/**
 * Action for the special view modes (MagnifyGlass, MagnifyWindow, BirdsEye, Pan).
 */
public class VueActionViewSpecialViewModes extends VueActionMultiMenu implements MarkupEventListener {

    // special view modes keys
    private static final String BIRDS_EYE_NAME = "BirdsEye";
    private static final String PAN_NAME = "Pan";
    private static final String MAGNIFY_WINDOW_NAME = "MagnifyWindow";
    private static final String MAGNIFY_GLASS_NAME = "MagnifyGlass";

    // menu/profile information
    private static final String VIEW_KEY = "VIEW_SVM";
    private static final String [] CHOICE_KEYS = { "VIEW_SVM_MAGNIFYGLASS",
            "VIEW_SVM_MAGNIFYWINDOW", "VIEW_SVM_BIRDSEYE", "VIEW_SVM_PAN" };

    // choice indices
    private static final int MAGNIFY_GLASS_INDEX = 0;
    private static final int MAGNIFY_WINDOW_INDEX = 1;
    private static final int BIRDS_EYE_INDEX = 2;
    private static final int PAN_INDEX = 3;
    private static final int CHOICE_COUNT = 4;

    private static final String [] CHOICE_LABELS = { MAGNIFY_GLASS_NAME, MAGNIFY_WINDOW_NAME, BIRDS_EYE_NAME, PAN_NAME };

    // the collectors/modes that are controlled by the actions
    private final SpecialViewMode [] modes = { null, null, null, null };

    // display options for bird's eye view
    private final String [] birdsEyeOptions = { null, null };

    public VueActionViewSpecialViewModes() {
        super(null, null, VIEW_KEY, CHOICE_KEYS, CHOICE_KEYS, CHOICE_KEYS, CHOICE_LABELS);
        setCollaborationEventListener(true);
        setViewListener(true);
        setMarkupListener(true);

        // load the birds eye view options from resources
        setCheckboxes(true);
        // Bird's eye options are the first two parts of the resource string. A missing part is
        // passed on as whatever nextPart returns.
        StringBuffer optionsBuffer = loadResourceStringBuffer("VIEW_SVM_BEYEOPTIONS");
        birdsEyeOptions[0] = Resources.nextPart(optionsBuffer);
        birdsEyeOptions[1] = Resources.nextPart(optionsBuffer);
    }// end method

    /**
     * Deactivates the given special view mode.
     */
    private void deactivateMode(int index) {
        // Deactivating does nothing for a mode that is already off, so callers may invoke this
        // freely.
        if (modes[index] != null) {
            setChoice(index, false);
            modes[index].close();
            modes[index] = null;
        }// end if
    }// end method

    private void activateMode(int index) {
        // do not activate twice
        if (modes[index] != null) return;
        // create and activate the mode
        switch (index) {
        case MAGNIFY_GLASS_INDEX:
            // disable magnify window
            if (modes[MAGNIFY_WINDOW_INDEX] != null) {
                deactivateMode(MAGNIFY_WINDOW_INDEX);
            }// end if
            modes[index] = new PanPreviewWindow(this);
            break;
        case MAGNIFY_WINDOW_INDEX:
            // disable magnify glass
            if (modes[MAGNIFY_GLASS_INDEX] != null) {
                deactivateMode(MAGNIFY_GLASS_INDEX);
            }// end if
            String name = Resources.getText(getChildResource((byte) 0, index, (byte) 0));
            modes[index] = new MagnifyWindow(this, name);
            break;
        case BIRDS_EYE_INDEX:
            name = Resources.getText(getChildResource((byte) 0, index, (byte) 0));
            modes[index] = new BirdsEye(this, name, birdsEyeOptions);
            break;
        case PAN_INDEX:
            // disable magnify glass and window
            deactivateMagnifiers();
            modes[index] = new PanMouseHandler(this);
            break;
        }// end switch
        // set a check-mark on the chosen menu item
        setChoice(index, true);
    }// end method

    void deactivateBirdsEye() {
        deactivateMode(BIRDS_EYE_INDEX);
    }// end method

    void deactivatePan() {
        deactivateMode(PAN_INDEX);
    }// end method

    void deactivateMagnifyGlass() {
        deactivateMode(MAGNIFY_GLASS_INDEX);
    }// end method

    void deactivateMagnifyWindow() {
        deactivateMode(MAGNIFY_WINDOW_INDEX);
    }// end method

    void deactivateMagnifiers() {
        deactivateMode(MAGNIFY_GLASS_INDEX);
        deactivateMode(MAGNIFY_WINDOW_INDEX);
    }// end method

    void deactivateAllModes() {
        deactivateMode(MAGNIFY_GLASS_INDEX);
        deactivateMode(MAGNIFY_WINDOW_INDEX);
        deactivateMode(PAN_INDEX);
    }// end method

    /**
     * Only the collaboration controller broadcasts mode state. The point is converted to world
     * coordinates so that participants can map it back into their own client space.
     */
    void notifyModeState(PAN_CtlPoint point) {
        if (isInClbModeAndController()) {
            boolean [] enabledModes = new boolean [modes.length];
            for (int i = 0; i < enabledModes.length; i++) {
                enabledModes[i] = (modes[i] != null);
            }// end for
            // The point is converted in place, so after this call the caller's point holds world
            // coordinates.
            if (point != null) getPerformer().clientToWorld(point);
            Object [] data = { enabledModes, point };
            getPerformer().notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ONVIEWMODECHANGED, data);
        }// end if
    }// end method

    private void resetAllModes() {
        for (int i = 0; i < modes.length; i++) {
            deactivateMode(i);
        }// end for
        notifyModeState(null);
    }// end method

    public void choiceAction(int choice) {
        // process the chosen view options
        switch (choice) {
        case MAGNIFY_GLASS_INDEX:
            if (modes[choice] == null) {
                // deactivate Pan
                deactivateMode(PAN_INDEX);
                // disable magnify window
                deactivateMode(MAGNIFY_WINDOW_INDEX);
                activateMode(choice);
            } else {
                deactivateMode(choice);
            }// end if
            break;
        case MAGNIFY_WINDOW_INDEX:
            if (modes[choice] == null) {
                // deactivate Pan
                deactivateMode(PAN_INDEX);
                // disable magnify glass
                deactivateMode(MAGNIFY_GLASS_INDEX);
                activateMode(choice);
            } else {
                deactivateMode(choice);
            }// end if
            break;
        case BIRDS_EYE_INDEX:
            if (modes[choice] == null) activateMode(choice);
            else deactivateMode(choice);
            break;
        case PAN_INDEX:
            if (modes[choice] == null) {
                // disable magnify glass and window
                deactivateMagnifiers();
                activateMode(choice);
            } else {
                deactivateMode(choice);
            }// end if
            break;
        }// end switch
        // Every choice broadcasts the resulting mode state, including a plain toggle off.
        notifyModeState(null);
    }// end method

    private void updateModesFor3d() {
        // deactivate the active modes on 3d pages, refresh them otherwise
        VueBean vue = getPerformer();
        // The loop runs once per CHOICE_KEYS entry, which must match the length of modes.
        for (int i = 0; i < CHOICE_KEYS.length; i++) {
            if (modes[i] != null) {
                // deactivate modes if file type is 3d
                if (vue.is3dPage()) deactivateMode(i);
                else modes[i].refresh();
            }// end if
        }// end for
    }// end method

    protected int getFeature() {
        return 24;
    }// end method

    /**
     * Overriden here to deactivate the modes if the action is disabled.
     */
    protected void setEnabled(boolean isEnabled) {
        if (!isEnabled) {
            resetAllModes();
        }// end if
        super.setEnabled(isEnabled);
    }// end method

    public void onFileEvent(VueEvent event) {
        switch (event.getEvent()) {
        case VueEvent.ONACTIVEVIEW:
            // On a 3d page this event leaves the enabled state and any active modes unchanged.
            if (getPerformer().is3dPage()) return;
            setEnabledByCurrentState();
            updateModesFor3d();
            break;
        case VueEvent.ONSETFILE:
            setEnabledByCurrentState();
            updateModesFor3d();
            break;
        case VueEvent.ONREGENERATE:
            updateModesFor3d();
            break;
        case VueEvent.ONSETTINGFILE:
        case VueEvent.ONCLOSEFILE:
            resetAllModes();
            setEnabled(false);
            break;
        case VueEvent.ONSETPAGE:
            // recreate the active modes
            for (int i = 0; i < CHOICE_COUNT; ++i) {
                if (modes[i] != null) {
                    deactivateMode(i);
                    activateMode(i);
                }// end if
            }// end for
            break;
        }// end switch
    }// end method

    public void onViewEvent(VueEvent event) {
        switch (event.getEvent()) {
        case VueEvent.ONMOUSEMODECHANGED:
            // Default-layer mouse tool returning to the default listener means a mode tool was
            // replaced, so the modes are dropped. Bird's eye is not included.
            if (getPerformer().getMouseToolManager().getMouseListener(VueMouseToolManager.DEFAULT_LAYER) == getPerformer()
                    .getDefaultMouseListener()) deactivateAllModes();
            break;
        }// end switch
    }// end method

    public void onCollaborationEvent(CollaborationEvent event) {
        switch (event.getEvent()) {
        case CollaborationEvent.ONREMOTEVUEEVENT:
            // Participants with a locked view mirror the controller's modes from the ONVIEWMODECHANGED event
            // data, in the shape sent by notifyModeState.
            if (isInClbModeAndViewLocked() && ((RemoteViewEvent) event.getParameter())
                    .getEvent() == RemoteViewEvent.ONVIEWMODECHANGED) {
                Object data = ((RemoteViewEvent) event.getParameter()).getParameter();
                if (data == null) {
                    resetAllModes();
                } else if (data instanceof Object [] ) {
                    Object [] dataArray = (Object []) data;
                    boolean [] enabledModes = (boolean []) dataArray[0];
                    PAN_CtlPoint worldPoint = (PAN_CtlPoint) dataArray[1];
                    if (worldPoint != null) getPerformer().worldToClient(worldPoint);
                    for (int i = 0; enabledModes != null && i < enabledModes.length; i++) {
                        // The magnify glass needs a position, so without a point it is turned off
                        // instead of mirrored.
                        if (i == MAGNIFY_GLASS_INDEX && (worldPoint == null)) {
                            deactivateMode(i);
                        } else {
                            if (enabledModes[i]) {
                                activateMode(i);
                                if (worldPoint != null) {
                                    Point clientPoint = new Point((int) worldPoint.x, (int) worldPoint.y);
                                    // Coordinates are truncated to int pixels.
                                    modes[i].showAt(clientPoint, true);
                                }// end if
                            } else {
                                deactivateMode(i);
                            }// end if
                        }// end if
                    }// end for
                }// end if
            }// end if
            break;
        case CollaborationEvent.ONGRANTCONTROL:
            resetAllModes();
            break;
        case CollaborationEvent.ONLOCKUNLOCKVIEW:
            resetAllModes();
            break;
        }// end switch
        // The base class still handles every collaboration event after the modes are updated.
        super.onCollaborationEvent(event);
    }// end method

    protected void setEnabledByCurrentState() {
        long fileType = getPerformer().getFileType();
        if (fileType == 0L) {
            setEnabled(false);
        } else {
            setEnabled(true);
            // enable/disable modes based on clb state
            if (modes[BIRDS_EYE_INDEX] != null) {
                ((BirdsEye)modes[BIRDS_EYE_INDEX]).setEnabled(!isInClbModeAndViewLocked());
            }// end if
            // A locked view disables the whole action. Through the setEnabled override this also
            // closes all modes.
            if (isInClbModeAndViewLocked()) {
                setEnabled(false);
                deactivateMode(PAN_INDEX);
            } else {
                if (fileType == 5L || fileType == 3L || fileType == 6L || fileType == 4L || fileType == 0L) {
                    setEnabledChoice(BIRDS_EYE_INDEX, false);
                }// end if
            }// end if
        }// end if
    }// end method

    public void removeMarkupActionMode() {
        if (getPerformer().isMarkupModeEnabled()) {
            char currentActionMode = getMarkupBean().getActionMode();
            // The 'D' action mode is kept, and any other markup mode is switched to 'N' while a
            // special mode is in use.
            char newActionMode = (currentActionMode == 'D') ? currentActionMode : 'N';
            getMarkupBean().setActionMode(newActionMode);
        }// end if
    }// end method

    public void restablishMarkupActionMode() {
        if (getPerformer().isMarkupModeEnabled() && (getMarkupBean().getActionMode() != 'D')) {
            // Restores 'S' when markup is visible and 'F' otherwise, again leaving 'D' untouched.
            char nextActionModeChar = 'F';
            if (getPerformer().isMarkupVisible()) nextActionModeChar = 'S';
            getMarkupBean().setActionMode(nextActionModeChar);
        }// end if
    }// end method

    public void onMarkupEvent(VueEvent event) {
        switch (event.getEvent()) {
        case VueEvent.ONENTERMARKUPMODE:
            // re-register so that the listener is added only once
            getFrame().getActiveBean().getMarkupBean().getMarkupBroadcaster().removeMarkupEventListener(this);
            getFrame().getActiveBean().getMarkupBean().getMarkupBroadcaster().addMarkupEventListener(this);
            deactivateAllModes();
            break;
        case VueEvent.ONEXITMARKUPMODE:
            getFrame().getActiveBean().getMarkupBean().getMarkupBroadcaster().removeMarkupEventListener(this);
            deactivateAllModes();
            break;
        }// end switch
    }// end method

    public void onMarkupEvent(MarkupEvent event) {
        switch (event.getEvent()) {
        case MarkupEvent.ONSELECTIONCHANGED:
            if (modes[BIRDS_EYE_INDEX] != null) modes[BIRDS_EYE_INDEX].repaint();
            break;
        case MarkupEvent.ONMODECHANGED:
            char modeChar = 'S';
            // With no markup bean, the default 'S' is used.
            try {
                modeChar = getMarkupBean().getActionMode();
            } catch (NullPointerException e) {
                // keep the default mode
            }// end try/catch
            Character type = (Character) event.getParameter();
            if (type == null) {
                // make sure all modes are halted
                resetAllModes();
            } else if ((type.charValue() == 'S') && (modeChar == 'S')) {
                deactivateAllModes();
            }// end if
            break;
        }// end switch
    }// end method

}// end class
