/*
 * Lets the user pick ECAD entities by clicking in the 2D view. A left click goes from mouseClicked
 * to selectAtMouse, which turns the pixel snap radius and limit into world distances and asks the
 * controller's snap for hits limited to the selectable types. It then replaces, extends or shrinks
 * the selector and highlight using the first hit. A hit whose entity the controller cannot yet
 * resolve is kept in pendingHits and selected when an entity-changed model event arrives. File,
 * view, collaboration and markup events switch the action on or off, and file and custom-entity
 * events clear the cached list of selectable types.
 */
package com.melsanor.ecadaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.jvue2d.Vue2DCustomEntities;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;
import com.melsanor.jvue2d.Vue2DHighlight;
import com.melsanor.jvue2d.Vue2DSelector;
import com.melsanor.util.Util;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

/**
 * Selects ECAD entities with the mouse.
 */
public class EcadActionSelect extends VueActionMultiMenu implements MouseListener {

    /**
     * Single menu item key handed to the base menu constructor.
     */
    private static final String[] selectableTypes = {"ECAD_SELECTENTITY"}; //$NON-NLS-1$

    /**
     * Creates the action.
     */
    public EcadActionSelect() {
        super(null, null, selectableTypes, null);
        setItemView((byte) 0, 3);
        setCheckboxes(true);

        // Listen to markup events
        setMarkupListener(true);

        // Listen to view events
        setViewListener(true);

        // Listen to collaboration events
        setCollaborationEventListener(true);

        // Model events drive both the pending-hit resolution and the reset of the selectable-type
        // cache.
        setModelListener(true);
    }

    /**
     * Adds the action to context.
     * @param context to add to.
     */
    public void addViewToContext(Object context, String id) {
        super.addViewToContext(context, id);

        // The enabled state is computed as soon as the action joins a view, rather than waiting
        // for the first view event.
        setEnabledByCurrentState();
    }

    /**
     * Handles view events.
     */
    public void onViewEvent(VueEvent event) {
        switch (event.getEvent()) {
        case VueEvent.ONVIEWCHANGED:
            setEnabledByCurrentState();
            break;
        default:
            super.onViewEvent(event);
            break;
        }
    }

    public void onFileEvent(VueEvent event) {
        switch (event.getEvent()) {
        // For file events 1 and 18 the action registers itself as mouse listener in slot 5 only on
        // ECAD pages whose performer is not a CompareVueBean, and removes itself otherwise;
        // pending hits and the type cache belong to the previous content, so both are dropped.
        case 1:
        case 18:
            if (getPerformer().isEcadPage() && !(getPerformer() instanceof CompareVueBean)) {
                getMouseToolManager().setMouseListener(5, this);
            } else {
                getMouseToolManager().removeMouseListener(5, this);
            }
            pendingHits.removeAllElements();
            cachedSelectableTypes = null;
            setEnabledByCurrentState();
            break;
        // Events 6 and 19 disable the action and drop the same per-file state; falling through
        // into default does nothing more.
        case 6:
        case 19:
            setEnabled(false);
            pendingHits.removeAllElements();
            cachedSelectableTypes = null;
        default:
        }
    }

    protected void setEnabledByCurrentState() {
        // Enabled only when the collaboration view is not locked, the page is ECAD, the performer
        // is not a CompareVueBean and getBlock() returns 0.
        if (isInClbModeAndViewLocked() || !getPerformer().isEcadPage() || getPerformer() instanceof CompareVueBean) {
            setEnabled(false);
        } else {
            setEnabled(getPerformer().getBlock() == 0);
        }
    }

    /**
     * Handles collaboration events.
     */
    public void onCollaborationEvent(CollaborationEvent event) {
        // These session changes disable the action before the superclass sees the event; a later
        // view or file event recomputes the state.
        switch (event.getEvent()) {
        case CollaborationEvent.ONJOINSESSION:
        case CollaborationEvent.ONLEAVESESSION:
        case CollaborationEvent.ONGRANTCONTROL:
        case CollaborationEvent.ONLOCKUNLOCKVIEW:
            setEnabled(false);
            break;
        default:
            break;
        }
        super.onCollaborationEvent(event);
    }

