/*
 * Drives a transform dialog and two reset commands from one four-item menu, and turns arrow keys
 * into camera pans and rotations. The apply items toggle a lazily created dialog held in
 * transformDialog, which onDialogClosing clears. When this side is the collaboration controller,
 * opening and closing are broadcast as DialogState index 3 with command 0 or 1, and a view-locked
 * peer replays them on a read-only dialog. The reset items either clear user transforms on the
 * selection or send node modifiers for whole subtrees to the 3D controller. Selection, transform
 * and coordinate-system model events refresh the open dialog and the reset-selected item's enabled
 * state.
 */
package com.melsanor.smaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DialogState;
import com.melsanor.core.HMatrix;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.gui.CButtonMenu;
import com.melsanor.gui.CCheckBoxMenuItem;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CMenu;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.smaction.dialogs.SMVueTransformDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Allows user to perform transform operations for the selected component or for
 * the whole model, and to reset the transforms of the selection or of the whole
 * model.
 */
public final class SMActionTransform extends VueActionMultiMenu implements KeyListener {

    /*************************************************************************
     ***** Static Members ****************************************************
     *************************************************************************/

    /**
     * A string used to classify this type of menu items
     */
    private static final String TRANSFORM_MENU_NAME = "SMVIEW_TRANSFORM";

    /**
     * The menu item names.
     */
    private static final String[] MENU_ITEM_NAMES = { "Apply", "Reset selected", "ResetAll", "ApplyWithIcon",

                                                    };

    /**
     * The menu item keys.
     */
    private static final String[] MENU_ITEM_KEYS = { "SMVIEW_APPLY_TRANSF", "SMVIEW_RESET_TRANSF", "SMVIEW_RESETALL_TRANSF",
    "SMVIEW_APPLY_TRANSF_ICON" };

    /*************************************************************************
     ***** Public Members ****************************************************
     *************************************************************************/

    public static final int APPLY = 0;

    /**
     * Choice indices that match the order of MENU_ITEM_NAMES and MENU_ITEM_KEYS: 0 and 3 are the
     * apply items, and 1 and 2 are the reset items.
     */
    public static final int RESET_SELECTED = 1;

    public static final int RESET_ALL = 2;

    public static final int APPLY_WITH_ICON = 3;

    public static final int NONE = -1;

    /*************************************************************************
     ***** Private Members ***************************************************
     *************************************************************************/

    CIcon icon = null;

    /**
     * The non-modal transform dialog
     */
    private SMVueTransformDialog transformDialog;

    /*************************************************************************
     ***** Constructors ******************************************************
     *************************************************************************/

    /**
     * Sole constructor. Initializes this Action.
     */
    public SMActionTransform() {
        // The name and key arrays give four menu items. Only the two apply items are checkboxes,
        // so the reset items act as plain commands.
        super(TRANSFORM_MENU_NAME, null, TRANSFORM_MENU_NAME, MENU_ITEM_KEYS, MENU_ITEM_NAMES);
        setCheckbox(APPLY, true);
        setCheckbox(APPLY_WITH_ICON, true);
        setModelListener(true);
        setCollaborationEventListener(true);
        setViewListener(true);
    }

    /*************************************************************************
     ***** Public methods ****************************************************
     *************************************************************************/

    public void register() {
        super.register();
        // Registers for key events on the client area after the superclass registration, so arrow
        // keys pressed there reach keyPressed.
        getPerformer().getClientArea().addKeyListener(this);
    }

    /**
     * Moves the camera by a screen-space step scaled to model units. The scale is the view extents
     * height divided by the client height, with max(…,1) guarding against a zero-height client
     * area. For example, extents 200 high in a 400-pixel client give 0.5, so a 10-unit key step
     * moves 5 units. The step is then carried through the transposed view matrix before the camera
     * translates.
     */
    private void panView(PAN_CtlPoint translate) {
        VueCamera cam = getCamera();
        HMatrix m = cam.getViewTransform(null);
        PAN_CtlPoint pos = new PAN_CtlPoint();
        m.translate(pos, true);
        m.transpose();
        Rectangle rect = getPerformer().getClientRectEx();
        double scale = getVue3DController().getViewExtents(null).height() / Math.max(rect.height, 1);
        pos.setPoint(translate);
        pos.scale(scale);
        translate = m.transform(pos, null);
        getCamera().translate(translate, true);
    }

