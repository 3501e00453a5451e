package com.melsanor.smaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.CoordinateSystem;
import com.melsanor.jvue3d.VueCoordinateSystem;
import com.melsanor.smaction.dialogs.SMVueCoordinateSystemDialog;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Graphics;

/**
 * Action class for coordinate system menu: opens the coordinate system dialog
 * and populates the combo box.
 *
 */
public class SMActionCoordinateSystem extends SMActionMultiMenuWithCombo {
    // dialog reference
    private SMVueCoordinateSystemDialog coordinateSystemDialog = null;
    // Combo box with active coordinate
    private SMActionCoordinateSystemsCombo systemsCombo = null;
    private static final Object coordinateSystemTag = "COORDINATE_SYSTEM";

    // menu items
    private static final String[] menuNames = new String[] {
                                                  "SMVIEW_USER_DEFINED_COORDINATE_SYSTEMS"
                                              };

    /**
     * Default constructor.
     */

    public SMActionCoordinateSystem() {
        // No view, model source or label arrays are passed, so the single menu entry is identified
        // only by its name key.
        super(null, null, menuNames, null);
        systemsCombo = new SMActionCoordinateSystemsCombo();
        // The combo is created before any listener is switched on, so event handlers that reach
        // systemsCombo find it already set.
        setCombo(systemsCombo);
        setCheckboxes(true);
        // setup listeners
        setViewListener(true);
        setModelListener(true);
        setCollaborationEventListener(true);
    }

    /**
     * Process file events.
     * @param vuee vue event
     */
    public void onFileEvent(VueEvent vuee) {
        switch (vuee.getEvent()) {
          // Disables the action and combo and drops the dialog, so a later event never draws into
          // or updates a stale dialog.
          case VueEvent.ONSETTINGFILE:
                setEnabled(false);
                systemsCombo.setEnabled(false);
                if (coordinateSystemDialog != null) {
                    coordinateSystemDialog.close();
                    coordinateSystemDialog = null;
                }
                break;

          case VueEvent.ONACTIVEVIEW:
          case VueEvent.ONSETFILE:
          case VueEvent.ONSETPAGE:
                setEnabledByCurrentState();

                // The global system is added only on 3D pages; 2D pages keep an empty coordinate
                // system list.
                if (getPerformer().is3dPage()) {
                    CoordinateSystem globalSystem = createGlobalSystem();
                    // Each of events 1, 4 and 17 adds a fresh global system with ID 0, read back
                    // later as entry 0 in onDialogClosing.
                    getVueCoordinateSystem().add(globalSystem);

                    if (systemsCombo != null)
                        systemsCombo.update();
                }

                break;
        }
    }

    /**
     * Process view events.
     * @param vuee VueEvent.
     */
    public void onViewEvent(VueEvent vuee) {
        switch (vuee.getEvent()) {
          // Repaint pass: the dialog draws its overlay into the view's Graphics, but only while it
          // is showing and the parameter really is a Graphics.
          case VueEvent.ONREFRESHED:
                if ((coordinateSystemDialog != null) &&
                    coordinateSystemDialog.isShowing() &&
                        (vuee.getParameter() instanceof Graphics)) {
                    coordinateSystemDialog.draw(
                        (Graphics) vuee.getParameter());
                }

                break;
          default:
                // All other view events keep the base class behaviour.
                super.onViewEvent(vuee);
                break;
        }
    }

    /**
     * Return current feature that invokes conflicted operation warning
     * dialog.
     * @return current feature that invokes conflicted operation warning.
     */
    protected int getFeature() {
        // Feature code compared by the base class to detect conflicting operations; the explode
        // action uses 3.
        return 4;
    }

    /**
     * Handle conflicted operation request by closing active dialog.
     */
    protected void onConflictOpInvoked(int value) {
        closeDialog();
    }

    /**
     * Override this function to process model changes.
     * @param vumod VueModelEvent.
     */
    public void onModelEvent(VueModelEvent vumod) {
        // Model events are ignored until the combo exists and a 3D page is active, since both
        // branches need the 3D controller.
        if ((systemsCombo != null) && getPerformer().is3dPage()) {
            switch (vumod.getType()) {
              case VueModelEvent.ONCOORDINATESYSTEMCHANGED:
                    // Refreshes the combo list before the dialog, so both reflect the same set of
                    // systems.
                    systemsCombo.update();

                    if ((coordinateSystemDialog != null) &&
                        coordinateSystemDialog.isShowing()) {
                        coordinateSystemDialog.onCoordinateSystemChanged();
                    }

                    break;
            }
        }
    }

