/*
 * Selects and highlights the Net entities connected to a single selected entity on an ECAD page,
 * then broadcasts ONSHOWNETCONNECTIVITY with that selection. findConnectedNets gathers the nets in
 * one of two ways: it runs NetEntityResolver over the descendants of component instances and
 * hierarchical blocks, or it looks up the net named by the entity's "Net" attribute.
 * selectConnectedNets turns those nets into the selector and highlight contents. The same path
 * runs from the menu choice and from a matching remote collaboration event, while model and file
 * events recompute whether the menu is enabled.
 */
package com.melsanor.ecadaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.Vector;

public class EcadActionShowNetConnectivity extends VueActionMultiMenu {

    private static final String[] connectivityMenuKeys = {"ECAD_SHOWNETCONNECTIVITY"};

    public EcadActionShowNetConnectivity() {
        super(null, null, connectivityMenuKeys, null);
        setItemView((byte) 0, 1);
        setModelListener(true);
        setCollaborationEventListener(true);
    }

    /**
     * Handles the user's selection of a menu item.
     */
    public void choiceAction(int index) {

        // Only the first menu item does anything; any other index is ignored.
        if (index == 0) {
            VueBean performer = getPerformer();

            // get the selected entity
            Vue2DEntity selected[] = performer.getController().get2DController().getSelector().get();
            // If several entities are selected, only the first is used, although the menu is only
            // enabled when exactly one is selected.
            if (selected != null && selected.length > 0) {
                selectConnectedNets(performer, selected[0]);
                // Broadcast the selection changed event.
                VueModelEvent mevt = new VueModelEvent(VueModelEvent.ONSHOWNETCONNECTIVITY, null, selected);
                performer.getVueEventBroadcaster().notifyListeners(mevt);
            }
        }
    }

    /**
     * Replaces, rather than extends, the current selection and highlight; when no nets are found
     * both are set to an empty array, which clears them.
     */
    static void selectConnectedNets(VueBean performer, Vue2DEntity selected) {
        Vector nets = findConnectedNets(performer, selected);
        Vue2DController ctrl2D = performer.getController().get2DController();
        Vue2DEntity[] sels = new Vue2DEntity[nets.size()];
        nets.copyInto(sels);
        ctrl2D.getSelector().set(sels, null);
        ctrl2D.getHighlight().set(sels);
    }

    private static Vector findConnectedNets(VueBean performer, Vue2DEntity entity) {
        Vector nets = new Vector();
        Vue2DController ctrl2D = performer.getController().get2DController();
        // NetEntityResolver receives the controller and the nets vector and is run over the
        // entity's descendants to fill the vector.
        if (entity.getType().equals("Component Instance")
                || entity.getType().equals("Hierarchical Block")) {
            NetEntityResolver resolver = new NetEntityResolver(ctrl2D, nets);
            entity.enumDescendants(resolver);
        } else if (hasNetAttribute(performer, entity)) {
            // get the net associated with the entity
            Object netName = entity.getAttribute("Net");
            if (netName != null) {
                Vue2DEntity net = ctrl2D.getEntity("Net", (String) netName);
                if (net != null) {
                    nets.addElement(net);
                }
            }
        }
        return nets;
    }

    /**
     * Tests whether the entity's type definition declares a "Net" attribute, not whether this
     * entity has a value for it; a type that declares it but leaves it unset reads null and adds
     * no net.
     */
    private static boolean hasNetAttribute(VueBean performer, Vue2DEntity entity) {
        String definitionName = entity.getType();

        return performer.getController().get2DController().getEntityDefinition(definitionName).isAttributeDefined("Net");
    }

    /**
     * Listener for VueModelEvents - reacts to model state changes.
     * <p/>
     * Refreshes the enabled state when the model changes on an ECAD page.
     */
    public void onModelEvent(VueModelEvent evt) {
        switch (evt.getType()) {
            case VueModelEvent.ONENTITYCHANGED:
            case VueModelEvent.ONSELECTIONCHANGED:
                // Off an ECAD page the enabled state is left as it was until a file event
                // recomputes it.
                if (getPerformer().isEcadPage()) {
                    setEnabledByCurrentState();
                }
                break;
        }
    }

    /**
     * Set the enabled state of the menu.
     */
    protected void setEnabledByCurrentState() {
        if (isInClbModeAndViewLocked()) {
            setEnabled(false);
        } else {
            Vue2DEntity[] selected = null;
            VueBean performer = getPerformer();
            if (performer.isEcadPage()) {
                selected = performer.getController().get2DController().getSelector().get();
            }
            // Enabled only when exactly one non-Net entity is selected and at least one net
            // resolves for it; findConnectedNets therefore runs on every selection or entity
            // change.
            if (selected != null && selected.length == 1) {
                /* if the selected entity is a Net then we need to disable. */
                if (selected[0].getType().equals("Net")) {
                    setEnabled(false);
                } else {
                    Vector nets = findConnectedNets(performer, selected[0]);
                    if (nets.size() > 0) {
                        setEnabled(true);
                    } else {
                        setEnabled(false);
                    }
                }
            } else {
                setEnabled(false);
            }
        }
    }

    /**
     * Listener for collaboration events - reapplies the net connectivity
     * selection when a remote model event matches the current selection.
     */
    public void onCollaborationEvent(CollaborationEvent evt) {
        // Lets the base class handle generic collaboration events before the remote-event replay
        // below.
        super.onCollaborationEvent(evt);

        switch (evt.getEvent()) {
            case CollaborationEvent.ONREMOTEMODELEVENT:
                // The replay happens only while in a locked collaborative view. Remote event code
                // 17 carries rows of strings, and the first row's type and name must match the
                // local first selection. For example, {{"Component Instance","U1"}} matches a
                // selected component instance named U1; if the local selection differs, nothing
                // happens.
                if (isInClbModeAndViewLocked()) {
                    RemoteModelEvent remoteEvent = (RemoteModelEvent) evt.getParameter();
                    switch (remoteEvent.getEvent()) {
                        case 17:
                            String[][] data = (String[][]) remoteEvent.getParameter();
                            if (data != null && data.length > 0) {
                                VueBean performer = getPerformer();
                                Vue2DEntity[] selected = performer.getController().get2DController().getSelector().get();
                                if (selected != null && selected.length > 0 && selected[0].getType().equals(data[0][0])
                                        && selected[0].getName().equals(data[0][1])) {
                                    selectConnectedNets(performer, selected[0]);
                                    // Broadcast the selection changed event.
                                    VueModelEvent mevt = new VueModelEvent(VueModelEvent.ONSHOWNETCONNECTIVITY, null, selected);
                                    performer.getVueEventBroadcaster().notifyListeners(mevt);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Listener for VueFileEvents - refreshes the enabled state when a file is opened.
     */
    public void onFileEvent(VueEvent evt) {
        // Only activating a view triggers a refresh here; page changes reach this action through
        // model events.
        switch (evt.getEvent()) {
            case VueEvent.ONACTIVEVIEW:
                setEnabledByCurrentState();
                break;
            default:
                break;
        }
    }
}