    /**
     * Rotates the camera about an axis given in screen terms. The axis is mapped through the
     * transposed view matrix, and the point passed to m.translate is used as the pivot for the
     * camera rotation.
     */
    private void rotateView(PAN_CtlPoint axis, double angle) {
        VueCamera cam = getCamera();
        HMatrix m = cam.getViewTransform(null);
        PAN_CtlPoint pos = new PAN_CtlPoint();
        m.translate(pos, true);
        m.transpose();
        axis = m.transform(axis, null);
        getCamera().rotate(pos, axis, angle, true);
    }

    /**
     * A null selection falls back to the root entity; otherwise the user transform of each
     * selected entity is cleared.
     */
    private void resetSelectedTransforms() {
        VueEntity[] entitys = getVue3DController().getSelector().get();
        if (entitys == null) {
            getVue3DController().getVueEntity().getEntityTransform().setUserTransform(null);
        } else {
            for (int i = 0; i < entitys.length; i++) {
                entitys[i].getEntityTransform().setUserTransform(null);
            }
        }
    }

    /**
     * Covers every entity in the subtree of each selected entity, or the whole tree from the root
     * when nothing is selected. All modifiers go to the controller in one setModifiers call, and
     * only if at least one was collected, which fails only for an empty selection array.
     */
    private void resetAllTransforms() {
        Vector v = new Vector();
        VueEntity[] selection = getVue3DController().getSelector().get();
        if( selection == null ) {
            selection = new VueEntity[]{getVue3DController().getVueEntity()};            
        }
        for (int i = 0; i < selection.length; i++) {
            collectModifiers(selection[i], v);
        }
        if (v.size() > 0) {
            NodeModifier[] m = new NodeModifier[v.size()];
            v.copyInto(m);
            getVue3DController().setModifiers(m, 0);
        }
    }

    /**
     * Adds a modifier with value 128 for the entity, then recurses depth-first with the parent
     * before its children. A root with two children that each have one child yields five
     * modifiers.
     */
    private void collectModifiers(VueEntity entity, Vector v) {
        v.addElement(new NodeModifier(entity.getID(), 128));
        if (entity.getChildCount() > 0) {
            VueEntity[] children = entity.getChildren();
            for (int i = 0; i < children.length; i++) {
                collectModifiers(children[i], v);
            }
        }
    }

    protected SMVueTransformDialog getTransformDialog() {
        return transformDialog;
    }

    protected void setTransformDialog(SMVueTransformDialog dialog) {
        transformDialog = dialog;
    }

    /**
     * Called to create, if needed, and show this Action's non-modal transform
     * dialog window.
     */
    public void displayTransformDialog() {
        showTransformDialog(false);
    }

    /**
     * Shared by local and remote opens, where remote selects read-only mode. Because readOnly is
     * set on every call, a dialog reused for a local open becomes editable again. The dialog is
     * shown before it receives the current selection, and command 0 is broadcast last.
     */
    private void showTransformDialog(boolean remote) {
        notifyOperationChanged(0);
        if (getTransformDialog() == null) {
            setTransformDialog(new SMVueTransformDialog(getFrame()));
            addDialogListener(getTransformDialog());
        }
        getTransformDialog().setReadOnly(remote);
        getTransformDialog().show();
        getTransformDialog().onSelectionChanged(getVue3DController().getSelector().get());
        broadcastDialogState(new DialogState(3, 0, null));
    }

    /**
     * Unchecks both apply items and drops the dialog reference so the next open creates a new
     * dialog, then broadcasts command 1.
     */
    protected void onDialogClosing() {
        setChoice(APPLY, false);
        setChoice(APPLY_WITH_ICON, false);
        setTransformDialog((SMVueTransformDialog) null);
        broadcastDialogState(new DialogState(3, 1, null));
    }

