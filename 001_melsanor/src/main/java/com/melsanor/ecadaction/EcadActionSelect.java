package com.melsanor.ecadaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.jvue2d.Vue2DCustomEntities;
import com.melsanor.jvue2d.Vue2DEntity;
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
 * Implementation of the "Select Entity" menu item.
 */
public class EcadActionSelect extends VueActionMultiMenu implements MouseListener {

    private static final String selectMenuKeys[] = {"ECAD_SELECTENTITY"};

    /**
     * Pending selections.  These are hits whose entities were not yet available
     * when clicked; they are selected when a later model event finds them.
     */
    private Vector pendingHits = new Vector();

    /**
     * Flag to indicate that this action is active.  It is active after
     * construction.
     */
    private boolean selectionActive = true;
    /**
     * Cached selectable type names; null means not computed yet, and it is reset on file events 4
     * and 17 and model event 30 so the types are read again.
     */
    private String[] selectableTypes = null;

    public EcadActionSelect() {
        super(null, null, selectMenuKeys, null);
        setItemView((byte) 0, 3);
        setCheckboxes(true);
        setMarkupListener(true);
        setViewListener(true);
        setCollaborationEventListener(true);
        setModelListener(true);
    }

    /**
     * Refresh the enabled state when a view is added.
     */
    public void addViewToContext(Object view, String description) {
        super.addViewToContext(view, description);
        setEnabledByCurrentState();
    }

    public void onViewEvent(VueEvent e) {
        switch (e.getEvent()) {
            case VueEvent.ONVIEWCHANGED:
                setEnabledByCurrentState();
                break;
            default:
                break;
        }
    }

    /**
     * Listen for file events.
     */
    public void onFileEvent(VueEvent e) {
        switch (e.getEvent()) {
            case VueEvent.ONACTIVEVIEW:
                if (getPerformer().isEcadPage() && (getPerformer() instanceof CompareVueBean) == false) {
                    // Clicks are only listened for on ECAD pages that are not in a comparison
                    // view; otherwise the listener is removed so old pages do not react.
                    getMouseToolManager().setMouseListener(4, this);
                } else {
                    getMouseToolManager().removeMouseListener(4, this);
                }
                pendingHits.removeAllElements();
                setEnabledByCurrentState();
                break;

            case VueEvent.ONSETFILE:
            case VueEvent.ONSETPAGE:
                pendingHits.removeAllElements();
                selectableTypes = null;
                break;
            case VueEvent.ONSETTINGFILE:
                setEnabled(false);
                pendingHits.removeAllElements();
                break;
            default:
                break;
        }
    }

    protected void setEnabledByCurrentState() {
        // only valid on an ecad page that is not a comparison
        if ((!isInClbModeAndViewLocked()) && getPerformer().isEcadPage() && (getPerformer() instanceof CompareVueBean) == false) {
            // Selection is allowed only while the performer reports a block value of 0.
            boolean selectionAllowed = getPerformer().getBlock() == 0;
            setEnabled(selectionAllowed);
        } else {
            setEnabled(false);
        }
    }

    public void onCollaborationEvent(CollaborationEvent e) {
        switch (e.getEvent()) {
            // These collaboration events always disable the action before the superclass handles
            // the rest.
            case CollaborationEvent.ONJOINSESSION:
            case CollaborationEvent.ONLEAVESESSION:
            case CollaborationEvent.ONGRANTCONTROL:
            case CollaborationEvent.ONLOCKUNLOCKVIEW:
                setEnabled(false);
                break;
        }
        // Let super take care of the rest.    
        super.onCollaborationEvent(e);
    }

    public void onMarkupEvent(VueEvent ev) {
        if (ev.getEvent() == VueEvent.ONENTERMARKUPMODE || ev.getEvent() == VueEvent.ONEXITMARKUPMODE) {
            setEnabled(false);
        }
    }

    /**
     * Listen for a model event and then select any pending hits.
     */
    public void onModelEvent(VueModelEvent evt) {

        switch (evt.getType()) {
            case VueModelEvent.ONENTITYCHANGED:
                int num = pendingHits.size();
                if (num != 0) {
                    Vector v = new Vector();
                    // Goes backwards so removeElementAt does not shift hits that have not been
                    // checked yet.
                    for (int ii = num - 1; ii >= 0; ii--) {
                        // get the pending hit and add the entity if one is found
                        Pan2DHitInfo pend = (Pan2DHitInfo) pendingHits.elementAt(ii);
                        Vue2DEntity foundEntity = getController2D().getEntity(pend.getHandle());
                        if (foundEntity != null) {
                            v.addElement(foundEntity);
                            // remove the pending hit
                            pendingHits.removeElementAt(ii);
                        }
                    }
                    if (v.size() > 0) {
                        Vue2DEntity[] sels = new Vue2DEntity[v.size()];
                        v.copyInto(sels);
                        // Resolved hits are added to the existing selection instead of replacing
                        // it, keeping other entities selected.
                        getSelector().add(sels, null);
                        getHighlight().add(sels);
                    }
                }
                break;

            case VueModelEvent.ONCUSTOMENTITIESCHANGED:
                selectableTypes = null;
                break;

            default:
                break;
        }
    }

