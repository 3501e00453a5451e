/*
 * Selects the nets connected to the one selected entity and announces that through a model event.
 * collectConnectedNets turns the entity into Net entities: a component instance or hierarchical
 * block contributes the nets named by its descendants' "Net" attributes, and any other entity
 * whose definition defines "Net" contributes its own net. selectConnectedNets then sets the
 * selector and highlight to those nets. The same collection decides whether the action is enabled,
 * and a follower in a locked collaboration session replays the action when a matching remote event
 * arrives.
 */
package com.melsanor.ecadaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.Vector;

/**
 * Action to display one net's connectivity.
 */
public class EcadActionShowNetConnectivity extends VueActionMultiMenu {

    /** Item keys of this action. */
    private static final String[] selectionTypes = {
            "ECAD_SHOWNETCONNECTIVITY" //$NON-NLS-1$
    };

    /**
     * Construction.
     */
    public EcadActionShowNetConnectivity() {
        super(null, null, selectionTypes, null);

        setItemView((byte) 0, 1);
        setModelListener(true);

        // Listen to markup events
        setMarkupListener(true);

        // Listen to collaboration events
        setCollaborationEventListener(true);
    }

    /**
     * Called to process action item selection.
     * @param selection index of the selected (checked)
     */
    public void choiceAction(int selection) {
        switch (selection) {
        case 0: // do action if single item selected
            VueBean performer = getPerformer();
            // Only the first selected entity is used; the enabled rule keeps the selection at
            // exactly one.
            Vue2DEntity[] entities = performer.getController().get2DController().getSelector().get();
            if (entities != null && entities.length > 0) {
                selectConnectedNets(performer, entities[0]);
                // The event carries the array read before the selection was replaced, so listeners
                // get the entity whose nets were shown, not the nets.
                VueModelEvent event = new VueModelEvent(VueModelEvent.ONSHOWNETCONNECTIVITY, null, entities);
                performer.getVueEventBroadcaster().notifyListeners(event);
            }
            break;
        default:
        }
    }

    /**
     * Selects entity connected nets.
     * @param bean vue bean
     * @param entity entity whose nets are selected
     */
    static void selectConnectedNets(VueBean bean, Vue2DEntity entity) {
        Vector nets = collectConnectedNets(bean, entity);

        Vue2DController controller = bean.getController().get2DController();
        // An empty result still goes through set, so the selection and highlight are cleared.
        Vue2DEntity[] netEntities = new Vue2DEntity[nets.size()];
        nets.copyInto(netEntities);
        controller.getSelector().set(netEntities, null);
        controller.getHighlight().set(netEntities);
    }

    /**
     * Collects entity connected nets.
     * @param bean vue bean
     * @param entity entity whose nets are collected
     */
    private static Vector collectConnectedNets(VueBean bean, final Vue2DEntity entity) {
        final Vector connected = new Vector();
        final Vue2DController controller = bean.getController().get2DController();

        Vue2DEntityEnumerator descendantEnumerator = new Vue2DEntityEnumerator() {
            public int getNumTypes() {
                return -1;
            }

            public String getType(int idx) {
                return null;
            }

            public int getNumEntities(String type) {
                return -1;
            }

            public String getEntityName(String type, int idx) {
                return null;
            }

            // Each descendant with a String "Net" value is looked up as an entity of type "Net" by
            // that name; names with no matching net entity are skipped.
            public void nextEntity(Vue2DEntity descendant) {
                Object value = descendant.getAttribute("Net"); //$NON-NLS-1$

                if ((value != null) && (value instanceof String)) {
                    Vue2DEntity netEntity = controller.getEntity("Net", (String) value); //$NON-NLS-1$

                    if (netEntity != null) {
                        connected.addElement(netEntity);
                    }
                }
            }
        };

        // Component instances and hierarchical blocks are handled through their descendants even
        // if their own definition also defines "Net".
        if (entity.getType().equals("Component Instance") || entity.getType().equals("Hierarchical Block")) { //$NON-NLS-1$ //$NON-NLS-2$
            entity.enumDescendants(descendantEnumerator);
        } else if (hasNetAttribute(bean, entity)) {
            Object value = entity.getAttribute("Net"); //$NON-NLS-1$

            if (value != null) {
                Vue2DEntity netEntity = controller.getEntity("Net", (String) value); //$NON-NLS-1$

                if (netEntity != null) {
                    connected.addElement(netEntity);
                }
            }
        }
        return (connected);
    }