    private void closeTransformDialog() {
        if (getTransformDialog() != null) {
            getTransformDialog().close();
        }
    }

    /**
     * Called to perform the transform Action. If the dialog is open, then it is
     * closed and the reset selected item is updated. If the dialog is not open,
     * then it is displayed on the screen. The reset items reset the transforms
     * of the selection or of the whole model.
     */
    public void choiceAction(int index) {
        switch (index) {
        case APPLY:
        case APPLY_WITH_ICON:
            // Apply and apply-with-icon share one toggle. A showing dialog is closed and the
            // reset-selected item is re-enabled from the selection count; otherwise the dialog is
            // opened. Both checkbox items are kept in the same state in every menu context.
            if (getTransformDialog() != null && getTransformDialog().isShowing()) {
                closeTransformDialog();
                setEnabledChoice(RESET_SELECTED, getVue3DController().getSelector().count() > 0);
                setMenuChecked(SMActionTransform.APPLY, false);
                setMenuChecked(SMActionTransform.APPLY_WITH_ICON, false);
            } else {
                closeDialogIfShowing();
                displayTransformDialog();
                setMenuChecked(SMActionTransform.APPLY, true);
                setMenuChecked(SMActionTransform.APPLY_WITH_ICON, true);
            }
            break;
        case RESET_SELECTED:
            // Each reset changes the model first, then resets the open dialog, if there is one, to
            // match.
            resetSelectedTransforms();
            resetDialog();
            break;
        case RESET_ALL:
            resetAllTransforms();
            resetDialog();
            break;
        }
    }

    /**
     * Walks every context of this action and sets the check state of the item at menuId, but only
     * in menu and button-menu contexts.
     */
    private void setMenuChecked(int menuId, boolean checked) {
        for (Enumeration e = getContexts(); e.hasMoreElements();) {
            Object context = e.nextElement();
            if (context instanceof CMenu || context instanceof CButtonMenu) {
                ((CCheckBoxMenuItem) getChildItem(context, menuId)).setState(checked);
            }
        }
    }

    private void closeDialogIfShowing() {
        if (getTransformDialog() != null && getTransformDialog().isShowing()) {
            closeTransformDialog();
        }
    }

    private void resetDialog() {
        if (getTransformDialog() != null) {
            getTransformDialog().reset();
        }
    }

    /**
     * Broadcasts only when this side is the collaboration controller; peers apply the state in
     * applyRemoteDialogState.
     */
    private void broadcastDialogState(DialogState state) {
        if (isInClbModeAndController()) {
            VueModelEvent event = new VueModelEvent(VueModelEvent.ONDIALOGSTATE, null, null, state);
            getPerformer().getVueEventBroadcaster().notifyListeners(event);
        }

    }

    /**
     * Called on file object events. Closes the transform dialog when a file is
     * opened, shown or closed. On open, also updates the enabled state and, on a
     * 3D page, the reset selected item.
     */
    public void onFileEvent(VueEvent e) {
        switch (e.getEvent()) {
        // Activating a view closes the dialog and re-evaluates enabling. The reset-selected item
        // is recomputed only on a 3D page.
        case VueEvent.ONACTIVEVIEW:
            closeTransformDialog();
            setEnabledByCurrentState();
            if (getPerformer().is3dPage()) {
                setEnabledChoice(RESET_SELECTED, getVue3DController().getSelector().count() > 0);
            }
            break;
        case VueEvent.ONSETFILE:
        case VueEvent.ONSETPAGE:
            closeTransformDialog();
            break;
        case VueEvent.ONSETTINGFILE:
            setEnabled(false);
            break;
        default:
            break;
        }
    }

    public void onCollaborationEvent(CollaborationEvent e) {
        switch (e.getEvent()) {
        case CollaborationEvent.ONREMOTEMODELEVENT:
            // Only a view-locked peer applies remote dialog states; the superclass handler runs
            // for every event.
            if (isInClbModeAndViewLocked() && ((RemoteModelEvent) e.getParameter()).getEvent() == RemoteModelEvent.ONDIALOGSTATE) {
                applyRemoteDialogState((DialogState) ((RemoteModelEvent) e.getParameter()).getParameter());
            }
            break;
        }
        super.onCollaborationEvent(e);
    }