    public void onMarkupEvent(VueEvent event) {
        switch (event.getEvent()) {
        // Entering or leaving markup mode disables selection; this class recomputes the state only
        // on a later view or file event.
        case VueEvent.ONENTERMARKUPMODE:
        case VueEvent.ONEXITMARKUPMODE:
            setEnabled(false);
            break;
        default:
        }
    }

    public void onModelEvent(VueModelEvent event) {
        switch (event.getType()) {
        case VueModelEvent.ONENTITYCHANGED:
            // Nothing to resolve when no hit is pending.
            int handleCount = pendingHits.size();
            if (handleCount == 0) {
                break;
            }
            Vector selList = new Vector();
            // Walking backwards lets removeElementAt drop a resolved hit without shifting the
            // entries still to be visited; hits whose entity is still missing stay pending for a
            // later event.
            for (int i = handleCount - 1; i >= 0; i--) {
                Pan2DHitInfo hit = (Pan2DHitInfo) pendingHits.elementAt(i);
                Vue2DEntity entity = get2DController().getEntity(hit.getHandle());
                if (entity != null) {
                    selList.addElement(entity);
                    pendingHits.removeElementAt(i);
                }
            }
            if (selList.size() > 0) {
                Vue2DEntity[] entities = new Vue2DEntity[selList.size()];
                selList.copyInto(entities);
                // Resolved entities are added to the current selection rather than replacing it,
                // since clicks after the pending one may already have selected others.
                getSelector().add(entities, null);
                getHighlight().add(entities);
            }
            break;
        case VueModelEvent.ONCUSTOMENTITIESCHANGED:
            // Selectable flags come from custom entities, so the cache is cleared and rebuilt on
            // the next click.
            cachedSelectableTypes = null;
            break;
        default:
            break;
        }
    }