    /**
     * Process user choice (here, always zero - there is only one menu item).
     * @param index a zero-based index of the menu item.
     */
    public void choiceAction(int index) {
        // get the check box's state...
        if (getChoice(index)) {
            // box was just checked, so
            if (coordinateSystemDialog == null) {
                // The dialog is created lazily and reused until onDialogClosing clears the
                // reference.
                coordinateSystemDialog = new SMVueCoordinateSystemDialog(getFrame());
                addDialogListener(coordinateSystemDialog);
            }

            // Read-only is set again on every open because the collaboration role can change
            // between openings.
            coordinateSystemDialog.setReadOnly(isReadOnlyInSession());
            coordinateSystemDialog.open();
            notifyOperationChanged(0);
        } else {
            // the check box was just unchecked, so
            closeDialog();
        }
    }

    /**
     * Handler for action dialog before closing to do necessary cleanup.
     */
    protected void onDialogClosing() {
        // Entry 0 is the global system added on file load; its trihedron setting is saved so
        // createGlobalSystem restores it next time.
        CoordinateSystem gcs = getVueCoordinateSystem().get(0);

        if (gcs != null) {
            getProfile().addBoolean("Options", "DisplayTrihedron",
                                    gcs.isTrihedronDisplayed());
        }

        // Clearing the reference here makes the next check of the box build a new dialog.
        coordinateSystemDialog = null;
        setChoice(0, false);
    }

    /**
     * Close dialog.
     */
    private void closeDialog() {
        if (coordinateSystemDialog != null)
            coordinateSystemDialog.close();
    }

    /**
     * Create global coordinate system.
     */
    private CoordinateSystem createGlobalSystem() {
        // create Global system
        String name = Resources.loadDialogString("GLOBAL_COORDINATE_SYSTEM");

        // Falls back to a fixed English name when the resource is missing or empty.
        if ((name == null) || name.equals(""))
            name = "Global Coordinate System";

        // ID 0 marks the global system; the combo compares systems by this ID.
        CoordinateSystem globalSystem = new CoordinateSystem(0, name);
        globalSystem.displayTrihedron(getProfile().getBoolean("Options",
                                                              "DisplayTrihedron",
                                                              false));

        return globalSystem;
    }

    /**
     * Gets the vue coordinate system.
     *
     * @return the vue coordinate system
     */
    private VueCoordinateSystem getVueCoordinateSystem() {
        return getPerformer().getController().get3DController().getCoordinateSystem();
    }

    /**
     * Enables/disables this action and its corresponding components.
     */
    protected void setEnabledByCurrentState() {
        boolean isComboEnabled = false;

        // On non-3D pages the action's enabled state is left unchanged and only the combo is
        // disabled.
        if (getPerformer().is3dPage()) {
            setEnabled(true);
            // Observers in a collaboration session may not switch the active system.
            isComboEnabled = !isReadOnlyInSession();
        }

        systemsCombo.setEnabled(isComboEnabled);
    }

    /**
     * Checks if is read only in session.
     *
     * @return true, if is read only in session
     */
    private boolean isReadOnlyInSession() {
        boolean isReadOnly = false;

        CollaborationBean clbBean = getPerformer().getCollaborationBean();

        // Read-only only when in a session without being its controller; with no collaboration
        // bean it is always writable.
        if ((clbBean != null) && clbBean.isInSession() &&
                !clbBean.isController())
            isReadOnly = true;

        return isReadOnly;
    }

    /**
     * Process collaboration event notification.
     * @param evt collaboration event.
     */
    public void onCollaborationEvent(CollaborationEvent evt) {
        switch (evt.getEvent()) {
        case CollaborationEvent.ONJOINSESSION:
        case CollaborationEvent.ONLEAVESESSION:
        case CollaborationEvent.ONGRANTCONTROL:
            // A session role change re-evaluates enabling and closes any open dialog so it reopens
            // with the new read-only flag.
            setEnabledByCurrentState();

            if (coordinateSystemDialog != null)
                closeDialog();

            break;
        }
    }
}