    /**
     * Gets whether has Net attribute.
     * @param bean vue bean
     * @param entity entity to check
     */
    private static boolean hasNetAttribute(VueBean bean, Vue2DEntity entity) {
        boolean hasNetAttribute = false;
        String entType = entity.getType();
        // Whether the attribute exists is decided by the entity's type definition, not by the
        // entity's own value.
        Vue2DEntityDefinition entDef = bean.getController().get2DController().getEntityDefinition(entType);

        return entDef.isAttributeDefined("Net"); //$NON-NLS-1$
    }

    /**
     * Handles model events.
     * @param event event
     */
    public void onModelEvent(VueModelEvent event) {
        switch (event.getType()) {
        case VueModelEvent.ONENTITYCHANGED:
        case VueModelEvent.ONSELECTIONCHANGED:
            // Off ECAD pages these events leave the enabled state unchanged.
            if (getPerformer().isEcadPage()) {
                setEnabledByCurrentState();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Sets enabled based on performer's current state.
     */
    protected void setEnabledByCurrentState() {
        if (isInClbModeAndViewLocked()) {
            setEnabled(false);
        } else {
            Vue2DEntity[] selection = null;
            VueBean performer = getPerformer();
            if (performer.isEcadPage()) {
                selection = performer.getController().get2DController().getSelector().get();
            }

            // Enabled only for exactly one selected entity that is not itself a Net and has at
            // least one connected net; the collection runs in full on every entity or selection
            // change. For example, a selected component instance whose descendants name no
            // existing net leaves the action disabled.
            if (selection == null || selection.length != 1) {
                setEnabled(false);
            } else {
                if (selection[0].getType().equals("Net")) { //$NON-NLS-1$
                    setEnabled(false);
                } else {
                    setEnabled(collectConnectedNets(performer, selection[0]).size() > 0);
                }
            }
        }
    }

    /**
     * Processes collaboration generated VueEvent.
     * @param event Collaboration generated VueEvent
     */
    public void onCollaborationEvent(CollaborationEvent event) {
        // The superclass handles the event first; then a follower in a locked view mirrors the
        // remote action.
        super.onCollaborationEvent(event);
        switch (event.getEvent()) {
        case CollaborationEvent.ONREMOTEMODELEVENT: {
            if (isInClbModeAndViewLocked()) {
                RemoteModelEvent remoteEvent = (RemoteModelEvent) event.getParameter();
                if (remoteEvent.getEvent() == RemoteModelEvent.ONSHOWNETCONNECTIVITY) {
                    String[][] parameters = (String[][]) remoteEvent.getParameter();
                    if (parameters != null && parameters.length > 0) {
                        Vue2DEntity[] selection = getPerformer().getController().get2DController().getSelector().get();
                        if (selection != null && selection.length > 0) {
                            // parameters[0] holds the type and name of the entity the remote side
                            // acted on; the action is replayed only when the local first selected
                            // entity matches both, for example type "Component Instance" with the
                            // same name.
                            if (selection[0].getType().equals(parameters[0][0])
                                    && selection[0].getName().equals(parameters[0][1])) {
                                selectConnectedNets(getPerformer(), selection[0]);

                                VueModelEvent modelEvent = new VueModelEvent(VueModelEvent.ONSHOWNETCONNECTIVITY, null, selection);
                                getPerformer().getVueEventBroadcaster().notifyListeners(modelEvent);
                            }
                        }
                    }
                }
            }
            break;
        }
        default:
            break;
        }
    }
}