    public void mouseClicked(MouseEvent e) {
        // Clicks are ignored when already consumed, during a conflict operation, or while the
        // collaboration view is locked.
        if (!e.isConsumed() && !conflictOpActive) {
            if (!isInClbModeAndViewLocked()) {
                if (Util.isLeftButtonPressed(e)) {
                    selectAtMouse(e);
                    // The double-click event goes out after the second click has run
                    // selectAtMouse, and only when exactly one entity is then selected.
                    if (e.getClickCount() == 2) {
                        Vue2DEntity[] selectedEntities = this.getSelector().get();
                        if (selectedEntities != null && selectedEntities.length == 1) {
                            VueModelEvent openDialogEvent = new VueModelEvent(VueModelEvent.ONENTIITYDOUBLECLICK, this, null, null);
                            getPerformer().getVueEventBroadcaster().notifyListeners(openDialogEvent);
                        }
                    }
                }
            }
        }
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    // hits without an entity yet, selected once their entity is available
    private Vector pendingHits = new Vector();

    private boolean initialized = true;
    /**
     * Null means not yet computed; an empty array is a valid cached result meaning no type is
     * selectable.
     */
    private String[] cachedSelectableTypes = null;
    /**
     * True between onConflictOpPerforming and onConflictOpPerformed, while clicks are ignored.
     */
    private boolean conflictOpActive = false;

    protected int getFeature() {
        return 36;
    }

    protected void onConflictOpPerforming(int option) {
        super.onConflictOpPerforming(option);
        conflictOpActive = true;
    }

    protected void onConflictOpPerformed(int option) {
        super.onConflictOpPerformed(option);
        conflictOpActive = false;
    }

    private String[] getSelectableTypes() {
        if (cachedSelectableTypes != null) {
            return cachedSelectableTypes;
        }

        String[] typeNames = getMixedEntityTypes();
        Boolean[] selectable = getTypeSelectableFlags(typeNames);
        // Null or mismatched arrays yield null without caching, so the lookup is retried on the
        // next click.
        if (typeNames == null || selectable == null || typeNames.length != selectable.length) {
            return null;
        }

        // Keeps the types whose flag is TRUE in their original order; for example, types {A, B, C}
        // with flags {TRUE, FALSE, TRUE} give {A, C}.
        Vector selectableTypes = new Vector();
        for (int i = 0; i < typeNames.length; i++) {
            if (Boolean.TRUE.equals(selectable[i])) {
                selectableTypes.addElement(typeNames[i]);
            }
        }
        cachedSelectableTypes = new String[selectableTypes.size()];
        selectableTypes.copyInto(cachedSelectableTypes);

        return cachedSelectableTypes;
    }

    private void selectAtMouse(MouseEvent event) {
        String[] hitTypes = getSelectableTypes();
        // With nothing selectable a click can select nothing, so an existing selection, its
        // highlight and any pending hits are cleared.
        if (hitTypes == null || hitTypes.length == 0) {
            Vue2DEntity[] selected = getSelector().get();
            if (selected != null && selected.length > 0) {
                pendingHits.removeAllElements();
                getSelector().set(null, null);
                getHighlight().removeAllHighlight();
            }
            return;
        }

        // The snap radius is in pixels; offsetting the click by that many pixels along x and
        // converting both points gives its length in world units. For example, a 5 pixel radius at
        // a zoom where one pixel spans 0.2 world units gives socketR 1.0, whatever the view
        // rotation.
        int snapR = getSelector().getSnapRadius();
        PAN_CtlPoint pt = new PAN_CtlPoint(event.getPoint());
        getPerformer().clientToWorld(pt);
        double socketR = 0;
        if (snapR > 0) {
            PAN_CtlPoint rightPt = new PAN_CtlPoint(event.getPoint());
            rightPt.x += snapR;
            getPerformer().clientToWorld(rightPt);
            double dx = Math.abs((rightPt.x - pt.x));
            double dy = Math.abs((rightPt.y - pt.y));
            socketR = Math.sqrt(dx * dx + dy * dy);
        }

        // Same conversion for the snap limit; when the limit is zero or negative the raw value is
        // used unchanged.
        int tolerance = getSelector().getSnapLimit();
        double toleranceR = tolerance;
        if (tolerance > 0) {
            PAN_CtlPoint rightPt = new PAN_CtlPoint(event.getPoint());
            rightPt.x += tolerance;
            getPerformer().clientToWorld(rightPt);
            double dx = Math.abs((rightPt.x - pt.x));
            double dy = Math.abs((rightPt.y - pt.y));
            toleranceR = Math.sqrt(dx * dx + dy * dy);
        }

        PAN_Snap snap = new PAN_Snap(pt, socketR, toleranceR, 0, 0, 255, hitTypes, false);

        Pan2DHitInfo hit = null;
        // Only the first hit returned by the snap is used.
        Pan2DHitInfo[] hits = get2DController().getSnap().getHits(snap);
        if (hits != null && hits.length > 0) {
            hit = hits[0];
        }

        if (hit != null) {
            Vue2DEntity entity = get2DController().getEntity(hit.getHandle());

            // Control on an already selected entity removes it; Shift, or Control on an unselected
            // entity, adds it, so Shift on a selected entity adds it again rather than toggling
            // it.
            if (event.isControlDown() || event.isShiftDown()) { // added or removed from current selection
                if (entity != null) {
                    if (isEntitySelected(entity) && event.isControlDown()) {
                        getSelector().remove(entity, null);
                        getHighlight().remove(entity);
                    } else {
                        getSelector().add(new Vue2DEntity[] {
                            entity
                        }, null);
                        getHighlight().add(new Vue2DEntity[] {
                            entity
                        });
                    }
                } else { // keep the hit as pending
                    // The modifier click keeps the current selection and only remembers the
                    // unresolved hit, once per handle.
                    addPendingHit(hit);
                }
            } else { // new selection
                // A plain click starts a new selection, so earlier pending hits are discarded
                // first.
                pendingHits.removeAllElements();
                if (entity != null) {
                    getSelector().set(new Vue2DEntity[] {
                        entity
                    }, null);
                    getHighlight().set(new Vue2DEntity[] {
                        entity
                    });
                } else { // keep the hit as pending
                    // The selection is emptied now and filled by onModelEvent once the entity for
                    // this hit exists.
                    pendingHits.addElement(hit);
                    getSelector().set(null, null);
                    getHighlight().removeAllHighlight();
                }
            }
        } else {
            // Clicking empty space clears everything only without modifiers; a modifier click on
            // empty space leaves the selection as it is.
            if (!event.isShiftDown() && !event.isControlDown()) { // new selection
                pendingHits.removeAllElements();
                getSelector().set(null, null);
                getHighlight().removeAllHighlight();
            }
        }
    }

    private void addPendingHit(Pan2DHitInfo newHit) {
        boolean found = false;
        for (int i = 0; i < pendingHits.size(); i++) {
            Pan2DHitInfo hit = (Pan2DHitInfo) pendingHits.elementAt(i);
            // Handles are compared with ==, so a second unresolved click on the same entity adds
            // no duplicate.
            if (hit.getHandle() == newHit.getHandle()) {
                found = true;
                break;
            }
        }
        if (!found) {
            pendingHits.addElement(newHit);
        }
    }

    private boolean isEntitySelected(Vue2DEntity entity) {
        Vue2DEntity[] selectedEntities = getSelector().get();
        if (selectedEntities != null && selectedEntities.length > 0) {
            for (int i = 0; i < selectedEntities.length; i++) {
                // Linear scan using equals, run once per modifier click.
                if (selectedEntities[i].equals(entity)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String[] getMixedEntityTypes() {
        // Returns null off ECAD pages, which getSelectableTypes passes on as null, so
        // selectAtMouse treats nothing as selectable.
        if (!getPerformer().isEcadPage()) {
            return null;
        }

        final Vector types = new Vector();
        Vue2DEntityDefinitionEnumerator iter = new Vue2DEntityDefinitionEnumerator() {
            public int getNumTypes() {
                return -1;
            }

            public String getType(int i) {
                return null;
            }

            // Collects the type of every definition flagged as mixed, in enumeration order.
            public void nextDefinition(Vue2DEntityDefinition definition) {
                if (definition.isMixed()) {
                    types.addElement(definition.getType());
                }
            }
        };
        get2DController().enumEntityDefinitions(iter);

        String[] typeNames = new String[types.size()];
        types.copyInto(typeNames);

        return typeNames;
    }

    /**
     * Each type's flags are read from a custom entity of kind "ENTITY_TYPE_ATTRIBUTES" named after
     * the type. Visible FALSE makes the type unselectable whatever Selection says; otherwise the
     * Selection attribute decides, and a missing entity or missing Selection value counts as
     * selectable. For example, Visible TRUE with no Selection gives TRUE, while Visible FALSE with
     * Selection TRUE gives FALSE.
     */
    private Boolean[] getTypeSelectableFlags(String[] types) {
        if (types == null) {
            return null;
        }

        final String TDA_NAME = "ENTITY_TYPE_ATTRIBUTES"; //$NON-NLS-1$
        final String VISIBLE_ATTR = "Visible"; //$NON-NLS-1$
        final String SELECTION_ATTR = "Selection"; //$NON-NLS-1$

        Boolean[] selectable = new Boolean[types.length];
        Vue2DCustomEntities customEntities = get2DController().getCustomEntities();
        for (int i = 0; i < selectable.length; i++) {
            Vue2DEntity entity = null;
            if (customEntities != null) {
                entity = customEntities.getEntity(TDA_NAME, types[i]);
            }
            Boolean bool = null;
            if (entity != null) {
                Boolean ok = (Boolean) entity.getAttribute(VISIBLE_ATTR);
                if (Boolean.FALSE.equals(ok)) {
                    selectable[i] = Boolean.FALSE;
                    continue;
                } else {
                    selectable[i] = (Boolean) entity.getAttribute(SELECTION_ATTR);
                }
            }
            if (null == selectable[i]) {
                selectable[i] = Boolean.TRUE;
            }
        }
        return selectable;
    }

    /**
     * These helpers resolve the controller on every call, so they follow whatever controller the
     * performer currently has.
     */
    private Vue2DController get2DController() {
        return getPerformer().getController().get2DController();
    }

    private Vue2DSelector getSelector() {
        return get2DController().getSelector();
    }

    private Vue2DHighlight getHighlight() {
        return get2DController().getHighlight();
    }
}