    /**
     * Ignores states for any dialog index other than 3 and any command other than 0 or 1. Command
     * 0 opens a read-only dialog if none is showing, then forwards the state to it through
     * onRemoteUpdate.
     */
    private void applyRemoteDialogState(DialogState state) {
        if (3 != state.getDialogIndex())
            return;
        switch (state.getCommand()) {
        case 0:
            if (transformDialog == null || (!transformDialog.isShowing())) {
                showTransformDialog(true);
            }
            if (transformDialog != null) {
                transformDialog.onRemoteUpdate(state);
            }
            break;
        case 1:
            closeTransformDialog();
            break;
        }
    }

    protected int getFeature() {
        return 2;
    }

    protected void onConflictOpInvoked(int conflictingOp) {
        closeDialogIfShowing();
    }

    public void onModelEvent(VueModelEvent e) {
        // Model events are ignored off a 3D page. A selection change updates the reset-selected
        // item and then falls through to refresh the dialog, just as transform and
        // coordinate-system changes do.
        if (!getPerformer().is3dPage() == true)
            return;
        switch (e.getType()) {
        case VueModelEvent.ONSELECTIONCHANGED:
            setEnabledChoice(RESET_SELECTED, getVue3DController().getSelector().count() > 0);
        case VueModelEvent.ONENTITYTRANSFORM:
        case VueModelEvent.ONCOORDINATESYSTEMCHANGED:
            if (getTransformDialog() != null) {
                getTransformDialog().onSelectionChanged(getVue3DController().getSelector().get());
            }
            break;
        default:
            break;
        }
    }

    /**
     * Shift pans by 10 along the arrow's screen axis. Otherwise left and right rotate by 10 about
     * the screen Y axis, or about Z with Control, and up and down rotate about X. Shift is tested
     * first, so Shift with Control pans.
     */
    public void keyPressed(KeyEvent e) {
        switch (e.getKeyCode()) {
        case KeyEvent.VK_LEFT:
            if (e.isShiftDown()) {
                panView(new PAN_CtlPoint(-10.0, 0.0, 0.0));
            } else {
                if (e.isControlDown()) {
                    rotateView(new PAN_CtlPoint(0.0, 0.0, 1.0), -10.0);
                } else {
                    rotateView(new PAN_CtlPoint(0.0, 1.0, 0.0), -10.0);
                }
            }
            break;
        case KeyEvent.VK_UP:
            if (e.isShiftDown()) {
                panView(new PAN_CtlPoint(0.0, 10.0, 0.0));
            } else {
                rotateView(new PAN_CtlPoint(1.0, 0.0, 0.0), -10.0);
            }
            break;
        case KeyEvent.VK_RIGHT:
            if (e.isShiftDown()) {
                panView(new PAN_CtlPoint(10.0, 0.0, 0.0));
            } else {
                if (e.isControlDown()) {
                    rotateView(new PAN_CtlPoint(0.0, 0.0, 1.0), 10.0);
                } else {
                    rotateView(new PAN_CtlPoint(0.0, 1.0, 0.0), 10.0);
                }
            }
            break;
        case KeyEvent.VK_DOWN:
            if (e.isShiftDown()) {
                panView(new PAN_CtlPoint(0.0, -10.0, 0.0));
            } else {
                rotateView(new PAN_CtlPoint(1.0, 0.0, 0.0), 10.0);
            }
            break;
        default:
            break;
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    /*************************************************************************
     ***** Private methods ***************************************************
     *************************************************************************/

    private Vue3DController getVue3DController() {
        // Every camera and selection access goes through the current 3D controller, looked up on
        // each call rather than cached.
        return getPerformer().getController().get3DController();
    }

    private VueCamera getCamera() {
        return getVue3DController().getCamera();
    }

}