    /**
     * Mouse click event handler.  Handles left clicks.
     */
    public void mouseClicked(MouseEvent e) {
        if (e.isConsumed()) {
            return;
        }

        if (isInClbModeAndViewLocked()) {
            return;
        }

        if (Util.isLeftButtonPressed(e)) {
            handleSelectionClick(e);
            // The double-click event is sent only when the click left exactly one entity selected.
            if (e.getClickCount() == 2) {
                Vue2DEntity sels[] = getSelector().get();
                if (sels != null && sels.length == 1) {
                    // notify that an object has been double clicked
                    VueModelEvent dce = new VueModelEvent(VueModelEvent.ONENTIITYDOUBLECLICK, this, null, null);
                    getPerformer().getVueEventBroadcaster().notifyListeners(dce);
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

    /**
     * Get entity type names which are selectable.  The result is cached.
     */
    private String[] getSelectableTypes() {

        if (selectableTypes != null) {
            return selectableTypes;
        }
        // get all of the entity type names
        String[] types = getEntityTypeNames();
        Boolean[] selectable = getSelectableFlags(types);
        // Types and flags must line up one-to-one; if not, null is returned and nothing is cached,
        // so the next call tries again.
        if (types != null && selectable != null && types.length == selectable.length) {
            // collect up the strings of selectable types
            Vector v = new Vector();
            for (int ii = 0; ii < types.length; ii++) {
                if (Boolean.TRUE.equals(selectable[ii])) {
                    v.addElement(types[ii]);
                }
            }
            selectableTypes = new String[v.size()];
            v.copyInto(selectableTypes);
            return selectableTypes;
        }
        return null;
    }

    /**
     * Handle a selection mouse click.  This will select an entity in the panel or remove
     * an entity from the selection set.  If the proper key is depressed, multiple objects
     * are allowed.  A miss in terms of an entity results in selection change.
     */
    private void handleSelectionClick(MouseEvent e) {

        String types[] = getSelectableTypes();
        // With no selectable types nothing can be hit, so any click just clears the current
        // selection.
        if (types == null || types.length == 0) {
            // if no entity types are selectable
            // then remove current selection.
            Vue2DEntity sels[] = getSelector().get();
            if (sels != null && sels.length > 0) {
                pendingHits.removeAllElements();
                getSelector().set(null, null);
                getHighlight().removeAllHighlight();
            }
            return;
        }

        // work out the radius to use from the snap radius
        int rr = getSelector().getSnapRadius();
        double radius = 0.0;
        PAN_CtlPoint point = new PAN_CtlPoint(e.getPoint());
        getPerformer().clientToWorld(point);

        // The snap radius is in screen pixels; a point offset by that many pixels in x is mapped
        // to world space, and the distance gives the radius in world units, so it scales with
        // zoom.
        if (rr > 0) {
            // convert to world coordinates
            PAN_CtlPoint voff2 = new PAN_CtlPoint(e.getPoint());
            voff2.x += rr;
            getPerformer().clientToWorld(voff2);
            double deltaX = Math.abs(voff2.x - point.x);
            double deltaY = Math.abs(voff2.y - point.y);
            radius = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        }
        // work out the limit to use from the snap limit
        int lim = getSelector().getSnapLimit();
        double limit = lim;
        // A limit of 0 or less is passed on unchanged rather than converted.
        if (lim > 0) {
            PAN_CtlPoint voff3 = new PAN_CtlPoint(e.getPoint());
            voff3.x += lim;
            getPerformer().clientToWorld(voff3);
            double deltaX = Math.abs(voff3.x - point.x);
            double deltaY = Math.abs(voff3.y - point.y);
            limit = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        }
        PAN_Snap snap = new PAN_Snap(point, radius, limit, 0, 0, 127, types, false);
        Pan2DHitInfo topHit = null;
        Pan2DHitInfo hits[] = getController2D().getSnap().getHits(snap);
        if (hits != null && hits.length > 0) {
            // take the first hit
            topHit = hits[0];
        }
        // get the selection
        if (topHit != null) {
            // get the entity for this pan hit
            Vue2DEntity hitEntity = getController2D().getEntity(topHit.getHandle());
            if (e.isControlDown() || e.isShiftDown()) {
                // either add the object or remove it if the ctrl key is down
                if (hitEntity != null) {
                    // Ctrl toggles an already selected entity off, while Shift always adds.
                    if (isEntitySelected(hitEntity) && e.isControlDown()) {
                        // it was already selected so deselect it
                        getSelector().remove(hitEntity, null);
                        getHighlight().remove(hitEntity);
                    } else {
                        // add to selection
                        Vue2DEntity sels[] = {hitEntity};
                        getSelector().add(sels, null);
                        getHighlight().add(sels);
                    }
                } else {
                    // add the hit to the pending list
                    // if not already in the pending list
                    addPendingHit(topHit);
                }
            } else {
                // no control/ shift key so de-select all old then add new
                pendingHits.removeAllElements();
                if (hitEntity != null) {
                    // select and highlight the entity
                    Vue2DEntity[] sels = {hitEntity};
                    getSelector().set(sels, null);
                    getHighlight().set(sels);
                } else {
                    // add the hit to the pending list; it is selected
                    // once its entity becomes available.
                    pendingHits.addElement(topHit);

                    getSelector().set(null, null);
                    getHighlight().removeAllHighlight();
                }
            }
        } else {
            // no hit so deselect all
            if (e.isShiftDown() == false && e.isControlDown() == false) {
                pendingHits.removeAllElements();
                getSelector().set(null, null);
                getHighlight().removeAllHighlight();
            }
        }
    }

    /**
     * Add a hit to the list of pending selections if it is not already
     * in the list.
     */
    private void addPendingHit(Pan2DHitInfo hit) {
        boolean add = true;
        for (int ii = 0; ii < pendingHits.size(); ii++) {
            Pan2DHitInfo curr = (Pan2DHitInfo) pendingHits.elementAt(ii);
            // Handles are compared with ==, so hits count as duplicates only when they share the
            // same handle value.
            if (curr.getHandle() == hit.getHandle()) {
                add = false;
                break;
            }
        }
        if (add == true) {
            pendingHits.addElement(hit);
        }
    }

    /**
     * Check whether the given entity is already selected.
     */
    private boolean isEntitySelected(Vue2DEntity ent) {
        Vue2DEntity[] sels = getSelector().get();
        boolean found = false;
        if (sels != null && sels.length > 0) {
            for (int ii = 0; ii < sels.length; ii++) {
                if (sels[ii].equals(ent)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Get the names of all the entity types defined for the page.
     * <P>
     * If the specified page does not represent ECAD data,
     * null will be returned.
     *
     * @return an array of Strings containing the names of all the entities
     */
    private String[] getEntityTypeNames() {
        if (!getPerformer().isEcadPage()) {
            return null;
        }
        Vector v = new Vector();
        SelectMixedTypeCollector c = new SelectMixedTypeCollector(this, v);
        getController2D().enumEntityDefinitions(c);
        String[] types = new String[v.size()];
        v.copyInto(types);
        return types;
    }

    /**
     * Get the flags indicating whether an entity type is selectable.  If it is not
     * defined, we assume that it is selectable.
     * <P>
     * If no types are given the method will return null.
     */
    private Boolean[] getSelectableFlags(String types[]) {
        if (types == null) {
            return null;
        }

        String customType = "ENTITY_TYPE_ATTRIBUTES";
        String attributeNameVisible = "Visible";
        String attributeNameSelectable = "Selection";

        // create a boolean array for the results
        Boolean[] defined = new Boolean[types.length];
        Vue2DCustomEntities custEntities = getController2D().getCustomEntities();
        for (int ii = 0; ii < defined.length; ii++) {
            Vue2DEntity custEnt = null;
            if (custEntities != null) {
                custEnt = custEntities.getEntity(customType, types[ii]);
            }
            Boolean attr = null;
            if (custEnt != null) {
                // if there is a visible attribute and it is false, it is not selectable
                attr = (Boolean) custEnt.getAttribute(attributeNameVisible);
                // A type marked not visible is never selectable, whatever its Selection attribute
                // says.
                if (Boolean.FALSE.equals(attr)) {
                    defined[ii] = Boolean.FALSE;
                    continue;
                }
                // otherwise take it from the attribute selection
                defined[ii] = (Boolean) custEnt.getAttribute(attributeNameSelectable);
            }
            // Types without a definition or without a Selection attribute default to selectable.
            if (defined[ii] == null) {
                defined[ii] = Boolean.TRUE;
            }
        }
        return defined;
    }

    /**
     * Get the 2D controller associated with the performer.
     */
    private Vue2DController getController2D() {
        return getPerformer().getController().get2DController();
    }

    /**
     * Get the 2D selector associated with the performer.
     */
    private Vue2DSelector getSelector() {
        return getController2D().getSelector();
    }

    /**
     * Get the 2D highlight associated with the performer.
     */
    private Vue2DHighlight getHighlight() {
        return getController2D().getHighlight();
    }
}
